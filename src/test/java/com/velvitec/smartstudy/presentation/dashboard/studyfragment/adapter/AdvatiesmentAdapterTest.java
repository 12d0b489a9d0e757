/*
 * Checks the dashboard banner pager end to end under Robolectric. AdvatiesmentAdapter gets two
 * banners whose images come from a local TestServer, and the test waits until the first page shows
 * the served image. A tap on that page must start ShowSocialPageActivity with the banner's page
 * address in the "url" extra. Building that activity from the captured intent must then load the
 * same address into its WebView.
 */
package com.velvitec.smartstudy.presentation.dashboard.studyfragment.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.velvitec.smartstudy.R;
import com.velvitec.smartstudy.TestServer;
import com.velvitec.smartstudy.presentation.dashboard.profilefragment.about.ShowSocialPageActivity;
import com.velvitec.smartstudy.repository.pojo.rfadvertiestment.Advetiesment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdvatiesmentAdapterTest {

    /**
     * Builds one banner: image is the address the adapter loads, and url is the page a tap opens.
     */
    private static Advetiesment banner(String image, String url) {
        Advetiesment advetiesment = new Advetiesment();
        advetiesment.setBannerImage(image);
        advetiesment.setURLPath(url);
        return advetiesment;
    }

    @Test
    public void showsBannersAndOpensTheTappedPage() throws Exception {
        // A solid red 8x4 bitmap is encoded as PNG and served for every path, so whichever banner
        // loads must decode to red.
        Bitmap red = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (TestServer server = new TestServer(200, png.toByteArray())) {
            ArrayList<Advetiesment> banners = new ArrayList<>();
            // The server ignores the path, so both images are the same red PNG, and only the tap
            // addresses tell the two banners apart.
            banners.add(banner(server.url("/one.png"), "https://example.com/one"));
            banners.add(banner(server.url("/two.png"), "https://example.com/two"));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ViewPager pager = new ViewPager(activity);
            activity.setContentView(pager);
            pager.setAdapter(new AdvatiesmentAdapter(activity, banners));

            // The count comes from the list size and is checked before any image has arrived.
            assertEquals(2, pager.getAdapter().getCount());
            // ViewPager adds page views only after layout, and the image is delivered later on the
            // main looper. So the test waits until page 0 exists and its ImageView holds a
            // drawable.
            TestServer.idleUntil(() -> pager.getChildCount() > 0
                    && ((ImageView) pager.getChildAt(0).findViewById(R.id.imageView)).getDrawable() != null);
            View page = pager.getChildAt(0);
            // The ImageView holds a RoundedDrawable. A red pixel at (1, 1) of its source bitmap
            // shows that the served PNG is what is displayed.
            RoundedDrawable shown = (RoundedDrawable) ((ImageView) page.findViewById(R.id.imageView)).getDrawable();
            assertEquals(Color.RED, shown.getSourceBitmap().getPixel(1, 1));

            // Robolectric records started intents instead of launching them, so
            // getNextStartedActivity returns what the page's click handler sent.
            page.performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(ShowSocialPageActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("https://example.com/one", started.getStringExtra("url"));

            Activity social = Robolectric.buildActivity(ShowSocialPageActivity.class, started).setup().get();
            // ShowSocialPageActivity sets a bare WebView as its content view, so the WebView is
            // the first child of the content frame.
            WebView web = (WebView) ((ViewGroup) social.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("https://example.com/one", shadowOf(web).getLastLoadedUrl());
        }
    }
}
