/*
 * Calls TextBookDownloadService's onHandleIntent directly against a local TestServer to check a
 * textbook download. A 200 response must save the body under study/textbooks, report success and
 * the path through the ResultReceiver, record the textbook row and post a notification that opens
 * the PDF. A 404 must report failure and leave no row or notification. The download helper asserts
 * what both cases share, so each test checks only what differs.
 */
package com.velvitec.smartstudy.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.velvitec.smartstudy.TestServer;
import com.velvitec.smartstudy.database.StudyDBController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TextBookDownloadServiceTest {
    /**
     * Filled by the receiver that each download call creates, and read after the main looper has
     * run.
     */
    private int resultCode;
    private Bundle result;

    @Before
    public void setUp() throws Exception {
        // No database helper yet, so the service's own context must make it.
        TestServer.resetStatics();
    }

    /**
     * The id goes in as the "fileid" extra, comes back in the result as "textbookid", and is the
     * key of the textbook row.
     */
    private TextBookDownloadService download(String url) {
        Intent intent = new Intent()
                .putExtra("pdf", url)
                .putExtra("name", "Algebra")
                .putExtra("fileid", "9")
                .putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        resultCode = code;
                        result = data;
                    }
                });
        // create() runs onCreate; onHandleIntent is then called directly, so the download runs on
        // the test thread.
        TextBookDownloadService service =
                Robolectric.buildService(TextBookDownloadService.class, intent).create().get();
        service.onHandleIntent(intent);
        // The download has ended when onHandleIntent returns.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(result);
        // Success and failure both report under UPDATE_TB_PROGRESS with the same id, so this is
        // checked once here.
        assertEquals(TextBookDownloadService.UPDATE_TB_PROGRESS, resultCode);
        assertEquals("9", result.getString("textbookid"));
        return service;
    }

    /**
     * The caller must close the returned cursor; both tests use try-with-resources.
     */
    private static Cursor record(TextBookDownloadService service) {
        return StudyDBController.getInstance(service).getReadableDatabase().rawQuery(
                "SELECT status, path FROM textbook WHERE textbook_id = ?", new String[]{"9"});
    }

    private static Notification notification(TextBookDownloadService service) {
        // Looks up the notification posted under the textbook service's id, or null when none was
        // posted.
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(713455);
    }

    @Test
    public void downloadsSavesRecordsAndNotifies() throws Exception {
        // 3000 bytes of value 3, matched exactly against the saved file.
        byte[] pdf = new byte[3000];
        Arrays.fill(pdf, (byte) 3);
        try (TestServer server = new TestServer(200, pdf)) {
            TextBookDownloadService service = download(server.url("/books/algebra.pdf"));

            // The name is the address's last segment: /books/algebra.pdf gives algebra.pdf, placed
            // under study/textbooks.
            File file = new File(service.getFilesDir(), "study/textbooks/algebra.pdf");
            assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
            assertTrue(result.getBoolean("progress"));
            assertEquals(file.getAbsolutePath(), result.getString("pdfpath"));

            try (Cursor row = record(service)) {
                assertTrue(row.moveToFirst());
                // The textbook table keeps status as text, so it is read as the string "1", unlike
                // the integer in the syllabus table.
                assertEquals("1", row.getString(0));
                assertEquals(file.getAbsolutePath(), row.getString(1));
            }

            Notification done = notification(service);
            assertEquals("textbookPdf", done.getChannelId());
            // This completion text differs from the syllabus service's and is matched exactly,
            // including the leading space.
            assertEquals(" Download complete launch", done.extras.getString(Notification.EXTRA_TEXT));
            Intent open = shadowOf(done.contentIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("application/pdf", open.getType());
            // Served through the same content authority as syllabus files, with the file name as
            // the last segment.
            Uri uri = open.getData();
            assertEquals("com.raoeducation.provider", uri.getAuthority());
            assertEquals("algebra.pdf", uri.getLastPathSegment());
        }
    }

    @Test
    public void failedDownloadReportsFailureAndRecordsNothing() throws Exception {
        try (TestServer server = new TestServer(404, "missing".getBytes())) {
            TextBookDownloadService service = download(server.url("/books/gone.pdf"));

            // A 404 means failure: progress false, no path, no textbook row and no notification.
            assertFalse(result.getBoolean("progress"));
            assertNull(result.getString("pdfpath"));
            try (Cursor row = record(service)) {
                assertFalse(row.moveToFirst());
            }
            assertNull(notification(service));
        }
    }
}
