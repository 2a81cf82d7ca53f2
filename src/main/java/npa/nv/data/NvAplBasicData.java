/*
 * Holds one application record in static fields, loaded by init from a given table by NV_SEQ_NO.
 * init runs select *, moves to the first row and copies columns 1 through 52 by position into the
 * fields, so the table's column order must match the field order; column 0 is never read. Any
 * exception is printed and swallowed: fields assigned before the failure keep their new values and
 * the rest keep old ones. Because the state is static, only one record is held at a time and each
 * init overwrites the last.
 */
package npa.nv.data;

import android.database.Cursor;

import npa.nv.util.NvDBUtil;

public class NvAplBasicData {
    public static String nvSeqNoTmp = "";
    public static String nvCaseNo = "";
    public static String nvAplDate = "";
    public static String nvAplTime = "";
    public static String nvAplName = "";
    public static String nvAplGender = "";
    public static String nvAplBefRoc = "";
    public static String nvAplBirthday = "";
    public static String nvAplIsNative = "";
    public static String nvAplIdn = "";
    public static String nvAplTel = "";
    public static String nvAplEmail = "";
    public static String nvAddress = "";
    public static String nvContName = "";
    public static String nvContTel1 = "";
    public static String nvContTel2 = "";
    public static String nvInmtRsnCd = "";
    public static String nvInmtRsnNm = "";
    public static String nvMPlaceCd = "";
    public static String nvMPlaceNm = "";
    public static String nvMCityCd = "";
    public static String nvMCityNm = "";
    public static String nvMTownCd = "";
    public static String nvMTownNm = "";
    public static String nvMClType = "";
    public static String nvAcUnitCd = "";
    public static String nvAcUnitNm = "";
    public static String nvAcBUnitCd = "";
    public static String nvAcBUnitNm = "";
    public static String nvAcUnitTel = "";
    public static String nvSdate = "";
    public static String nvEdate = "";
    public static String nvRoute = "";
    public static String nvPlan = "";
    public static String nvAttach = "";
    public static String nvMemo = "";
    public static String nvAplTypeCd = "";
    public static String nvAplTypeNm = "";
    public static String nvAplStatCd = "";
    public static String nvAplStatNm = "";
    /**
     * The two counts are read with getInt; every other column stays a string, and nvNcard starts
     * as "0" rather than empty.
     */
    public static int nvAdultNum = 0;
    public static int nvInfantNum = 0;
    public static String nvNcard = "0";
    public static String nvAddDttm = "";
    public static String nvUpdDttm = "";
    public static String nvAddId = "";
    public static String nvAddNm = "";
    public static String nvAddUnitCd = "";
    public static String nvAddUnitNm = "";
    public static String nvUpdId = "";
    public static String nvUpdNm = "";
    public static String nvUpdUnitCd = "";
    public static String nvUpdUnitNm = "";

    public static void init(String dbTable, String seqNoTmp) {
        Cursor rs = null;
        try {
            // dbTable is concatenated unquoted, so it must be a plain table name; only the key
            // goes through sqlQuote, for example a'b becomes 'a''b'.
            String sql = "select * from " + dbTable
                    + " where NV_SEQ_NO = '" + sqlQuote(seqNoTmp) + "' ";

            rs = NvDBUtil.getCursor(sql);
            // The result of moveToNext is not checked; with no matching row the first getString
            // throws.
            rs.moveToNext();
            // Assigned before any column is read, so when no row matches, nvSeqNoTmp already holds
            // the new key while the other fields keep their previous values.
            nvSeqNoTmp = seqNoTmp;
            // Cursor indexes are zero-based: index 0 is skipped, index 1 goes to nvCaseNo and each
            // later field takes the next index up to 52.
            nvCaseNo = rs.getString(1);
            nvAplDate = rs.getString(2);
            nvAplTime = rs.getString(3);
            nvAplName = rs.getString(4);
            nvAplGender = rs.getString(5);
            nvAplBefRoc = rs.getString(6);
            nvAplBirthday = rs.getString(7);
            nvAplIsNative = rs.getString(8);
            nvAplIdn = rs.getString(9);
            nvAplTel = rs.getString(10);
            nvAplEmail = rs.getString(11);
            nvAddress = rs.getString(12);
            nvContName = rs.getString(13);
            nvContTel1 = rs.getString(14);
            nvContTel2 = rs.getString(15);
            nvInmtRsnCd = rs.getString(16);
            nvInmtRsnNm = rs.getString(17);
            nvMPlaceCd = rs.getString(18);
            nvMPlaceNm = rs.getString(19);
            nvMCityCd = rs.getString(20);
            nvMCityNm = rs.getString(21);
            nvMTownCd = rs.getString(22);
            nvMTownNm = rs.getString(23);
            nvMClType = rs.getString(24);
            nvAcUnitCd = rs.getString(25);
            nvAcUnitNm = rs.getString(26);
            nvAcBUnitCd = rs.getString(27);
            nvAcBUnitNm = rs.getString(28);
            nvAcUnitTel = rs.getString(29);
            nvSdate = rs.getString(30);
            nvEdate = rs.getString(31);
            nvRoute = rs.getString(32);
            nvPlan = rs.getString(33);
            nvAttach = rs.getString(34);
            nvMemo = rs.getString(35);
            nvAplTypeCd = rs.getString(36);
            nvAplTypeNm = rs.getString(37);
            nvAplStatCd = rs.getString(38);
            nvAplStatNm = rs.getString(39);
            nvAdultNum = rs.getInt(40);
            nvInfantNum = rs.getInt(41);
            nvNcard = rs.getString(42);
            nvAddDttm = rs.getString(43);
            nvUpdDttm = rs.getString(44);
            nvAddId = rs.getString(45);
            nvAddNm = rs.getString(46);
            nvAddUnitCd = rs.getString(47);
            nvAddUnitNm = rs.getString(48);
            nvUpdId = rs.getString(49);
            nvUpdNm = rs.getString(50);
            nvUpdUnitCd = rs.getString(51);
            nvUpdUnitNm = rs.getString(52);

        } catch (Exception e) {
            // Errors are only logged; the caller gets no signal that loading failed.
            e.printStackTrace();
        } finally {
            if (rs != null) {
                // The finally block closes the cursor on every path, including after an exception.
                rs.close();
            }
        }
    }

    // Escapes single quotes so the value stays inside its SQL string literal
    private static String sqlQuote(String value) {
        // A null value passes through, and string concatenation then puts the text null inside the
        // quotes.
        return value == null ? null : value.replace("'", "''");
    }

}
