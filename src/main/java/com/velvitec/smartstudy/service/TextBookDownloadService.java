/*
 * Downloads one textbook PDF in the background and reports the outcome to a caller's
 * ResultReceiver. onHandleIntent reads the "pdf" URL, "name", "fileid" and "receiver" extras,
 * prepares a textbooks folder under the app's internal files directory, and posts an indeterminate
 * notification on the "textbookPdf" channel. It then runs a downloadTextBook task that streams the
 * response into the file and refreshes a progress notification for each chunk. Afterwards the task
 * sends UPDATE_TB_PROGRESS to the receiver; on success it also stores the file path with status
 * "1" through StudyDBController and posts a notification that opens the PDF. All notifications
 * share the id CANCEL_TEXTBOOK, so each one replaces the previous.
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

public class TextBookDownloadService extends IntentService {
    public NotificationManager notificationManager;
    public String fileId, subName, pdfPath;
    public int CANCEL_TEXTBOOK = 713455;
    public static final int UPDATE_TB_PROGRESS = 56999987;
    public ResultReceiver receiver;

    public TextBookDownloadService() {
        super("TextBookDownloadService");

    }

    /**
     * Returns the text after the last '/', so ".../books/ch2.pdf" gives "ch2.pdf"; with no '/',
     * lastIndexOf is -1 and the whole string comes back.
     */
    private String getFileName(String fileUrl) {
        return fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
    }

    /**
     * Reusing CANCEL_TEXTBOOK replaces the progress notification, and setProgress(0, 0, false)
     * hides the bar. The tap opens a chooser for a FileProvider content URI with read permission
     * granted.
     */
    private void launchNotification(String filePath, String fileName) {
        NotificationManagerCompat mNotificationHelper = NotificationManagerCompat.from(this);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "textbookPdf");
        nb.setSmallIcon(R.drawable.ic_notification);
        nb.setProgress(0, 0, false);
        nb.setContentTitle(fileName);
        nb.setContentText(" Download complete launch");
        nb.setAutoCancel(true);
        Intent openFile = new Intent(Intent.ACTION_VIEW);
        openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openFile.setDataAndType(FileProvider.getUriForFile(this, "com.raoeducation.provider", new File(filePath)), "application/pdf");
        Intent intent = Intent.createChooser(openFile, "Open File");
        // Request code 0 together with FLAG_UPDATE_CURRENT means an existing PendingIntent with
        // that code is given the latest file's intent. FLAG_IMMUTABLE is required on recent
        // Android versions.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT 
                | PendingIntent.FLAG_IMMUTABLE);
        nb.setContentIntent(contentIntent);
        mNotificationHelper.notify(CANCEL_TEXTBOOK, nb.build());
    }

    /**
     * Divides by 2^20 and formats one decimal, so 3145728 bytes gives "3.0 MB".
     */
    public String GetFolderSizeHuman(long sizeInBytes) {
        return new DecimalFormat("0.0")
                .format(((int) sizeInBytes) / Math.pow(2, 20)) + " MB";
    }

    public void cancelNotification() {
        // Does nothing until updateNotification has set notificationManager.
        if (notificationManager != null)
            notificationManager.cancel(CANCEL_TEXTBOOK);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            pdfPath = bundle.getString("pdf");
            subName = bundle.getString("name");
            fileId = bundle.getString("fileid");
            // Read here and used by onPostExecute, which takes the receiver from this field rather
            // than from the task.
            receiver = intent.getParcelableExtra("receiver");
        }
        try {
            String path = getFilesDir().getPath() + "/" + getString(R.string.img_path);
            File dir = new File(path);
            if (!dir.exists()) dir.mkdirs();
            // The ".nomedia" marker keeps media scanners from listing these PDFs.
            File file = new File(dir, ".nomedia");
            if (!file.exists()) file.createNewFile();

            String textBookPath = path + "/textbooks";
            dir = new File(textBookPath);
            if (!dir.exists()) dir.mkdirs();
            String fileName = getFileName(pdfPath);
            File f = new File(textBookPath, fileName);
            // An existing file is kept here and then truncated when the task opens its
            // FileOutputStream, so downloading again overwrites it.
            f.createNewFile();

            updateNotification(f.getAbsolutePath(), subName);
            // Waiting for the AsyncTask keeps the service alive until the download ends; the fileId
            // becomes the textbook id sent back.
            new downloadTextBook(pdfPath, fileId, f.getAbsolutePath(), subName).execute().get();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once per 1024-byte chunk and reposts under the same id, so the bar moves in place. At
     * 100 percent only the text changes; auto-cancel is not set here.
     */
    public void progressChange(int progress, String downloaded, String maxProgress, String subName) {
        NotificationManagerCompat mNotificationHelper = NotificationManagerCompat.from(this);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "textbookPdf");
        nb.setContentText(progress + "% completed " + downloaded + "/" + maxProgress);
        nb.setContentTitle(subName);
        nb.setSmallIcon(R.drawable.ic_notification);
        nb.setProgress(100, progress, false);
        if (progress == 100) {
            nb.setContentText("Download complete");
        }

        mNotificationHelper.notify(CANCEL_TEXTBOOK, nb.build());

    }

    public void updateNotification(String path, String fileName) {
        // The manager is fetched on every version. From Android O a "textbookPdf" channel must
        // exist before posting, and re-creating an existing channel adds no duplicate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        } else {
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("textbookPdf", "textbookPdf", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "textbookPdf");
        nb.setContentTitle(fileName);
        nb.setContentText("Download in progress");
        nb.setSmallIcon(R.drawable.ic_notification);
        // The bar stays indeterminate until the first progressChange call.
        nb.setProgress(0, 0, true);
        notificationManager.notify(CANCEL_TEXTBOOK, nb.build());
    }

    /**
     * An inner class, so it shares the service's notification methods, receiver field and context.
     */
    public class downloadTextBook extends AsyncTask<String, Void, String> {
        public String pdfPath;
        public String file;
        public String textBookId, subName;
        public Context context;

        public downloadTextBook(String pdfPath, String textBookId, String f, String subName) {
            this.pdfPath = pdfPath;
            this.textBookId = textBookId;
            this.file = f;
            this.subName = subName;
        }

        @Override
        public String doInBackground(String... arg0) {
            try {
                URL url = new URL(pdfPath);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();
                FileOutputStream fos = new FileOutputStream(file);
                InputStream is = c.getInputStream();
                // -1 when the length is unknown; progress then stays 0.
                int file_size = c.getContentLength();
                byte[] buffer = new byte[1024];
                long total = 0;
                String maxProgress = GetFolderSizeHuman(file_size);
                int len1 = 0;
                // The loop stops when read returns -1 at end of stream.
                while ((len1 = is.read(buffer)) > 0) {
                    total += len1; //total = total + len1
                    // For example, 3072 bytes read of 4096 gives 3072 / 4096 * 100 = 75.
                    final int progress = file_size > 0 ? (int) Math.round((float) total / file_size * 100.0) : 0;
                    String currentLength = GetFolderSizeHuman(total);
                    progressChange(progress, currentLength, maxProgress, subName);
                    fos.write(buffer, 0, len1);
                }
                fos.close();
                return "";
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    cancelNotification();
                    return "Error while downloading record.";
                } catch (Exception e1) {
                    cancelNotification();
                    return "Error while downloading record.";
                }
            }
        }

        /**
         * Runs on the main thread after success or failure (progress false); only a finished
         * download marks the textbook downloaded with status "1".
         */
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            // Only a completed write of the whole stream returns the empty string.
            boolean downloaded = s.isEmpty();
            Bundle resultData = new Bundle();
            resultData.putBoolean("progress", downloaded);
            resultData.putString("textbookid", textBookId);
            if (downloaded) resultData.putString("pdfpath", file);
            receiver.send(UPDATE_TB_PROGRESS, resultData);
            if (!downloaded) return;
            StudyDBController.getInstance(TextBookDownloadService.this).updateTbDownLoadStatus(textBookId, file, "1");
            launchNotification(file, subName);

        }
    }
}
