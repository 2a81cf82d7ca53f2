/*
 * Holds one destination-place record in static fields, loaded by init from a given table by
 * NV_SEQ_NO. init copies columns 1 to 16 by position, so the table's column order must match the
 * field order; column 0 is not read. The key is stored in nvSeqNoTmp only after every column has
 * been read. Exceptions are printed and swallowed, and the finally block closes the cursor.
 */
package npa.nv.data;

import android.database.Cursor;

import npa.nv.util.NvDBUtil;

public class NvGoPlaceData {
    public static String nvSeqNoTmp = "";
    public static String nvBasicSeqNoTmp = "";
    public static String nvPlaceCd = "";
    public static String nvPlaceNm = "";
    public static String nvCityCd = "";
    public static String nvCityNm = "";
    public static String nvTownCd = "";
    public static String nvTownNm = "";
    public static String nvClType = "";
    public static String nvAcUnitCd = "";
    public static String nvAcUnitNm = "";
    public static String nvAcBUnitCd = "";
    public static String nvAcBUnitNm = "";
    public static String nvAcUnitTel = "";
    public static String nvAddDttm = "";
    public static String nvUpdDttm = "";
    public static String nvDesc = "";

    public static void init(String dbTable, String seqNoTmp) {
        Cursor rs = null;
        try {
            // Only the key is quoted; dbTable goes into the SQL as given and must be a plain table
            // name.
            String sql = "select * from " + dbTable
                    + " where NV_SEQ_NO = '" + sqlQuote(seqNoTmp) + "' ";

            rs = NvDBUtil.getCursor(sql);
            // With no matching row the first getString throws, and all fields, nvSeqNoTmp included,
            // keep their old values.
            rs.moveToNext();
            // Index 0 is skipped; index 1 goes to nvBasicSeqNoTmp and each later field takes the
            // next index up to 16.
            NvGoPlaceData.nvBasicSeqNoTmp = rs.getString(1);
            NvGoPlaceData.nvPlaceCd = rs.getString(2);
            NvGoPlaceData.nvPlaceNm = rs.getString(3);
            NvGoPlaceData.nvCityCd = rs.getString(4);
            NvGoPlaceData.nvCityNm = rs.getString(5);
            NvGoPlaceData.nvTownCd = rs.getString(6);
            NvGoPlaceData.nvTownNm = rs.getString(7);
            NvGoPlaceData.nvClType = rs.getString(8);
            NvGoPlaceData.nvAcUnitCd = rs.getString(9);
            NvGoPlaceData.nvAcUnitNm = rs.getString(10);
            NvGoPlaceData.nvAcBUnitCd = rs.getString(11);
            NvGoPlaceData.nvAcBUnitNm = rs.getString(12);
            NvGoPlaceData.nvAcUnitTel = rs.getString(13);
            NvGoPlaceData.nvAddDttm = rs.getString(14);
            NvGoPlaceData.nvUpdDttm = rs.getString(15);
            NvGoPlaceData.nvDesc = rs.getString(16);
            // Assigned last, so a read that throws leaves nvSeqNoTmp at the previous key, even
            // though fields copied before the failure hold new values.
            NvGoPlaceData.nvSeqNoTmp = seqNoTmp;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    // Escapes single quotes so the value stays inside its SQL string literal
    private static String sqlQuote(String value) {
        // A null value passes through and becomes the text null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

}
