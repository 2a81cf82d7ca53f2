/*
 * Lets the user pick up to six destination places for the application whose sequence number is
 * held in the application object, then saves them to the local database. On open, the saved places
 * are loaded into `nowSelectedPlaceNm`, and the list shows only those places, or every place not
 * flagged deleted when none are saved. Taps toggle entries in that list and are checked against
 * stop states and the trip dates, and a keyword search rebuilds the list without clearing the
 * selection. Confirming via the menu replaces all saved place rows in one transaction, and the
 * first selected place is also written to the application's basic record.
 */
package npa.nv.work;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import npa.nv.data.NvInmtPlaceData;
import npa.nv.util.NvDBUtil;
import npa.nv.util.UtilityLib;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

public class NV02B02M_02 extends AppCompatActivity {
	// DEBUG用
	private static final String TAG = "NV";
	private static final boolean D = false;

	ListView lv;

	Button btnSearch;
	EditText keyWord;
	CheckedTextView checkPlace;

	private MyApplication globalVariable;

	// ControlData
	ArrayList<String> nowSelectedPlaceNm;
	String[] savedPlaceNm;

	/**
	 * Reassigned to a fresh object for each inserted place row and again for the main-place
	 * update, so no column value carries over from one write to the next.
	 */
	private ContentValues content;

