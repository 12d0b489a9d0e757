/*
 * Calls SyllabusDownloadService's onHandleIntent directly against a local TestServer and checks
 * every visible effect of a syllabus download: the saved file, the result sent to the caller's
 * ResultReceiver, the database row and the completion notification. A 200 response must produce
 * all of these. A 404 must report failure and leave no row or notification. An intent without
 * extras must write nothing.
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
import android.content.Context;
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
public class SyllabusDownloadServiceTest {
    /**
     * Written by the receiver below; result stays null until something is delivered, which
     * download asserts against.
     */
    private int resultCode;
    private Bundle result;
    /**
     * With a null handler, onReceiveResult runs on whichever thread calls send.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int code, Bundle data) {
            resultCode = code;
            result = data;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Clears the cached database helper and FileProvider roots, so this test's files folder is
        // used and not an earlier test's.
        TestServer.resetStatics();
    }

    /**
     * Supplies the extras the service reads: the PDF address, a display name, the subject id and
     * the receiver for the result.
     */
    private SyllabusDownloadService download(String url) throws Exception {
        Intent intent = new Intent()
                .putExtra("pdf", url)
                .putExtra("name", "Physics")
                .putExtra("subjectid", "42")
                .putExtra("receiver", receiver);
        // create() runs onCreate. onHandleIntent is then called directly instead of through
        // startService, so the download runs on the test thread.
        SyllabusDownloadService service =
                Robolectric.buildService(SyllabusDownloadService.class, intent).create().get();
        service.onHandleIntent(intent);
        // The download has ended when onHandleIntent returns, so one pass of the main looper
        // delivers the result.
        shadowOf(Looper.getMainLooper()).idle();
        // Success and failure must both answer the receiver, so a missing result fails here for
        // every caller.
        assertNotNull(result);
        return service;
    }

    /**
     * Reads back the notification posted under the service's id, or null when none was posted.
     */
    private static Notification notification(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(1534562);
    }

    @Test
    public void downloadsSavesRecordsAndNotifies() throws Exception {
        // 5000 bytes of value 7, compared byte for byte with the saved file, so a shortened or
        // altered copy fails.
        byte[] pdf = new byte[5000];
        Arrays.fill(pdf, (byte) 7);
        try (TestServer server = new TestServer(200, pdf)) {
            SyllabusDownloadService service = download(server.url("/docs/physics.pdf"));

            // The saved name is the last segment of the address path: /docs/physics.pdf gives
            // physics.pdf, placed under study/syllabus in the files folder.
            File file = new File(service.getFilesDir(), "study/syllabus/physics.pdf");
            assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
            // A .nomedia marker must also exist in the study folder.
            assertTrue(new File(service.getFilesDir(), "study/.nomedia").exists());

            // Success is reported as progress true, together with the subject id and the absolute
            // path of the saved file.
            assertEquals(SyllabusDownloadService.UPDATE_PROGRESS, resultCode);
            assertTrue(result.getBoolean("progress"));
            assertEquals("42", result.getString("subjectid"));
            assertEquals(file.getAbsolutePath(), result.getString("pdfpath"));

            try (Cursor row = StudyDBController.getInstance(service).getReadableDatabase().rawQuery(
                    "SELECT status, path FROM syllabus WHERE subject_id = ?", new String[]{"42"})) {
                assertTrue(row.moveToFirst());
                // The syllabus status is stored as integer 1 after a finished download, with the
                // same absolute path the result carried.
                assertEquals(1, row.getInt(0));
                assertEquals(file.getAbsolutePath(), row.getString(1));
            }

            Notification done = notification(service);
            assertEquals("syllabus", done.getChannelId());
            assertEquals("Physics", done.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(" Download complete", done.extras.getString(Notification.EXTRA_TEXT));
            // The content intent's saved intent wraps the real view intent in its EXTRA_INTENT
            // extra.
            Intent open = shadowOf(done.contentIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("application/pdf", open.getType());
            // The file is exposed through a content URI rather than a file path, with the file
            // name as its last segment.
            Uri uri = open.getData();
            assertEquals("content", uri.getScheme());
            assertEquals("com.raoeducation.provider", uri.getAuthority());
            assertEquals("physics.pdf", uri.getLastPathSegment());
        }
    }

    @Test
    public void failedDownloadReportsFailureAndRecordsNothing() throws Exception {
        // A 404 with a short body: the HTTP status must count as failure, and the body must not be
        // saved as the syllabus.
        try (TestServer server = new TestServer(404, "missing".getBytes())) {
            SyllabusDownloadService service = download(server.url("/docs/gone.pdf"));

            assertEquals(SyllabusDownloadService.UPDATE_PROGRESS, resultCode);
            assertFalse(result.getBoolean("progress"));
            assertEquals("42", result.getString("subjectid"));
            // Nothing was saved, so no path is reported and no syllabus row may exist.
            assertNull(result.getString("pdfpath"));
            try (Cursor row = StudyDBController.getInstance(service).getReadableDatabase().rawQuery(
                    "SELECT status FROM syllabus WHERE subject_id = ?", new String[]{"42"})) {
                assertFalse(row.moveToFirst());
            }
            assertNull(notification(service));
        }
    }

    @Test
    public void intentWithoutExtrasDownloadsNothing() {
        SyllabusDownloadService service =
                Robolectric.buildService(SyllabusDownloadService.class).create().get();
        // No address and no receiver: the call must post nothing and leave study/syllabus empty.
        // The folder must still exist, because list() on a missing folder returns null.
        service.onHandleIntent(new Intent());

        assertNull(notification(service));
        assertEquals(0, new File(service.getFilesDir(), "study/syllabus").list().length);
    }
}
