/*
 * Keeps one SQLiteOpenHelper for the process, built from the application context, over a version 1
 * database with a syllabus table and a textbook table. Each table is keyed by its id and holds a
 * status and a file path. Callers get the helper from getInstance, then write one row through one
 * of the two update methods. Both tables are created on the first open.
 */
package com.velvitec.smartstudy.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database, one helper for the whole process. Records which syllabi and textbooks
 * are downloaded and where their PDF is.
 */
public class StudyDBController extends SQLiteOpenHelper {
    /**
     * Set lazily by getInstance. The tests null it by reflection, so each test builds a helper
     * over its own files.
     */
    private static StudyDBController instance;

    private StudyDBController(Context context) {
        super(context, "smartstudy.db", null, 1);
    }

    /**
     * Synchronized so that concurrent first calls still build only one helper. The application
     * context is kept rather than the caller's activity or service.
     */
    public static synchronized StudyDBController getInstance(Context context) {
        if (instance == null)
            instance = new StudyDBController(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE syllabus (subject_id TEXT PRIMARY KEY, status INTEGER, path TEXT)");
        db.execSQL("CREATE TABLE textbook (textbook_id TEXT PRIMARY KEY, status TEXT, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void updateDownloadedSyllabusStatus(String subjectId, int status, String path) {
        ContentValues values = new ContentValues();
        values.put("subject_id", subjectId);
        values.put("status", status);
        values.put("path", path);
        // replace acts as insert-or-replace on the subject_id primary key. A repeated download of
        // the same subject overwrites the earlier status and path instead of adding a second row.
        getWritableDatabase().replace("syllabus", null, values);
    }

    /**
     * Here the path comes before the status, unlike the syllabus method. The status goes into a
     * TEXT column, which the tests read back as "1" after a successful download.
     */
    public void updateTbDownLoadStatus(String textBookId, String path, String status) {
        ContentValues values = new ContentValues();
        values.put("textbook_id", textBookId);
        values.put("status", status);
        values.put("path", path);
        getWritableDatabase().replace("textbook", null, values);
    }
}
