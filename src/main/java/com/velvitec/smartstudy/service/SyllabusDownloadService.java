/*
 * Downloads one syllabus PDF in the background and reports the outcome to a caller's
 * ResultReceiver. onHandleIntent reads the "pdf" URL, "name", "subjectid" and "receiver" extras,
 * prepares a syllabus folder under the app's internal files directory, and posts an indeterminate
 * notification. It then runs a DownloadSyllabus task that streams the response into the file and
 * refreshes a progress notification for each chunk. Afterwards the task reports to the receiver
 * with UPDATE_PROGRESS; on success it also records the file path through StudyDBController and
 * posts a notification that opens the PDF. All notifications share the id CANCEL_SYLLABUS, so each
 * new one replaces the previous.
 */
package com.velvitec.smartstudy.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.velvitec.smartstudy.R;
import com.velvitec.smartstudy.database.StudyDBController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class SyllabusDownloadService extends IntentService {
    public NotificationManager notificationManager;
    public String subName;
    /**
     * Used both as the notification id and as the PendingIntent request code.
     */
    public int CANCEL_SYLLABUS = 1534562;
    public static final int UPDATE_PROGRESS = 8354564;
    public String subId, pdfPath;
    public ResultReceiver receiver;

    public SyllabusDownloadService() {
        super("SyllabusDownloadService");
    }

    /**
     * Divides by 2^20 and keeps one decimal, so 1572864 bytes gives "1.5 MB".
     */
    public static String GetFolderSizeHuman(long sizeInBytes) {
        return new DecimalFormat("0.0")
                .format(((int) sizeInBytes) / Math.pow(2, 20)) + " MB";
    }

    /**
     * Takes the text after the last '/', for example ".../docs/unit1.pdf" gives "unit1.pdf"; a
     * string with no '/' is returned whole, since lastIndexOf yields -1.
     */
    private String getFileName(String fileUrl) {
        return fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
    }

    /**
     * setProgress(0, 0, false) removes the bar, and reusing CANCEL_SYLLABUS replaces the progress
     * notification in place. Tapping it shows an app chooser for a FileProvider content URI, with
     * read permission granted so the viewing app can open the private file.
     */
    private void launchNotification(String file, String fileName) {
        NotificationManagerCompat mNotificationHelper = NotificationManagerCompat.from(this);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "syllabus");
        nb.setSmallIcon(R.drawable.ic_notification);
        nb.setProgress(0, 0, false);
        nb.setContentTitle(fileName);
        nb.setContentText(" Download complete");
        nb.setAutoCancel(true);
        Intent openFile = new Intent(Intent.ACTION_VIEW);
        openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openFile.setDataAndType(FileProvider.getUriForFile(this, "com.raoeducation.provider", new File(file)), "application/pdf");
        Intent intent = Intent.createChooser(openFile, "Open File");
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with this request code carry the new
        // file's intent. FLAG_IMMUTABLE is required on recent Android versions.
        PendingIntent contentIntent = PendingIntent.getActivity(this, CANCEL_SYLLABUS, intent, PendingIntent.FLAG_UPDATE_CURRENT 
                | PendingIntent.FLAG_IMMUTABLE);
        nb.setContentIntent(contentIntent);
        mNotificationHelper.notify(CANCEL_SYLLABUS, nb.build());
    }

    public void cancelNotification() {
        // notificationManager is only set by updateNotification, so before that call this does
        // nothing.
        if (notificationManager != null)
            notificationManager.cancel(CANCEL_SYLLABUS);
    }

    @Override
    public void onHandleIntent(Intent intent) {

        if (intent == null)
            return;
        // When there are no extras, pdfPath stays null and getFileName throws, which the catch
        // below swallows.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            pdfPath = bundle.getString("pdf");
            subName = bundle.getString("name");
            subId = bundle.getString("subjectid");
            // Kept in a field and passed to the task, whose onPostExecute calls send on it.
            receiver = intent.getParcelableExtra("receiver");
        }
        try {
            String path = getFilesDir().getPath() + "/" + getString(R.string.img_path);
            File dir = new File(path);
            // The ".nomedia" marker tells media scanners not to index files under this folder.
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, ".nomedia");
            if (!file.exists()) file.createNewFile();

            String syllabusPath = path + "/syllabus";
            dir = new File(syllabusPath);
            if (!dir.exists()) dir.mkdirs();
            String fileName = getFileName(pdfPath);
            File f = new File(syllabusPath, fileName);
            // createNewFile leaves an existing file in place; the FileOutputStream opened in the
            // task truncates it, so a repeated download overwrites the old copy.
            f.createNewFile();

            updateNotification(f.getAbsolutePath(), subName);

            // The download runs on an AsyncTask; waiting for it keeps the service alive until the
            // file is saved, and onPostExecute then runs on the main thread.
            new DownloadSyllabus(receiver, pdfPath, subId, f.getAbsolutePath(),subName).execute().get();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called for every 1024-byte chunk. Each call builds a fresh notification under the same id,
     * so the shown bar updates in place. At 100 percent the text becomes "Download complete" and
     * tapping dismisses it.
     */
    public void progressChange(int progress, String downloaded, String maxProgress, String subName) {
        NotificationManagerCompat mNotificationHelper = NotificationManagerCompat.from(this);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "syllabus");
        nb.setContentText(progress + "% completed " + downloaded + "/" + maxProgress);
        nb.setContentTitle(subName);
        nb.setSmallIcon(R.drawable.ic_notification);
        nb.setProgress(100, progress, false);
        if (progress == 100) {
            nb.setContentText("Download complete");
            nb.setAutoCancel(true);
        }

        mNotificationHelper.notify(CANCEL_SYLLABUS, nb.build());

    }

    public void updateNotification(String path, String fileName) {
        // Both branches fetch the manager. Android O and later also need the "syllabus" channel to
        // exist before posting to it, and creating a channel that already exists does not add a
        // duplicate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        } else {
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("syllabus", "syllabus", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "syllabus");
        nb.setContentTitle(fileName);
        nb.setContentText("Download in progress");
        nb.setSmallIcon(R.drawable.ic_notification);
        // An indeterminate bar shows until the first chunk arrives and progressChange replaces it.
        nb.setProgress(0, 0, true);

        notificationManager.notify(CANCEL_SYLLABUS, nb.build());
    }

    /**
     * An inner, non-static class, so doInBackground and onPostExecute can call the service's
     * notification methods and reach its context.
     */
    public class DownloadSyllabus extends AsyncTask<String, Void, String> {
        public ResultReceiver receiver;
        public String pdfUrl, files, subjectId, name;

        public DownloadSyllabus(ResultReceiver receiver, String pdfUrl, String subjectId, String f,String name) {
            this.receiver = receiver;
            this.pdfUrl = pdfUrl;
            this.subjectId = subjectId;
            this.files = f;
            this.name=name;
        }

        @Override
        public String doInBackground(String... arg0) {
            try {

                URL url = new URL(pdfUrl);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();
                FileOutputStream fos = new FileOutputStream(files);
                InputStream is = c.getInputStream();
                // getContentLength returns -1 when the server sends no length; progress then stays 0.
                int file_size = c.getContentLength();
                byte[] buffer = new byte[1024];
                long total = 0;
                String maxProgress = GetFolderSizeHuman(file_size);
                int len1 = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((len1 = is.read(buffer)) > 0) {
                    total += len1; //total = total + len1
                    // For example, 512 bytes read of 2048 gives 512 / 2048 * 100 = 25.
                    final int progress = file_size > 0 ? (int) Math.round((float) total / file_size * 100.0) : 0;
                    String currentLength = GetFolderSizeHuman(total);
                    // Passes the service's subName field, which holds the same value this task
                    // received as name.
                    progressChange(progress, currentLength, maxProgress,subName);
                    fos.write(buffer, 0, len1);
                }
                fos.close();
                return "";
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    cancelNotification();
                    return "Error while downloading...";
                } catch (Exception e1) {
                    cancelNotification();
                    stopForeground(true);
                    return "Error while downloading...";
                }
            }
        }

        /**
         * Runs after success or failure; the receiver is told which (progress false after a
         * failure), and only a finished download marks the syllabus downloaded with this file path.
         */
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            // doInBackground returns an empty string only when the whole stream has been written.
            boolean downloaded = s.isEmpty();
            Bundle resultData = new Bundle();
            resultData.putBoolean("progress", downloaded);
            resultData.putString("subjectid", subjectId);
            if (downloaded) resultData.putString("pdfpath", files);
            receiver.send(UPDATE_PROGRESS, resultData);
            if (!downloaded) return;
            StudyDBController.getInstance(SyllabusDownloadService.this)
                    .updateDownloadedSyllabusStatus(subjectId, 1, files);
            launchNotification(files, name);
        }


    }
}
