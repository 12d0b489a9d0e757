/*
 * Shows advertisement banners as pages of an androidx ViewPager, one page per entry in the
 * supplied list. Each page inflates the row_advestiment layout, loads the entry's banner image
 * into it with Glide, and opens ShowSocialPageActivity with that entry's URL path when tapped.
 */
package com.velvitec.smartstudy.presentation.dashboard.studyfragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.velvitec.smartstudy.R;
import com.velvitec.smartstudy.presentation.dashboard.profilefragment.about.ShowSocialPageActivity;
import com.velvitec.smartstudy.repository.pojo.rfadvertiestment.Advetiesment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class AdvatiesmentAdapter extends PagerAdapter {
    private Context mContext;
    public LayoutInflater mLayoutInflater;
    public ArrayList<Advetiesment> adetimentModels;

    /**
     * The list is held by reference rather than copied, so getCount follows later changes to it. A
     * null context still stores the list but leaves mLayoutInflater null, and instantiateItem then
     * fails at inflate.
     */
    public AdvatiesmentAdapter(Context context,ArrayList<Advetiesment> adetimentModels) {
        mContext = context;
        this.adetimentModels=adetimentModels;
        if (mContext == null){
            return;
        }
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return adetimentModels.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the page key, so a plain identity
        // comparison is enough to match them.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = mLayoutInflater.inflate(R.layout.row_advestiment, container, false);
        RoundedImageView imageView = itemView.findViewById(R.id.imageView);
        // DiskCacheStrategy.ALL keeps both the fetched source and the resized image on disk, so
        // swiping back to a page does not download again.
        Glide.with(mContext).load(adetimentModels.get(position).getBannerImage()).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
        container.addView(itemView);
        // The listener captures the final position, so each page always opens the URL of the entry
        // it was built for.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ShowSocialPageActivity.class);
                intent.putExtra("url", adetimentModels.get(position).getURLPath());
                mContext.startActivity(intent);
            }
        });
        return itemView;
    }



    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object passed in is the view returned by instantiateItem, so it can be cast and
        // detached directly.
        container.removeView((View) object);
    }
}
