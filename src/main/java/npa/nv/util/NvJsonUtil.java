/*
 * Builds JSON strings for one application case and its related rows by loading records into static
 * holder classes and copying their fields into json-simple objects. getAplBasicJsn calls
 * NvAplBasicData.init and then reads that class's static fields. The other two methods first query
 * the given table for the NV_SEQ_NO values that match a basic sequence number. They then call
 * NvNameListData.init or NvGoPlaceData.init once per number and copy that row's fields before the
 * next init. Each result is a JSON object whose records are keyed "1", "2" and so on, plus a
 * "count" entry and a "flag" entry set to "0".
 */
package npa.nv.util;

import android.database.Cursor;

import com.dravaza.util.TripleDesEncryptDecrypt;

import npa.nv.data.NvAplBasicData;
import npa.nv.data.NvGoPlaceData;
import npa.nv.data.NvNameListData;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class NvJsonUtil {
	private static final String	TAG	= "NV";
	private static final boolean D	= false;

	/**
	 * 取得申請基本資料的JSON object
	 * @param caseNo
	 * @param nvSeqNo
	 * @param isFullFlag
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String getAplBasicJsn(String caseNo, String nvSeqNo, String isFullFlag) {
		//取得申請資料
		NvAplBasicData.init(caseNo, nvSeqNo);
		// Holds the single record under key "1". json-simple's JSONObject is a map, so the order
		// of keys in the output string is not fixed.
		JSONObject aplBasicArray = new JSONObject();
		JSONArray jsa = new JSONArray();
		JSONObject jsobj = new JSONObject();
		jsobj.put("id", NvAplBasicData.nvSeqNoTmp);
		jsobj.put("nvCaseNo", NvAplBasicData.nvCaseNo);
		jsobj.put("nvAplDate", NvAplBasicData.nvAplDate);// 申請日期
		jsobj.put("nvAplTime", NvAplBasicData.nvAplTime);// 申請時間
		// The name, birthday, ID, phone, email, address, contact, route and plan fields pass
		// through cryptoDecrypt before output, while the code, name-of-code and date fields are
		// copied as they are.
		jsobj.put("nvAplName", TripleDesEncryptDecrypt.cryptoDecrypt(NvAplBasicData.nvAplName));
		jsobj.put("nvAplGender", NvAplBasicData.nvAplGender);
		jsobj.put("nvAplBefRoc", NvAplBasicData.nvAplBefRoc);
		jsobj.put("nvAplBirthday", TripleDesEncryptDecrypt.cryptoDecrypt(NvAplBasicData.nvAplBirthday));
		jsobj.put("nvAplIsNative", NvAplBasicData.nvAplIsNative);
		jsobj.put("nvAplIdn", TripleDesEncryptDecrypt.cryptoDecrypt(NvAplBasicData.nvAplIdn));
		jsobj.put("nvAplTel", TripleDesEncryptDecrypt.cryptoDecrypt(NvAplBasicData.nvAplTel));
		jsobj.put("nvAplEmail", TripleDesEncryptDecrypt.cryptoDecrypt(NvAplBasicData.nvAplEmail));
		jsobj.put("nvAddress", TripleDesEncryptDecrypt.cryptoDecrypt(NvAplBasicData.nvAddress));
		jsobj.put("nvContName", TripleDesEncryptDecrypt.cryptoDecrypt(NvAplBasicData.nvContName));
		jsobj.put("nvContTel1", TripleDesEncryptDecrypt.cryptoDecrypt(NvAplBasicData.nvContTel1));
		jsobj.put("nvContTel2", TripleDesEncryptDecrypt.cryptoDecrypt(NvAplBasicData.nvContTel2));
		jsobj.put("nvInmtRsnCd", NvAplBasicData.nvInmtRsnCd);// 入境原因
		jsobj.put("nvInmtRsnNm", NvAplBasicData.nvInmtRsnNm);
		jsobj.put("nvMPlaceCd", NvAplBasicData.nvMPlaceCd);
		jsobj.put("nvMPlaceNm", NvAplBasicData.nvMPlaceNm);
		jsobj.put("nvMCityCd", NvAplBasicData.nvMCityCd);
		jsobj.put("nvMCityNm", NvAplBasicData.nvMCityNm);
		jsobj.put("nvMTownCd", NvAplBasicData.nvMTownCd);
		jsobj.put("nvMTownNm", NvAplBasicData.nvMTownNm);
		jsobj.put("nvMClType", NvAplBasicData.nvMClType);
		jsobj.put("nvAcUnitCd", NvAplBasicData.nvAcUnitCd);
		jsobj.put("nvAcUnitNm", NvAplBasicData.nvAcUnitNm);
		jsobj.put("nvAcBUnitCd", NvAplBasicData.nvAcBUnitCd);
		jsobj.put("nvAcBUnitNm", NvAplBasicData.nvAcBUnitNm);
		jsobj.put("nvAcUnitTel", NvAplBasicData.nvAcUnitTel);
		jsobj.put("nvSdate", NvAplBasicData.nvSdate);
		jsobj.put("nvEdate", NvAplBasicData.nvEdate);
		jsobj.put("nvRoute", TripleDesEncryptDecrypt.cryptoDecrypt(NvAplBasicData.nvRoute));
		jsobj.put("nvPlan", TripleDesEncryptDecrypt.cryptoDecrypt(NvAplBasicData.nvPlan));
		jsobj.put("nvAttach", "app_a");
		jsobj.put("nvMemo", NvAplBasicData.nvMemo);
		jsobj.put("nvAplTypeCd", "3");// 申請來源
		jsobj.put("nvAplTypeNm", "APP");// 申請來源名稱
		jsobj.put("nvAplStatCd", NvAplBasicData.nvAplStatCd);// 狀態代碼
		jsobj.put("nvAplStatNm", NvAplBasicData.nvAplStatNm);// 狀態名稱
		jsobj.put("nvAdultNum", NvAplBasicData.nvAdultNum);// 成人申請人數
		jsobj.put("nvInfantNum", NvAplBasicData.nvInfantNum);// 少年申請人數
		jsobj.put("nvNcard", NvAplBasicData.nvNcard);// 國民旅遊有無卡片
		jsobj.put("nvAddDttm", NvAplBasicData.nvAddDttm);// 新增日期
		jsobj.put("nvUpdDttm", NvAplBasicData.nvUpdDttm);// 更新日期
		jsobj.put("nvAddId", NvAplBasicData.nvAddId);// 新增人
		// String concatenation appends "(a)" to whatever nvAddNm holds, so a null value yields the
		// text "null(a)".
		jsobj.put("nvAddNm", NvAplBasicData.nvAddNm + "(a)");// 新增人名稱
		jsobj.put("nvAddUnitCd", NvAplBasicData.nvAddUnitCd);// 新增單位代碼
		jsobj.put("nvAddUnitNm", NvAplBasicData.nvAddUnitNm);// 新增單位名稱
		jsobj.put("nvUpdId", NvAplBasicData.nvUpdId);// 更新人
		jsobj.put("nvUpdNm", NvAplBasicData.nvUpdNm);// 更新人名稱
		jsobj.put("nvUpdUnitCd", NvAplBasicData.nvUpdUnitCd);// 更新單位代碼
		jsobj.put("nvUpdUnitNm", NvAplBasicData.nvUpdUnitNm);// 更新單位名稱

		// isFullFlag must not be null, because equals is called on it. "0" maps to "O", and any
		// other value, including "", maps to "X".
		if (isFullFlag.equals("0")) jsobj.put("isFull", "O");
		else jsobj.put("isFull", "X");

		aplBasicArray.put("1", jsobj);
		// Here count is the string "1", while the two list methods store count as an Integer, so
		// readers of the JSON receive different types.
		aplBasicArray.put("count", "1");
		aplBasicArray.put("flag", "0");
		return aplBasicArray.toString();
	}

	/**
	 * 取得受保護人的JSON object
	 * @param tableName
	 * @param basicSeqNo
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String getNameListJsn(String tableName, String basicSeqNo) {
		// basicSeqNo is placed in the SQL unquoted and compared as a literal, so "12" gives "where
		// NV_BASIC_SEQ_NO = 12".
		String query = "select NV_SEQ_NO from " + tableName + " where NV_BASIC_SEQ_NO = " + basicSeqNo;
		int count = 0;
		String[] seqNos = null;
		try {
			Cursor cursor = NvDBUtil.getCursor(query);
			seqNos = new String[cursor.getCount()];
			count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				// A new cursor sits before the first row, so moveToNext must come before each
				// read. Because count equals getCount, the loop stops exactly at the last row.
				cursor.moveToNext();
				seqNos[i] = cursor.getString(0);
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// If the query throws, the error reaches the caller as a RuntimeException instead of an
		// empty string.
		if (count > 0) {
			JSONObject nameListArray = new JSONObject();
			for (int i = 0; i < count; i++) {
				// init overwrites the static fields of NvNameListData, so each row's values must
				// be copied into jsobj before the next pass calls init again.
				NvNameListData.init(tableName, seqNos[i]);
				JSONArray jsa = new JSONArray();
				JSONObject jsobj = new JSONObject();
				// Unlike in getAplBasicJsn, these person fields are copied without cryptoDecrypt.
				jsobj.put("id", NvNameListData.nvSeqNoTmp);
				jsobj.put("nvBasicSeqNo", NvNameListData.nvBasicSeqNoTmp);
				jsobj.put("nvName", NvNameListData.nvName);
				jsobj.put("nvGender", NvNameListData.nvGender);
				jsobj.put("nvBefRoc", NvNameListData.nvBefRoc);
				jsobj.put("nvBirthday", NvNameListData.nvBirthday);
				jsobj.put("nvIsNative", NvNameListData.nvIsNative);
				jsobj.put("nvIdn", NvNameListData.nvIdn);
				jsobj.put("nvTel", NvNameListData.nvTel);
				jsobj.put("nvEmail", NvNameListData.nvEmail);
				jsobj.put("nvAddress", NvNameListData.nvAddress);
				jsobj.put("nvContName", NvNameListData.nvContName);
				jsobj.put("nvContTel", NvNameListData.nvContTel);
				jsobj.put("nvMemo", NvNameListData.nvMemo);
				jsobj.put("nvNlInputTp", NvNameListData.nvNlInputTp);
				jsobj.put("nvIsAdult", NvNameListData.nvIsAdult);
				jsobj.put("nvAddDttm", NvNameListData.nvAddDttm);// 新增日期
				jsobj.put("nvUpdDttm", NvNameListData.nvUpdDttm);// 更新日期
				jsobj.put("nvAddId", NvNameListData.nvAddId);// 新增人
				jsobj.put("nvAddNm", NvNameListData.nvAddNm);// 新增人名稱
				// Rows get 1-based string keys. With two rows, the result holds "1", "2", "count":
				// 2 and "flag": "0".
				nameListArray.put(Integer.toString(i + 1), jsobj);
			}
			nameListArray.put("count", count);
			nameListArray.put("flag", "0");
			return nameListArray.toString();
		}

		// With no matching rows, the result is an empty string, not an empty
		// JSON object.
		return "";
	}

	/**
	 * 取得說明地點的JSON object
	 * @param tableName
	 * @param basicSeqNo
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String getGoPlacetJsn(String tableName, String basicSeqNo) {
		// Same sequence-number lookup as in getNameListJsn, run against the table named by
		// tableName.
		String query = "select NV_SEQ_NO from " + tableName + " where NV_BASIC_SEQ_NO = " + basicSeqNo;
		int count = 0;
		String[] seqNos = null;
		try {
			Cursor cursor = NvDBUtil.getCursor(query);
			seqNos = new String[cursor.getCount()];
			count = cursor.getCount();
			for (int i = 0; i < count; i++) {
				cursor.moveToNext();
				seqNos[i] = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		if (count > 0) {
			JSONObject goPalceArray = new JSONObject();
			for (int i = 0; i < count; i++) {
				// Each init replaces the static fields of NvGoPlaceData, so the copy below must
				// finish before the next pass.
				NvGoPlaceData.init(tableName, seqNos[i]);
				JSONArray jsa = new JSONArray();
				JSONObject jsobj = new JSONObject();
				jsobj.put("id", NvGoPlaceData.nvSeqNoTmp);
				jsobj.put("nvBasicSeqNo", NvGoPlaceData.nvBasicSeqNoTmp);
				jsobj.put("nvPlaceCd", NvGoPlaceData.nvPlaceCd);// 地點代碼
				jsobj.put("nvPlaceNm", NvGoPlaceData.nvPlaceNm);// 地點名稱
				jsobj.put("nvCityCd", NvGoPlaceData.nvCityCd);// 縣市代碼
				jsobj.put("nvCityNm", NvGoPlaceData.nvCityNm);// 縣市名稱
				jsobj.put("nvTownCd", NvGoPlaceData.nvTownCd);// 行政區代碼
				jsobj.put("nvTownNm", NvGoPlaceData.nvTownNm);// 行政區名稱
				jsobj.put("nvClType", NvGoPlaceData.nvClType);// 歸類
				jsobj.put("nvAcUnitCd", NvGoPlaceData.nvAcUnitCd);// 歸屬單位
				jsobj.put("nvAcUnitNm", NvGoPlaceData.nvAcUnitNm);// 單位名稱
				jsobj.put("nvAcBUnitCd", NvGoPlaceData.nvAcBUnitCd);// 管轄單位
				jsobj.put("nvAcBUnitNm", NvGoPlaceData.nvAcBUnitNm);// 管轄單位名稱
				jsobj.put("nvAcUnitTel", NvGoPlaceData.nvAcUnitTel);// 單位電話
				jsobj.put("nvAddDttm", NvGoPlaceData.nvAddDttm);// 新增日期
				jsobj.put("nvUpdDttm", NvGoPlaceData.nvUpdDttm);// 更新日期
				jsobj.put("nvDesc", NvGoPlaceData.nvDesc);
				goPalceArray.put(Integer.toString(i + 1), jsobj);
			}
			goPalceArray.put("count", count);
			goPalceArray.put("flag", "0");
			return goPalceArray.toString();
		}

		// With no rows the result is an empty string, as in getNameListJsn.
		return "";
	}
}
