/*
 * Manages two SQLite files in the app's database folder: a project database opened read-only and a
 * user database opened read-write. createDataBase checks that both files exist. If either is
 * missing, it copies both from the app's assets through synDataBase. Otherwise it starts a
 * background task that reads the cdData row of modifyPara and passes its MODIFY_DT value to
 * PBS_UtilityLib.getFileStream. getData and getUserData lazily open one shared static connection
 * per file and return raw cursors; closeDB closes both so the next query reopens. A PBS_SQLite
 * instance must be built first, since it sets the static context and DB_PATH that the copy and
 * query methods read.
 */
package com.rendanix.pbs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tw.gov.prisalin.callservice.activities.NpaFootprintService;

/**
 * 實作處理DB 相關Library
 */
public class PBS_SQLite extends SQLiteOpenHelper {
    /**
     * Default path only. The constructor rewrites it to the Context's database folder, so any path
     * built before the first instance exists uses this fixed value.
     */
    public static String DB_PATH = "/data/data/tw.gov.prisalin.callservice/databases/";
    public static String PBS_DB_NAME = "pbsprj.db";
    public static String User_DB_NAME = "pbsuser.db";

    /**
     * Shared connections reused across calls; null means not yet opened or already closed by
     * closeDB, so the next query opens the file again.
     */
    private static SQLiteDatabase db;
    private static SQLiteDatabase userdb;
    static String myPath;
    private static final int USER_DATABASE_VERSION = 1;
    /**
     * Static so that static helpers such as synDataBase can reach the assets and deleteDatabase;
     * it holds the Context passed to the most recent constructor.
     */
    public static Context context;

    //建構子
    public PBS_SQLite(Context context) {
        // The helper is registered under the user file name at version 1, while getData and
        // writeableDB open both files directly by path.
        super(context, User_DB_NAME, null, USER_DATABASE_VERSION);
        this.context = context;
        if(context.getPackageName() != null){
            // getDatabasePath gives the full path of the user file; its parent plus a slash is the
            // folder, so later concatenations such as DB_PATH + PBS_DB_NAME land inside it.
            DB_PATH = context.getDatabasePath(User_DB_NAME).getParent() +"/";
        }
    }

