/*
 * Creates and accesses a local SQLite store holding application cases, destination places, name
 * lists, audits and reference tables. SQLiteOpenHelper builds the schema in onCreate, where
 * createSql turns each comma-separated column list into a CREATE TABLE statement. The query,
 * update and delete helpers are static and all work on the shared static db field, which must be
 * opened before they are called; within this class only DBTest assigns it. getCursor keeps the
 * latest cursor in the static cursor field so that closeCursor can close it.
 */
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

    /**
     * Shared handle for all the static helpers. It stays null until something assigns it, so
     * calling a helper first throws NullPointerException.
     */
    public static SQLiteDatabase db;
    /**
     * Holds only the most recent cursor from getCursor; a second call replaces it without closing
     * the first.
     */
    public static Cursor cursor;

    private static final String TAG = "NV";
    private static final boolean D = false;

    /** 申請案件欄位(NV_SEQ_NO 之後), 依 select * 讀取的欄位順序 */
    private static final String APL_BASIC_COLS = "NV_CASE_NO,NV_APL_DATE,NV_APL_TIME,NV_APL_NAME,NV_APL_GENDER,NV_APL_BEF_ROC,"
            + "NV_APL_BIRTHDAY,NV_APL_IS_NATIVE,NV_APL_IDN,NV_APL_TEL,NV_APL_EMAIL,NV_ADDRESS,NV_CONT_NAME,NV_CONT_TEL_1,"
            + "NV_CONT_TEL_2,NV_INMT_RSN_CD,NV_INMT_RSN_NM,NV_M_PLACE_CD,NV_M_PLACE_NM,NV_M_CITY_CD,NV_M_CITY_NM,NV_M_TOWN_CD,"
            + "NV_M_TOWN_NM,NV_M_CL_TYPE,NV_AC_UNIT_CD,NV_AC_UNIT_NM,NV_AC_B_UNIT_CD,NV_AC_B_UNIT_NM,NV_AC_UNIT_TEL,NV_SDATE,"
            + "NV_EDATE,NV_ROUTE,NV_PLAN,NV_ATTACH,NV_MEMO,NV_APL_TYPE_CD,NV_APL_TYPE_NM,NV_APL_STAT_CD,NV_APL_STAT_NM,"
            + "NV_ADULT_NUM,NV_INFANT_NUM,NV_NCARD,NV_ADD_DTTM,NV_UPD_DTTM,NV_ADD_ID,NV_ADD_NM,NV_ADD_UNIT_CD,NV_ADD_UNIT_NM,"
            + "NV_UPD_ID,NV_UPD_NM,NV_UPD_UNIT_CD,NV_UPD_UNIT_NM";
    /** 前往地點欄位(NV_BASIC_SEQ_NO 之後) */
    private static final String GOPLACE_COLS = "NV_PLACE_CD,NV_PLACE_NM,NV_CITY_CD,NV_CITY_NM,NV_TOWN_CD,NV_TOWN_NM,NV_CL_TYPE,"
            + "NV_AC_UNIT_CD,NV_AC_UNIT_NM,NV_AC_B_UNIT_CD,NV_AC_B_UNIT_NM,NV_AC_UNIT_TEL,NV_ADD_DTTM,NV_UPD_DTTM,NV_DESC";
    /** 入山名冊欄位(NV_BASIC_SEQ_NO 之後) */
    private static final String NAMELIST_COLS = "NV_NAME,NV_GENDER,NV_BEF_ROC,NV_BIRTHDAY,NV_IS_NATIVE,NV_IDN,NV_TEL,NV_EMAIL,"
            + "NV_ADDRESS,NV_CONT_NAME,NV_CONT_TEL,NV_MEMO,NV_NL_INPUT_TP,NV_IS_ADULT,NV_ADD_DTTM,NV_UPD_DTTM,NV_ADD_ID,NV_ADD_NM";

    /**
     * Registers the helper for file _DBName at version 1. It also repoints DB_PATH at this app's
     * database directory, the parent of getDatabasePath plus a trailing slash, replacing the
     * field's initial value before DBTest uses it.
     */
    public NvDBUtil(Context context) {
        super(context, _DBName, null, _DBVersion);
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT stops SQLite from reusing the key of a deleted row. basicSeq adds
        // NV_BASIC_SEQ_NO as a plain integer column with no foreign-key constraint.
        String seq = "NV_SEQ_NO INTEGER PRIMARY KEY AUTOINCREMENT,";
        String basicSeq = seq + "NV_BASIC_SEQ_NO INTEGER,";
        db.execSQL(createSql("NVDT_O_APL_BASIC_UNSEND", seq, APL_BASIC_COLS));
        // Without AUTOINCREMENT, an NV_SEQ_NO supplied on insert is kept as the row key, so these
        // two tables store rows under the numbers they are given.
        db.execSQL(createSql("NVDT_O_APL_BASIC", "NV_SEQ_NO INTEGER PRIMARY KEY,", APL_BASIC_COLS));
        db.execSQL(createSql("NVDT_O_APL_BASIC_LIST", "NV_SEQ_NO INTEGER PRIMARY KEY,", APL_BASIC_COLS));
        db.execSQL(createSql("NVDT_O_GOPLACE_UNSEND", basicSeq, GOPLACE_COLS));
        db.execSQL(createSql("NVDT_O_GOPLACE", basicSeq, GOPLACE_COLS));
        db.execSQL(createSql("NVDT_O_NAMELIST_UNSEND", basicSeq, NAMELIST_COLS));
        db.execSQL(createSql("NVDT_O_NAMELIST", basicSeq, NAMELIST_COLS));
        db.execSQL(createSql("NVDT_O_AUDIT", basicSeq, "NV_CT_UNIT_CD,NV_CT_UNIT_NM,NV_AUDIT_CD,NV_AUDIT_NM,NV_DOC_WD,"
                + "NV_INMT_PRMNO,NV_MEMO,NV_AUDIT_DATE,NV_AUDIT_TIME,NV_ADD_DTTM,NV_UPD_DTTM,NV_ADD_ID,NV_ADD_NM,"
                + "NV_ADD_UNIT_CD,NV_ADD_UNIT_NM,NV_UPD_ID,NV_UPD_NM,NV_UPD_UNIT_CD,NV_UPD_UNIT_NM"));
        // Reference tables get no declared key, so their rows are identified only by SQLite's
        // implicit rowid.
        db.execSQL(createSql("NVDT_INMT_PLACE", "", "NV_PLACE_CD,NV_PLACE_NM,NV_CITY_CD,NV_CITY_NM,NV_TOWN_CD,NV_TOWN_NM,"
                + "NV_CL_TYPE,NV_AC_UNIT_CD,NV_AC_UNIT_NM,NV_AC_B_UNIT_CD,NV_AC_B_UNIT_NM,NV_AC_UNIT_TEL,NV_O_PONUM_LMT,"
                + "NV_IS_STOPIN,NV_STOPIN_SDATE,NV_STOPIN_EDATE,NV_STOPIN_RPRC,NV_STOPIN_RSN,NV_IS_SEND_MAIL,NV_IS_ANNOUNCE,"
                + "NV_DELETE_FLAG,NV_UPD_DTTM,NV_UPD_NM,NV_E7_PCODE,NV_E7_NVPCODE"));
        db.execSQL(createSql("NVDT_CLIMB_PATH", "", "NV_CLIMBBOOK_CD,NV_CLIMBBOOK_NM,NV_LEVEL,NV_FATHER_CD,NV_DELETE_FLAG,"
                + "NV_MEMO,NV_UPD_DTTM,NV_UPD_NM"));
        db.execSQL(createSql("NVDT_INMT_RSN", "", "NV_INMT_RSN_CD,NV_INMT_RSN_NM,NV_DELETE_FLAG,NV_UPD_DTTM,NV_UPD_NM"));
        db.execSQL(createSql("NVDT_THE_NEWS", "", "NV_MSG_TYPE_CD,NV_MSG_TYPE_NM,NV_SC_SEQ_NO,NV_MSG,NV_IS_LMT,NV_PUB_SDATE,"
                + "NV_PUB_EDATE,NV_MEMO,NV_VER_FLAG,NV_IS_TOP,NV_ADD_DTTM,NV_ADD_ID,NV_ADD_NM,NV_ADD_UNIT_CD,NV_ADD_UNIT_NM,"
                + "NV_UPD_DTTM,NV_UPD_ID,NV_UPD_NM,NV_UPD_UNIT_CD,NV_UPD_UNIT_NM"));
    }

    /** 其餘欄位皆為 TEXT, 使 NV_LEVEL = 1 之類與數字的比較以文字進行 */
    private static String createSql(String table, String keys, String cols) {
        // Each comma becomes " TEXT," and one more TEXT closes the list, so createSql("T", "",
        // "A,B") yields create table T (A TEXT,B TEXT). keys must therefore be empty or end with a
        // comma.
        return "create table " + table + " (" + keys + cols.replace(",", " TEXT,") + " TEXT)";
    }

    /**
     * Does nothing, so raising _DBVersion would neither alter nor recreate existing tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns the shared static handle, not a connection opened through the helper.
     */
    public SQLiteDatabase getDB() {
        return db;
    }

    /**
     * Runs raw SQL with no bind arguments, so any values must already be embedded in the text.
     */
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

    /**
     * The constructor replaces this value and keeps only the directory. DBTest combines it with
     * DB_NAME, which names a file other than the helper's _DBName.
     */
    private static String DB_PATH = "/data/data/com.prisalin.nv.work/databases/";
    private static String DB_NAME = "NVODB 6.sqlite";
    private static Context thisCtx;


    public void DBTest() {
        // Stores the opened file in the shared db, so the static helpers afterwards act on this
        // file rather than on NVODB.db.
        db = SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, null);

        String _sql = "select * from NVDT_O_APL_BASIC_UNSEND";

        Cursor sqlCursor = db.rawQuery(_sql, null);

        int count = sqlCursor.getCount();
        if (count > 0) {
            sqlCursor.moveToFirst();

            try {
                // Reads the first column of the first row as bytes and decodes it as UTF-8; any
                // failure is only printed.
                byte[] bData = sqlCursor.getBlob(0);

                String _str = new String(bData, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        sqlCursor.close();
    }

    /**
     * Delegates to SQLiteDatabase.update and returns the number of rows changed.
     */
    public static int updateTable(String strTaName, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(strTaName, values, whereClause, whereArgs);
    }


    public static int deleteTable(String strTaName, String strWhere, String[] args) {
        SQLiteStatement sql = null;

        // An empty condition deletes every row of the table.
        if ("".equals(strWhere)) {
            sql = db.compileStatement("DELETE FROM " + strTaName);
        } else {
            sql = db.compileStatement("DELETE FROM " + strTaName + " WHERE " + strWhere + " ");
        }

        // Placeholders bind in order from index 1. A null element fails instanceof and stays
        // unbound, which SQLite treats as NULL.
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                Object object = args[i];

                if (object instanceof String) {
                    String _str = String.valueOf(args[i]);
                    sql.bindString(i + 1, _str);
                }
            }
        }

        // Returns how many rows were deleted.
        return sql.executeUpdateDelete();
    }
}
