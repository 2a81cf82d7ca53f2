/*
 * Holds one place's code, name, city, town and unit columns in static fields. One init looks the
 * place up by place, city and town names and clears the fields when nothing matches. The other
 * looks it up by NV_BASIC_SEQ_NO and leaves the old values when nothing matches. Both select the
 * same twelve named columns and read them by index 0 to 11, so the order of the select list
 * decides which field each value lands in. Neither init sets nvDesc.
 */
package npa.nv.data;

import android.database.Cursor;

import npa.nv.util.NvDBUtil;

public class NvInmtPlaceData {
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
    public static String nvDesc = "";

    /**
     * The body is empty and the arguments are not stored; all state lives in the static fields.
     */
    NvInmtPlaceData(String dbTable, String pcCd, String ctCd) {

    }

    public static void init(String dbTable, String pcNm, String ctNm, String tnNm) {
        Cursor rs = null;
        try {
            // All three names pass through sqlQuote; dbTable is concatenated as given and must be
            // a plain table name.
            String sql = "select NV_PLACE_CD, NV_PLACE_NM, NV_CITY_CD, NV_CITY_NM, NV_TOWN_CD, NV_TOWN_NM, " +
                    "NV_CL_TYPE, NV_AC_UNIT_CD, NV_AC_UNIT_NM, NV_AC_UNIT_TEL, " +
                    "NV_AC_B_UNIT_CD, NV_AC_B_UNIT_NM from " + dbTable +
                    " where NV_PLACE_NM = '" + sqlQuote(pcNm) +
                    "' and NV_CITY_NM = '" + sqlQuote(ctNm) +
                    "' and NV_TOWN_NM = '" + sqlQuote(tnNm) + "'";

            rs = NvDBUtil.getCursor(sql);
            // With no row, every field except nvDesc is cleared and the method returns.
            if (!rs.moveToNext()) {
                clearPlace();
                return;
            }
            // Only the first matching row is read; any further rows with the same three names are
            // ignored.
            nvPlaceCd = rs.getString(0);
            nvPlaceNm = rs.getString(1);
            nvCityCd = rs.getString(2);
            nvCityNm = rs.getString(3);
            nvTownCd = rs.getString(4);
            nvTownNm = rs.getString(5);
            nvClType = rs.getString(6);
            nvAcUnitCd = rs.getString(7);
            nvAcUnitNm = rs.getString(8);
            // Index 9 is the unit telephone and 10 to 11 the B unit, following the select order
            // rather than the order the fields are declared in.
            nvAcUnitTel = rs.getString(9);
            nvAcBUnitCd = rs.getString(10);
            nvAcBUnitNm = rs.getString(11);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) rs.close();
        }
    }

    /**
     * pcCd is matched against NV_BASIC_SEQ_NO, not against NV_PLACE_CD.
     */
    public static void init(String dbTable, String pcCd) {
        Cursor rs = null;
        try {
            String sql = "select NV_PLACE_CD, NV_PLACE_NM, NV_CITY_CD, NV_CITY_NM, NV_TOWN_CD, NV_TOWN_NM, " +
                    "NV_CL_TYPE, NV_AC_UNIT_CD, NV_AC_UNIT_NM, NV_AC_UNIT_TEL, " +
                    "NV_AC_B_UNIT_CD, NV_AC_B_UNIT_NM from " + dbTable +
                    " where NV_BASIC_SEQ_NO = '" + sqlQuote(pcCd) + "' ";

            rs = NvDBUtil.getCursor(sql);
            // The moveToNext result is not checked; with no row, getString(0) throws, the
            // exception is printed and all fields keep their previous values.
            rs.moveToNext();
            nvPlaceCd = rs.getString(0);
            nvPlaceNm = rs.getString(1);
            nvCityCd = rs.getString(2);
            nvCityNm = rs.getString(3);
            nvTownCd = rs.getString(4);
            nvTownNm = rs.getString(5);
            nvClType = rs.getString(6);
            nvAcUnitCd = rs.getString(7);
            nvAcUnitNm = rs.getString(8);
            nvAcUnitTel = rs.getString(9);
            nvAcBUnitCd = rs.getString(10);
            nvAcBUnitNm = rs.getString(11);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) rs.close();
        }
    }

    private static void clearPlace() {
        nvPlaceCd = nvPlaceNm = nvCityCd = nvCityNm = nvTownCd = nvTownNm = "";
        nvClType = nvAcUnitCd = nvAcUnitNm = nvAcUnitTel = nvAcBUnitCd = nvAcBUnitNm = "";
    }

    // Escapes single quotes so the value stays inside its SQL string literal
    private static String sqlQuote(String value) {
        // A null value passes through and becomes the text null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }
}
