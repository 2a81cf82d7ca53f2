package npa.nv.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class NvDBUtil extends SQLiteOpenHelper {

    private static final String _DBName = "NVODB.db";
    private static final int _DBVersion = 1;

    public static SQLiteDatabase db;
    public static Cursor cursor;

    private static final String TAG = "NV";
    private static final boolean D = false;

    public NvDBUtil(Context context) {
        super(context, _DBName, null, _DBVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public SQLiteDatabase getDB() {
        return db;
    }

    public static Cursor getCursor(String CIMD) {
        cursor = db.rawQuery(CIMD, null);
        return cursor;
    }

    public static void closeCursor() {
        cursor.close();
    }

    public static void closeDB() {
        db.close();
    }

    private static String DB_PATH = "/data/data/com.prisalin.nv.work/databases/";
    private static String DB_NAME = "NVODB 6.sqlite";
    private static Context thisCtx;


    public void DBTest() {
        db = SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, null);

        String _sql = "select * from NVDT_O_APL_BASIC_UNSEND";

        Cursor sqlCursor = db.rawQuery(_sql, null);

        int count = sqlCursor.getCount();
        if (count > 0) {
            sqlCursor.moveToFirst();

            try {
                byte[] bData = sqlCursor.getBlob(0);

                String _str = new String(bData, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        sqlCursor.close();
    }

    public static int updateTable(String strTaName, ContentValues values, String whereClause, String[] whereArgs) {
        int resultCount = 0;

        resultCount = db.update(strTaName, values, whereClause, whereArgs);

        return resultCount;
    }


    public static int deleteTable(String strTaName, String strWhere, String[] args) {
        SQLiteStatement sql = null;
        int _int = 0;

        if ("".equals(strWhere)) {
            sql = db.compileStatement("DELETE FROM " + strTaName);
        } else {
            sql = db.compileStatement("DELETE FROM " + strTaName + " WHERE " + strWhere + " ");
        }

        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                Object object = args[i];

                if (object instanceof String) {
                    String _str = String.valueOf(args[i]);
                    sql.bindString(i + 1, _str);
                }
            }
        }

        _int = sql.executeUpdateDelete();

        return _int;
    }
}