    @Override
    public void onCreate(SQLiteDatabase arg0) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase arg0, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            arg0.beginTransaction();
            arg0.setTransactionSuccessful();
            arg0.endTransaction();
        }
    }

    /**
     * @Function: 建立資料庫，資料庫不存在時從assets拷貝，存在時於背景更新資料
     */
    public void createDataBase(final ConnectivityManager connectivityManager, final String menu) throws IOException {
        // True only when both files exist; a single missing file sends control to the copy branch,
        // which rewrites both.
        boolean dbExist = checkDataBase();

        File path = new File(DB_PATH);
        // mkdir creates only the last folder level, so the parent must already exist.
        if (!path.exists()) {
            path.mkdir();
        }

        if (dbExist) {
            try{
                // The update check runs off the main thread because getFileStream is handed the
                // ConnectivityManager; createDataBase returns before the task ends, so the outer
                // finally below runs while the task may still be working.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... arg0) {
                        Cursor c1 = null;
                        try {
                            // Only the first row's MODIFY_DT is used, and a blank value skips the
                            // download.
                            String sql = "select VERSION,MODIFY_DT from modifyPara WHERE TABLE_NM = 'cdData' ";
                            c1 = PBS_SQLite.getData(sql);
                            if (c1 != null) {
                                if(c1.getCount() > 0 && c1.moveToFirst()){
                                    String modifyDt = c1.getString(c1.getColumnIndex("MODIFY_DT")).trim();
                                    if(!modifyDt.trim().equals("")){
                                        //第一次失敗時再嘗試一次
                                        if(!PBS_UtilityLib.getFileStream(modifyDt, connectivityManager).equals("ok")){
                                            PBS_UtilityLib.getFileStream(modifyDt, connectivityManager);
										}
                                    }
                                }
                            }
                            c1.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (c1 != null) {
                                c1.close();
                            }
                            if (menu.equals("PBS_Main")) {
                                NpaFootprintService.closeDialog();
                            }
                        } finally {
                            if (menu.equals("PBS_Main")) {
                                NpaFootprintService.closeDialog();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void arg){
                    }
                }.execute();
            } catch (Exception Ex) {
                Ex.toString();
                if (menu.equals("PBS_Main")) {
                    NpaFootprintService.closeDialog();
                }
            } finally {
                // Runs as soon as execute() returns, not when the task ends, closing both the
                // service and main dialogs for PBS_Main.
                if (menu.equals("PBS_Main")) {
                    NpaFootprintService.closeDialog();
                    PBS_Main.closeDialog();
                }
            }
        } else {
            try {
                //取得PBS_DB_NAME資料庫檔案輸入串流並拷貝
                InputStream is = PBS_SQLite.context.getAssets().open(PBS_DB_NAME);
                // A copy cut short leaves no file, so the next start copies both again.
                if (!synDataBase(PBS_DB_NAME, "npaprj", is, DB_PATH).equals("ok")) removeDateBase();
                is = PBS_SQLite.context.getAssets().open(User_DB_NAME);
                // The user file is copied even after a failed project copy, and removeDateBase
                // deletes both files, so a failure here also removes a project copy that
                // succeeded.
                if (!synDataBase(User_DB_NAME, "userprj", is, DB_PATH).equals("ok")) removeDateBase();
            } catch (IOException e) {
                // A missing asset is rethrown unchecked, but the finally block still closes the
                // dialogs first.
                throw new RuntimeException(e);
            } finally {
                if (menu.equals("PBS_Main")) {
                    NpaFootprintService.closeDialog();
                    PBS_Main.closeDialog();
                }
            }
        }
    }

    /**
     * @Function: 移除資料庫
     */
    public static void removeDateBase() {
        // Deleting both files together makes checkDataBase report false, so the next
        // createDataBase repeats the full copy; delete results are ignored.
        File pbsPath = new File(DB_PATH + PBS_DB_NAME);
        File userPath = new File(DB_PATH + User_DB_NAME);
        pbsPath.delete();
        userPath.delete();
    }

    /**
     * @Function: 判斷資料庫是否存在
     */
    static boolean checkDataBase() {
        boolean checkPbs = true;
        boolean checkRealy = true;

        File pbsPath = new File(DB_PATH + PBS_DB_NAME);
        File userPath = new File(DB_PATH + User_DB_NAME);
        checkPbs = pbsPath.exists();
        checkRealy = userPath.exists();
        if (checkPbs && checkRealy) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @Function: 將輸入串流內容寫入資料庫檔案
     * */
    public static String synDataBase(String name, String DBNAME, InputStream is, String dir_path) throws IOException {
        // Stays "failed" unless the copy loop completes; a flush error still returns "ok".
        String result = "failed";
        try {
            OutputStream os;
            // Opening the output creates or truncates the target before any read, so a later
            // failure leaves a partial file, which callers delete on a non-ok result.
            os = new FileOutputStream(dir_path + name);
            byte[] buffer = new byte[1024];
            int length;

            //Copy db檔案
            if (is != null) {
                try {
                    //先刪除舊的資料庫
                    PBS_SQLite.context.deleteDatabase(DBNAME);
                    // read returns -1 at end of stream, ending the loop; each pass writes only the
                    // bytes actually read, up to 1024.
                    while ((length = is.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }

                    try {
                        os.flush();
                        result = "ok";
                    } catch (Exception e) {
                        result = "ok";
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            os.close();
            // The caller's input stream is closed here, so each stream passed in is used once.
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * @Function: 取得資料庫資料
     * @Para: String strSql
     */
    public static Cursor getData(String strSql) {
        Cursor c = null;
        myPath = DB_PATH + PBS_DB_NAME;
        try {
            if (db == null) {
                db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            }
            // The SQL runs as given with no bound arguments; any open or query failure returns
            // null, so callers must check the cursor.
            c = db.rawQuery(strSql, null);
        } catch (Exception Ex) {
            Ex.toString();
        }

        return c;
    }

    /**
     * @Function: 取得用戶資料庫資料
     * @Para: String strSql
     */
    public static Cursor getUserData(String strSql) {
        Cursor c = null;
        myPath = DB_PATH + User_DB_NAME;
        try {
            if (userdb == null) {
                // Goes through writeableDB, so reads and writes on the user file share one
                // read-write connection.
                userdb = writeableDB();
            }
            c = userdb.rawQuery(strSql, null);
        } catch (Exception Ex) {
            Ex.toString();
        }

        return c;
    }

    /**
     * @Function: 關閉資料庫
     */
    public static void closeDB() {
        // Nulling after closing lets getData, getUserData and writeableDB reopen on their next
        // call.
        if ((userdb != null) && userdb.isOpen()) {
            userdb.close();
            userdb = null;
        }
        if ((db != null) && db.isOpen()) {
            db.close();
            db = null;
        }
    }

    /**
     * @Function: 可寫資料庫
     */
    public static SQLiteDatabase writeableDB() {
        myPath = DB_PATH + User_DB_NAME;
        if (userdb == null) {
            // Opens the existing file by path, skipping the helper's create and upgrade steps, so
            // createDataBase must already have copied it.
            userdb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        }

        return userdb;
    }
}
