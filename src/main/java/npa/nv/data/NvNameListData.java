/*
 * Holds one name-list person record in static fields, loaded by init from a given table by
 * NV_SEQ_NO. init sets nvSeqNoTmp, then copies columns 1 to 19 of the first matching row by
 * position. A missing row raises an exception that is caught, printed and swallowed like any other
 * failure, so callers see no error.
 */
package npa.nv.data;

import android.database.Cursor;

import npa.nv.util.NvDBUtil;

public class NvNameListData {
    public static String nvSeqNoTmp = "";
    public static String nvBasicSeqNoTmp = "";
    public static String nvName = "";
    public static String nvGender = "";
    public static String nvBefRoc = "";
    public static String nvBirthday = "";
    public static String nvIsNative = "";
    public static String nvIdn = "";
    public static String nvTel = "";
    public static String nvEmail = "";
    public static String nvAddress = "";
    public static String nvContName = "";
    public static String nvContTel = "";
    public static String nvMemo = "";
    public static String nvNlInputTp = "";
    public static String nvIsAdult = "";
    public static String nvAddDttm = "";
    public static String nvUpdDttm = "";
    public static String nvAddId = "";
    public static String nvAddNm = "";

    public static void init(String dbTable, String seqNoTmp) {
        try {
            String sql = "select * from " + dbTable
                    + " where NV_SEQ_NO = '" + sqlQuote(seqNoTmp) + "' ";

            // The cursor is closed on the no-row path and after the full read; an exception from a
            // getString goes straight to the catch.
            Cursor rs = NvDBUtil.getCursor(sql);
            // With no matching row the cursor is closed and every field keeps its old value.
            if (!rs.moveToNext()) {
                rs.close();
                // Thrown only to reach the catch below, which prints it; the caller never sees it.
                throw new IllegalStateException("No row for NV_SEQ_NO " + seqNoTmp);
            }
            // Assigned before the reads, so a getString that throws leaves nvSeqNoTmp at the new
            // key beside fields that are partly old.
            nvSeqNoTmp = seqNoTmp;
            // Index 0 is skipped; index 1 goes to nvBasicSeqNoTmp and the rest follow the field
            // order up to 19.
            nvBasicSeqNoTmp = rs.getString(1);
            nvName = rs.getString(2);
            nvGender = rs.getString(3);
            nvBefRoc = rs.getString(4);
            nvBirthday = rs.getString(5);
            nvIsNative = rs.getString(6);
            nvIdn = rs.getString(7);
            nvTel = rs.getString(8);
            nvEmail = rs.getString(9);
            nvAddress = rs.getString(10);
            nvContName = rs.getString(11);
            nvContTel = rs.getString(12);
            nvMemo = rs.getString(13);
            nvNlInputTp = rs.getString(14);
            nvIsAdult = rs.getString(15);
            nvAddDttm = rs.getString(16);
            nvUpdDttm = rs.getString(17);
            nvAddId = rs.getString(18);
            nvAddNm = rs.getString(19);
            rs.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Escapes single quotes so the value stays inside its SQL string literal
    private static String sqlQuote(String value) {
        // A null value passes through and becomes the text null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

}