	/**
	 * 进入本画面时，以 globalVariable.paraNewNvSeqNo 取得已选择的前往地点
	 **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nv02b02m_02_activity);

		globalVariable = (MyApplication) getApplicationContext();

		// Must exist before `getPlaceListBySeq` runs, because that method adds each saved place
		// name into it.
		nowSelectedPlaceNm = new ArrayList<String>();
		// 从表NVDT_O_GOPLACE_UNSEND里获得已选择的前往地点
		setView(getPlaceListBySeq(globalVariable.paraNewNvSeqNo));
	}

	/**
	 * 画面,设置List选择模式的form
	 * @param list
	 *            Array[] <-- 从list查詢得到
	 */
	private void setView(String[] list) {
		// 禁止入山的提示message
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		lv = (ListView) findViewById(R.id.nvPlaceList);
		btnSearch = (Button) findViewById(R.id.btnSearchWithKey);
		keyWord = (EditText) findViewById(R.id.keyWord);

		// 按钮:模糊搜索
		btn_searchPlaceWithKey_lstr(btnSearch);

		// Each call to `setView` replaces the adapter and the click listener. The selection lives
		// in the `nowSelectedPlaceNm` field, not the view, so it survives a search that swaps the
		// list.
		lv.setAdapter(new ArrayAdapter<String>(this, R.layout.nv_select_place_listview, list));
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

				String selItem = lv.getItemAtPosition(index).toString();
				// A result of "0" lets the tap toggle freely. "2" rejects the item with an alert.
				// Any other value checks whether a stop period overlaps the trip dates.
				String stop = UtilityLib.checkIsStop(selItem);
				if (stop.equals("0")) {
					// List order follows tap order. That order matters in `doEachSave`, where
					// index 0 becomes the main place.
					if (nowSelectedPlaceNm.indexOf(selItem) == -1) {
						// 未选择
						nowSelectedPlaceNm.add(selItem);
					} else {
						// 已选择，又重新按一次，则表示，去除
						nowSelectedPlaceNm.remove(selItem);
					}
				} else {
					// An item that is already selected but is now in a stop state is dropped on
					// tap without any alert.
					if (nowSelectedPlaceNm.indexOf(selItem) == -1) {
						// The item is unchecked in the view and never added, so the view and
						// `nowSelectedPlaceNm` stay in step.
						if (stop.equals("2")) {

							UtilityLib.alertTool(builder, "禁止入山", selItem + ":\n禁止入山中", "確定", "");
							lv.setItemChecked(index, false);

						} else {
							// 限制入山期间，若入山日期在期间内，则提醒并取消选择
							String[] stopPeriod = UtilityLib.checkIsStopPeriod(selItem, getSEDate());

							// A non-null result is a start/end pair that is shown formatted in the
							// alert. A null result means no conflict, so the item is toggled like
							// a free one.
							if (stopPeriod != null) {
								UtilityLib.alertTool(builder, "禁止入山", selItem + ":\n" + UtilityLib.formatE2CDate(stopPeriod[0]) + "~" + UtilityLib.formatE2CDate(stopPeriod[1]) + " 禁止入山", "確定", "");
								lv.setItemChecked(index, false);
							} else {
								if (nowSelectedPlaceNm.indexOf(selItem) == -1) {
									// 未选择
									nowSelectedPlaceNm.add(selItem);
								} else {
									// 已选择，又重新按一次，则表示，去除
									nowSelectedPlaceNm.remove(selItem);
								}
							}
						}
					}else{
						// 前往地點目前是停止入山狀態
						nowSelectedPlaceNm.remove(selItem);
					}
				}
			}
		});

		// 画面：勾选已经选择的前往地点
		for (int i = 0; i < nowSelectedPlaceNm.size(); i++) {
			// Restores the check marks after the adapter is rebuilt, matching items by their full
			// "place(city-town)" display string.
			int position = ((ArrayAdapter<String>) lv.getAdapter()).getPosition(nowSelectedPlaceNm.get(i));
			lv.setItemChecked(position, true);
		}
	}

	/**
	 * 取得已设定的入山,出山日期
	 * 
	 * @return StartDate,EndDate
	 */
	private String[] getSEDate() {
		// On any exception, including a missing row for the sequence number, this pair of empty
		// strings is returned unchanged.
		String[] rtnStr = { "", "" };
		try {
			String sql = "select NV_SDATE,NV_EDATE from NVDT_O_APL_BASIC_UNSEND where NV_SEQ_NO = " + globalVariable.paraNewNvSeqNo;
			Cursor c = NvDBUtil.getCursor(sql);

			// Only the first row is read, since one basic record is expected per sequence number.
			c.moveToNext();

			rtnStr[0] = c.getString(0);
			rtnStr[1] = c.getString(1);

			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rtnStr;
	}

	/**
	 * 透过关键字过滤前往地点
	 * 
	 * @param keyWord
	 *            输入的关键字
	 * @return list集合
	 */
	private String[] getPlaceListByKey(String keyWord) {
		String[] list = null;
		try {
			String whr = "1=1 ";
			// Matches the keyword against place, city and town names joined together, so a hit
			// anywhere in the combined text qualifies.
			String whrOption = " and NV_PLACE_NM || NV_CITY_NM || NV_TOWN_NM  like ?";
			String sql = "select NV_PLACE_NM || '(' || NV_CITY_NM || '-' || NV_TOWN_NM || ')' from NVDT_INMT_PLACE where " + whr;

			// 有输入关键字时才加上过滤条件
			sql = (!(keyWord.equals(""))) ? sql + whrOption : sql;
			sql += " and NV_DELETE_FLAG <> '1'";
			sql += " order by NV_PLACE_NM";

			// The keyword is bound as a parameter wrapped in wildcards. For example, "abc" becomes
			// "%abc%". An empty keyword runs the unfiltered query instead.
			Cursor c = (!(keyWord.equals(""))) ? NvDBUtil.db.rawQuery(sql, new String[] { "%" + keyWord + "%" }) : NvDBUtil.getCursor(sql);
			list = new String[c.getCount()];

			// The cursor starts before the first row, and each pass moves one row forward until
			// the last row is read. With 3 rows, i runs 0, 1, 2 and stops once row 2 is last. With
			// 0 rows, the loop is skipped and the array stays empty.
			for (int i = 0; !c.isLast() && 0 != c.getCount(); i++) {
				c.moveToNext();
				list[i] = UtilityLib.getString(c.getString(0));
			}
			c.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 透过NV_BASIC_SEQ_NO取得已选择的前往地点
	 * @param nvSeqNo
	 * @return list集合
	 */
	private String[] getPlaceListBySeq(String nvSeqNo) {
		String[] list = null;

		try {

			// Reads the saved place rows: the code feeds the filter below, and the display name
			// seeds the selection.
			String sql = "select NV_PLACE_CD, NV_PLACE_NM || '(' || NV_CITY_NM || '-' || NV_TOWN_NM || ')' from NVDT_O_GOPLACE_UNSEND where NV_BASIC_SEQ_NO = " + nvSeqNo;
			Cursor c = NvDBUtil.getCursor(sql);

			String[] placeCdList = new String[c.getCount()];
			savedPlaceNm = new String[c.getCount()];
			
			int n = 0; 
			for ( ; !c.isLast() && 0 != c.getCount(); n++) {
				c.moveToNext();
				placeCdList[n] = UtilityLib.getString(c.getString(0));
				savedPlaceNm[n] = UtilityLib.getString(c.getString(1));
				
				// Pre-selects every saved place so that its item is checked when `setView` runs.
				nowSelectedPlaceNm.add(savedPlaceNm[n]);
			}
			c.close();
			
			// 过滤出已选择的前往地点
			String nn = "";
			// For saved codes A1 and B2, this builds "and NV_PLACE_CD in (A1,B2)", with the
			// trailing comma trimmed off.
			if(0 < n){
				String strIn = "";
				
				for(int i = 0; i < n; i++){
					strIn += placeCdList[i] + ",";
				}
				// substring(0, strIn.length() - 1) --> 去除最后的逗号','
				nn = "and NV_PLACE_CD in (" + strIn.substring(0, strIn.length() -1 ) + ")";
			}
			
			String whr = "1=1 ";
			String sql2 = "select NV_PLACE_NM || '(' || NV_CITY_NM || '-' || NV_TOWN_NM || ')' from NVDT_INMT_PLACE where " + whr + nn;
			
			sql2 += " and NV_DELETE_FLAG <> '1'";
			// Sorting by name applies only to the unfiltered full list.
			sql2 += nn.equals("") ? " order by NV_PLACE_NM" : "";
			
			Cursor cs = NvDBUtil.getCursor(sql2);
			list = new String[cs.getCount()];
			
			for (int i = 0; !cs.isLast() && 0 != cs.getCount(); i++) {
				cs.moveToNext();
				list[i] = UtilityLib.getString(cs.getString(0));
			}
			cs.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * 模糊搜索按钮
	 * 
	 * @param btn
	 */
	private void btn_searchPlaceWithKey_lstr(Button btn) {
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty keyword makes `getPlaceListByKey` return every place not flagged
				// deleted.
				String keyStr = UtilityLib.getString(keyWord.getText());
				String[] list = getPlaceListByKey(keyStr);

				setView(list);
			}
		});
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mtn_case_add_02_02, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// 确定选项后的告示版
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// 超过6笔前往地点时的提示
		final AlertDialog.Builder builderLimit = new AlertDialog.Builder(this);

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_ok:
			
			// Exactly six places are still accepted. Seven or more only shows the alert, and
			// nothing is saved.
			if(nowSelectedPlaceNm.size() > 6){
				builderLimit.setTitle("超過6筆");
				builderLimit.setMessage("前往地點不可超過6筆。");
				builderLimit.setPositiveButton("確定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create().show();
				
			} else {
			
				String msg = "";
				// A snapshot of the current selection, so that "再編輯" can redraw the list from it.
				final String[] tmpSelectAry = new String[nowSelectedPlaceNm.size()];
				for (int i = 0; i < nowSelectedPlaceNm.size(); i++) {
					msg += nowSelectedPlaceNm.get(i) + "\n";
	
					tmpSelectAry[i] = nowSelectedPlaceNm.get(i);
				}
	
				msg = "您所選擇的前往地點:\n" + msg;
				builder.setTitle("前往地點確認?");
				builder.setMessage(msg);
				builder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doSave();
					}
	
				});
	
				builder.setNegativeButton("再編輯", new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Re-editing redraws the list with only the selected places, leaving
						// `nowSelectedPlaceNm` unchanged.
						setView(tmpSelectAry);
					}
				});
	
				builder.create().show();
			
			}

			break;
		// Closes the screen without writing anything.
		case R.id.action_no:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// 存檔
	private void doSave() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 直接先删除来自NV_BASIC_SEQ_NO的前往地点

		NvDBUtil.db.beginTransaction();
		try {
			// Deletes every existing place row for this application first, so the loop below
			// rewrites the full set rather than merging into it.
			NvDBUtil.deleteTable("NVDT_O_GOPLACE_UNSEND", "NV_BASIC_SEQ_NO=?", new String[] { globalVariable.paraNewNvSeqNo });

			// 前往地点逐笔处理
			for (int i = 0; i < nowSelectedPlaceNm.size(); i++) {
				// The position is passed along so `doEachSave` knows which entry is the first,
				// main place.
				doEachSave(i, nowSelectedPlaceNm.get(i));
			}
			// Reached only if every `doEachSave` call returned without throwing.
			NvDBUtil.db.setTransactionSuccessful();
		} catch (RuntimeException e) {
			e.printStackTrace();
			UtilityLib.alertTool(builder, "存檔失敗", "前往地點儲存失敗，請重新操作。", "確定", "");
			return;
		} finally {
			NvDBUtil.db.endTransaction();
		}

		 // The screen closes only after every entry is saved; on a failure the earlier places
		 // are kept and the screen stays open.
		 finish();
	}

	private void doEachSave(int i, String placeNm) {
		try {

			// An empty name writes no row. If it is at index 0, no main place is written either.
			if (!placeNm.equals("")) {
				// "地点(县市-乡镇)" 拆成 地点、县市、乡镇
				placeNm = placeNm.replaceAll("\\(", "\\-");
				placeNm = placeNm.replaceAll("\\)", "\\-");

				// For example, "P(C-T)" becomes "P-C-T-", which splits into [P, C, T], because
				// `split` drops the trailing empty piece.
				String[] temp = placeNm.split("-");

				// The column values below are read from `NvInmtPlaceData`'s static fields after
				// this call.
				NvInmtPlaceData.init("NVDT_INMT_PLACE", temp[0], temp[1], temp[2]);

				// NVDT_O_GOPLACE_UNSEND 的欄位资料
				content = new ContentValues();

				content.put("NV_BASIC_SEQ_NO", globalVariable.paraNewNvSeqNo);

				content.put("NV_PLACE_CD", NvInmtPlaceData.nvPlaceCd);
				content.put("NV_PLACE_NM", NvInmtPlaceData.nvPlaceNm);
				content.put("NV_CITY_CD", NvInmtPlaceData.nvCityCd);
				content.put("NV_CITY_NM", NvInmtPlaceData.nvCityNm);
				content.put("NV_TOWN_CD", NvInmtPlaceData.nvTownCd);
				content.put("NV_TOWN_NM", NvInmtPlaceData.nvTownNm);

				content.put("NV_CL_TYPE", NvInmtPlaceData.nvClType);
				content.put("NV_AC_UNIT_CD", NvInmtPlaceData.nvAcUnitCd);
				content.put("NV_AC_UNIT_NM", NvInmtPlaceData.nvAcUnitNm);
				content.put("NV_AC_B_UNIT_CD", NvInmtPlaceData.nvAcBUnitCd);
				content.put("NV_AC_B_UNIT_NM", NvInmtPlaceData.nvAcBUnitNm);
				content.put("NV_AC_UNIT_TEL", NvInmtPlaceData.nvAcUnitTel);
				NvDBUtil.db.insert("NVDT_O_GOPLACE_UNSEND", null, content);

				// 第一笔资料：把 NV_M_PLACE_NM NV_M_PLACE_CD往前写入
				// 表 NVDT_O_APL_BASIC_UNSEND
				if (i == 0) {
					// Only the first selected place is written to the basic record as the main
					// place, using the same "place(city-town)" name format as the list.
					String[] whrArg = { globalVariable.paraNewNvSeqNo };

					String m_PLACE_NM = NvInmtPlaceData.nvPlaceNm + "(" + NvInmtPlaceData.nvCityNm + "-" + NvInmtPlaceData.nvTownNm + ")";
					content = new ContentValues();
					content.put("NV_M_PLACE_CD", NvInmtPlaceData.nvPlaceCd);
					content.put("NV_M_PLACE_NM", m_PLACE_NM); // 前往地点
					content.put("NV_M_CITY_CD", NvInmtPlaceData.nvCityCd); // 县市别code
					content.put("NV_M_CITY_NM", NvInmtPlaceData.nvCityNm);
					content.put("NV_M_TOWN_CD", NvInmtPlaceData.nvTownCd);
					content.put("NV_M_TOWN_NM", NvInmtPlaceData.nvTownNm);
					content.put("NV_M_CL_TYPE", NvInmtPlaceData.nvClType);

					content.put("NV_AC_UNIT_CD", NvInmtPlaceData.nvAcUnitCd);
					content.put("NV_AC_UNIT_NM", NvInmtPlaceData.nvAcUnitNm);

					content.put("NV_AC_UNIT_CD", NvInmtPlaceData.nvAcUnitCd);
					content.put("NV_AC_UNIT_NM", NvInmtPlaceData.nvAcUnitNm);
					content.put("NV_AC_UNIT_TEL", NvInmtPlaceData.nvAcUnitTel);
					content.put("NV_AC_B_UNIT_CD", NvInmtPlaceData.nvAcBUnitCd);
					content.put("NV_AC_B_UNIT_NM", NvInmtPlaceData.nvAcBUnitNm);

					NvDBUtil.updateTable("NVDT_O_APL_BASIC_UNSEND", content, "NV_SEQ_NO=?", whrArg);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Rethrows unchecked so that the catch in `doSave` shows the failure alert and skips
			// `finish()`.
			throw new RuntimeException(e);
		}
	}

}
