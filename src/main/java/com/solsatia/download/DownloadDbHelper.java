/*
 * Keeps the state of split downloads in a local SQLite database with two tables. is_download holds
 * one row per download thread, keyed by ad_id and thread_id, with that thread's byte range and
 * progress; finish_download holds one row per finished file. The segment methods and the
 * finished-file methods work on separate tables, and nothing here moves rows between them, so a
 * caller must insert the finished row and delete the segment rows itself. Every data method is
 * synchronized on the helper and opens and closes the database inside the call, so calls run one
 * at a time and no connection stays open between them.
 */
package com.solsatia.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solsatia.offerwall.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadDbHelper extends SQLiteOpenHelper
{
    /**
     * Created on the first getInstance call. getInstance is synchronized on the class, so two
     * threads making that first call at once still create only one helper.
     */
    private static DownloadDbHelper instance;

    public static synchronized DownloadDbHelper getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new DownloadDbHelper(context);
        }
        return instance;
    }

    public DownloadDbHelper(Context context)
    {
        // Opens the database file with no cursor factory at schema version 1. onCreate runs only
        // when the file does not exist yet. Raising the version number would call onUpgrade, which
        // changes no tables.
        super(context, "jwall_download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Each row is one thread's slice of a file. start_pos and end_pos bound the slice,
        // down_length counts the bytes already written, and is_complete holds a 0 or 1 flag. ad_id
        // ties together the rows of one download.
        String is_download = "CREATE TABLE IF NOT EXISTS is_download (id integer primary key autoincrement,file_id varchar(50),file_name varchar(50), url varchar(300),"
                + "thread_id INTEGER,block_size INTEGER,package_name varchar(300),down_length INTEGER,start_pos INTEGER,end_pos INTEGER,file_size INTEGER,is_complete INTEGER,"
                + "md5 varchar(32),create_date datetime,ad_id INTEGER,is_free INTEGER)";
        db.execSQL(is_download);
        // Holds whole files only, so it has no thread, range or progress columns. It adds a
        // version column that is_download lacks.
        String finish_download = "CREATE TABLE IF NOT EXISTS finish_download (id integer primary key autoincrement,file_id varchar(50),file_name varchar(50), url varchar(300),"
                + "package_name varchar(300),file_size INTEGER,md5 varchar(32),create_date datetime,ad_id INTEGER,is_free INTEGER,version varchar(50) )";
        db.execSQL(finish_download);
    }


    synchronized public void insertDownload(DownloadTask task)
    {
        // This reopens the database if an earlier method closed it.
        SQLiteDatabase db = getWritableDatabase();
        // If execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls back the
        // insert. The exception then propagates, so close is not reached.
        db.beginTransaction();
        try
        {
            // Values are bound by position against the column list. file_id takes getFileName,
            // file_name takes getName, ad_id takes getId and is_free takes getMode. The boolean
            // !isIdle() is stored as 1 or 0 in is_complete.
            db.execSQL("insert into is_download(file_id,file_name, url,thread_id,package_name,down_length,start_pos,end_pos,file_size,is_complete,md5,create_date,block_size,ad_id,is_free) "
                    + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{task.getFileName(), task.getName(), task.getUrl(), task.getThreadId(), task.getPackageName(), task.getDownloadSize(), task.getStartPos(), task.getEndPos(),
                        task.getFileSize(), !task.isIdle(), task.getChecksum(), task.getCreateTime(), task.getBlockSize(), task.getId(), task.getMode()});
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }


    /**
     * Overwrites progress for one thread of one download.
     */
    synchronized public void updateProgress(int ad_id, int thread_id, int progress, int is_complete)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try
        {
            // down_length is set to the absolute count passed in, not incremented. For example,
            // ad_id 7, thread_id 2, progress 4096 leaves that row with down_length 4096. If no row
            // matches both keys, nothing changes and no error is raised.
            db.execSQL("update is_download set down_length=?,is_complete=? where ad_id=? and thread_id=?",
                new Object[]{progress, is_complete, ad_id, thread_id});
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Removes every thread row of the download in one statement, without an explicit transaction.
     */
    synchronized public void deleteDownload(int ad_id)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from is_download where ad_id=?", new Object[]{ad_id});
        db.close();

    }

    /**
     * Rebuilds every stored task from is_download and groups the tasks by ad_id. Rows (ad 5,
     * thread 0), (ad 5, thread 1) and (ad 9, thread 0) give {5: [t0, t1], 9: [t0]}. The query has
     * no ORDER BY, so the order within each list is whatever SQLite returns. An empty table gives
     * an empty map. The id and create_date columns are not read back.
     */
    synchronized public Map<Integer, List<DownloadTask>> getDownloadMap()
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor is_download_cursor = db.rawQuery("select * from is_download", null);
        Map<Integer, List<DownloadTask>> download_map = new HashMap<Integer, List<DownloadTask>>();
        while (is_download_cursor.moveToNext())
        {
            DownloadTask task = new DownloadTask();
            String fileId = is_download_cursor.getString(is_download_cursor.getColumnIndex("file_id"));
            String fileName = is_download_cursor.getString(is_download_cursor.getColumnIndex("file_name"));
            String url = is_download_cursor.getString(is_download_cursor.getColumnIndex("url"));
            int threadId = is_download_cursor.getInt(is_download_cursor.getColumnIndex("thread_id"));
            String package_name = is_download_cursor.getString(is_download_cursor.getColumnIndex("package_name"));
            int fileSize = is_download_cursor.getInt(is_download_cursor.getColumnIndex("file_size"));
            int startPos = is_download_cursor.getInt(is_download_cursor.getColumnIndex("start_pos"));
            int endPos = is_download_cursor.getInt(is_download_cursor.getColumnIndex("end_pos"));
            int downLength = is_download_cursor.getInt(is_download_cursor.getColumnIndex("down_length"));
            String md5 = is_download_cursor.getString(is_download_cursor.getColumnIndex("md5"));
            int is_complete = is_download_cursor.getInt(is_download_cursor.getColumnIndex("is_complete"));
            int block_size = is_download_cursor.getInt(is_download_cursor.getColumnIndex("block_size"));
            int ad_id = is_download_cursor.getInt(is_download_cursor.getColumnIndex("ad_id"));
            int is_free = is_download_cursor.getInt(is_download_cursor.getColumnIndex("is_free"));
            // Columns map back to the setters used by insertDownload, so file_id returns to
            // setFileName. is_complete is passed to setStatus as the stored 0 or 1.
            task.setFileName(fileId);
            task.setName(fileName);
            task.setUrl(url);
            task.setThreadId(threadId);
            task.setPackageName(package_name);
            task.setFileName(fileId);
            task.setStartPos(startPos);
            task.setEndPos(endPos);
            task.setDownloadSize(downLength);
            task.setChecksum(md5);
            task.setStatus(is_complete);
            task.setFileSize(fileSize);
            task.setBlockSize(block_size);
            task.setId(ad_id);
            task.setMode(is_free);
            // The first row for an ad_id creates its list, and later rows with the same ad_id
            // append to it.
            if (download_map.containsKey(ad_id))
            {
                download_map.get(ad_id).add(task);
            }
            else
            {
                List<DownloadTask> downloadTaskList = new ArrayList<DownloadTask>();
                downloadTaskList.add(task);
                download_map.put(ad_id, downloadTaskList);
            }
        }
        is_download_cursor.close();
        db.close();
        return download_map;
    }

    /**
     * Returns the same task mapping as getDownloadMap, but only for one ad_id, and returns an
     * empty list when nothing matches.
     */
    synchronized public List<DownloadTask> getDownloadsByAdId(int ad_id)
    {
        SQLiteDatabase db = getReadableDatabase();
        // ad_id is bound as text. Because the column has INTEGER affinity, SQLite converts "7" to
        // 7 before comparing, so the match still works.
        Cursor is_download_cursor = db.rawQuery("select * from is_download where ad_id=?", new String[]{ad_id + ""});
        List<DownloadTask> taskList = new ArrayList<DownloadTask>();
        while (is_download_cursor.moveToNext())
        {
            DownloadTask task = new DownloadTask();
            String fileId = is_download_cursor.getString(is_download_cursor.getColumnIndex("file_id"));
            String fileName = is_download_cursor.getString(is_download_cursor.getColumnIndex("file_name"));
            String url = is_download_cursor.getString(is_download_cursor.getColumnIndex("url"));
            int threadId = is_download_cursor.getInt(is_download_cursor.getColumnIndex("thread_id"));
            String package_name = is_download_cursor.getString(is_download_cursor.getColumnIndex("package_name"));
            int fileSize = is_download_cursor.getInt(is_download_cursor.getColumnIndex("file_size"));
            int startPos = is_download_cursor.getInt(is_download_cursor.getColumnIndex("start_pos"));
            int endPos = is_download_cursor.getInt(is_download_cursor.getColumnIndex("end_pos"));
            int downLength = is_download_cursor.getInt(is_download_cursor.getColumnIndex("down_length"));
            String md5 = is_download_cursor.getString(is_download_cursor.getColumnIndex("md5"));
            int is_complete = is_download_cursor.getInt(is_download_cursor.getColumnIndex("is_complete"));
            int block_size = is_download_cursor.getInt(is_download_cursor.getColumnIndex("block_size"));
            int ad_id_id = is_download_cursor.getInt(is_download_cursor.getColumnIndex("ad_id"));
            int is_free = is_download_cursor.getInt(is_download_cursor.getColumnIndex("is_free"));
            task.setFileName(fileId);
            task.setName(fileName);
            task.setUrl(url);
            task.setThreadId(threadId);
            task.setPackageName(package_name);
            task.setFileName(fileId);
            task.setStartPos(startPos);
            task.setEndPos(endPos);
            task.setDownloadSize(downLength);
            task.setChecksum(md5);
            task.setStatus(is_complete);
            task.setFileSize(fileSize);
            task.setBlockSize(block_size);
            task.setId(ad_id_id);
            task.setMode(is_free);
            taskList.add(task);
        }
        is_download_cursor.close();
        db.close();
        return taskList;
    }

    /**
     * Records a finished file. No column is unique, so inserting the same ad_id twice stores two
     * rows. The lookups below then return only the first of them.
     */
    synchronized public void insertFinished(DownloadTask task)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try
        {
            // This uses the same field-to-column mapping as insertDownload, plus version. Thread,
            // range and progress fields are not stored.
            db.execSQL("insert into finish_download(file_id,file_name, url,package_name,file_size,md5,create_date,ad_id,is_free,version) values(?,?,?,?,?,?,?,?,?,?)",
                new Object[]{task.getFileName(), task.getName(), task.getUrl(), task.getPackageName(), task.getFileSize(),
                        task.getChecksum(), task.getCreateTime(), task.getId(), task.getMode(), task.getVersion()});
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Removes every finished row with this ad_id, without a transaction.
     */
    synchronized public void deleteFinished(int ad_id)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from finish_download where ad_id=?", new Object[]{ad_id});
        db.close();
    }


    /**
     * Returns the first finished row for ad_id, or null when there is none. Thread, position,
     * progress and status are not stored in this table, so those fields keep whatever a new
     * DownloadTask starts with.
     */
    synchronized public DownloadTask getFinishedByAdId(int ad_id)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor finish_download_cursor = db.rawQuery("select * from finish_download where ad_id=?", new String[]{ad_id + ""});
        DownloadTask task = null;
        // moveToNext is used once, so any further rows with this ad_id are ignored.
        if (finish_download_cursor.moveToNext())
        {
            task = new DownloadTask();
            String fileId = finish_download_cursor.getString(finish_download_cursor.getColumnIndex("file_id"));
            String fileName = finish_download_cursor.getString(finish_download_cursor.getColumnIndex("file_name"));
            String url = finish_download_cursor.getString(finish_download_cursor.getColumnIndex("url"));
            String package_name = finish_download_cursor.getString(finish_download_cursor.getColumnIndex("package_name"));
            int fileSize = finish_download_cursor.getInt(finish_download_cursor.getColumnIndex("file_size"));
            String md5 = finish_download_cursor.getString(finish_download_cursor.getColumnIndex("md5"));
            int ad_id_id = finish_download_cursor.getInt(finish_download_cursor.getColumnIndex("ad_id"));
            int is_free = finish_download_cursor.getInt(finish_download_cursor.getColumnIndex("is_free"));
            String version = finish_download_cursor.getString(finish_download_cursor.getColumnIndex("version"));
            task.setFileName(fileId);
            task.setName(fileName);
            task.setUrl(url);
            task.setPackageName(package_name);
            task.setFileName(fileId);
            task.setChecksum(md5);
            task.setFileSize(fileSize);
            task.setId(ad_id_id);
            task.setMode(is_free);
            task.setVersion(version);
        }
        finish_download_cursor.close();
        db.close();
        return task;
    }

    /**
     * Looks up a finished file by package name, with the same mapping and first-row-or-null result
     * as getFinishedByAdId. Android's string binding rejects a null argument, so packageName must
     * not be null.
     */
    synchronized public DownloadTask getFinishedByPackage(String packageName){
        SQLiteDatabase db = getReadableDatabase();
        Cursor finish_download_cursor = db.rawQuery("select * from finish_download where package_name=?", new String[]{packageName});
        DownloadTask task = null;
        if (finish_download_cursor.moveToNext())
        {
            task = new DownloadTask();
            String fileId = finish_download_cursor.getString(finish_download_cursor.getColumnIndex("file_id"));
            String fileName = finish_download_cursor.getString(finish_download_cursor.getColumnIndex("file_name"));
            String url = finish_download_cursor.getString(finish_download_cursor.getColumnIndex("url"));
            String package_name = finish_download_cursor.getString(finish_download_cursor.getColumnIndex("package_name"));
            int fileSize = finish_download_cursor.getInt(finish_download_cursor.getColumnIndex("file_size"));
            String md5 = finish_download_cursor.getString(finish_download_cursor.getColumnIndex("md5"));
            int ad_id_id = finish_download_cursor.getInt(finish_download_cursor.getColumnIndex("ad_id"));
            int is_free = finish_download_cursor.getInt(finish_download_cursor.getColumnIndex("is_free"));
            String version = finish_download_cursor.getString(finish_download_cursor.getColumnIndex("version"));
            task.setFileName(fileId);
            task.setName(fileName);
            task.setUrl(url);
            task.setPackageName(package_name);
            task.setFileName(fileId);
            task.setChecksum(md5);
            task.setFileSize(fileSize);
            task.setId(ad_id_id);
            task.setMode(is_free);
            task.setVersion(version);
        }
        finish_download_cursor.close();
        db.close();
        return task;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only logs the version change. The tables keep their version 1 shape.
        LogUtil.debug("FileDBHelper", "Upgrading database from version " + oldVersion + " to " + newVersion);
    }
}
