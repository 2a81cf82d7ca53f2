/*
 * A place picker screen that lists rows of NVDT_INMT_PLACE as "name(city-town)" labels, filters
 * them by a keyword, and tracks which labels the user has ticked. The ticked labels live in
 * nowSelectedPlaceNm, which the list click handler, setView, the menu dialogs and doSave all
 * share. On confirm, doSave writes the first ticked label and its code, found by getPlaceCd, into
 * the application object. onCreate reads that same field back, so a saved place is preselected
 * when the screen reopens. onResume reloads the full list.
 */
package npa.nv.work;

import android.app.ActionBar;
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

import npa.nv.util.NvDBUtil;
import npa.nv.util.UtilityLib;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

public class NV05A01Q_02 extends AppCompatActivity {
	private ContentValues content;

	private MyApplication globalVariable;

	private static final String TAG = "NV";
	private static final boolean D = false;

	ListView lv;

	Button btnSearch;

	EditText keyWord;

	String[] savedPlaceNm;

	/**
	 * Ticked labels in click order; an item is added on its first click and removed on its next
	 * click, and it survives list reloads.
	 */
	ArrayList<String> nowSelectedPlaceNm;

	CheckedTextView checkPlace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nv02b02m_02_activity);

		globalVariable = (MyApplication) getApplicationContext();
		// Step2.建立ArrayList(動態陣列)
		nowSelectedPlaceNm = new ArrayList<String>();

		// A non-empty saved label becomes the only list item and is pre-ticked; otherwise every
		// place is listed.
		setView(getPlaceList(globalVariable.nV05A01Q_SelectedPlaceNmString));
	}

	/**
	 * Called again after each search, on resume and on "再編輯", so it rebuilds the adapter and click
	 * listener each time and then re-ticks any earlier selections present in the new list.
	 */
	private void setView(String[] placeNameList) {
		// Step1.準備好一個Dialog介面
		@SuppressWarnings("unused")
		AlertDialog.Builder choosePlace = new AlertDialog.Builder(this);
		// Step3.設置listview及其相關屬性
		lv = (ListView) findViewById(R.id.nvPlaceList);

		btnSearch = (Button) this.findViewById(R.id.btnSearchWithKey);
		keyWord = (EditText) this.findViewById(R.id.keyWord);
		btn_searchPlaceWithKey_lstr(btnSearch);

		ArrayAdapter<String> ad = new ArrayAdapter<String>(this, R.layout.nv_select_place_listview, placeNameList);
		lv.setAdapter(ad);
		// Multiple choice lets several rows look ticked, even though the OK action later rejects
		// more than one.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Step4.設定ListView的點選事件監聽器
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 取得項目對應的文字
				String nowSelectedString = lv.getItemAtPosition(position).toString();
				UtilityLib.checkIsStop(nowSelectedString);
				if (nowSelectedPlaceNm.indexOf(nowSelectedString) == -1) {
					nowSelectedPlaceNm.add(nowSelectedString);
				} else {
					nowSelectedPlaceNm.remove(nowSelectedString);
				}
			}
		});
		// 設定Listview選取狀態
		for (int i = 0; i < nowSelectedPlaceNm.size(); i++) {
			// Looks up each remembered label in the new adapter so its row shows as ticked after
			// the list changes.
			int pos = ((ArrayAdapter<String>) lv.getAdapter()).getPosition(nowSelectedPlaceNm.get(i));
			lv.setItemChecked(pos, true);
		}
	}

	/**
	 * Returns labels for places not flagged deleted, sorted by name, narrowed by pKey when it is
	 * non-empty; it returns null if the query throws.
	 */
	private String[] getPlaceListByKey(String pKey) {
		String[] items = null;
		int i = 0;
		String strSelect = "";

		try {
			if (!pKey.equals("")) {
				// The key is bound wrapped in '%', so it matches anywhere in place, city or town.
				strSelect = "select NV_PLACE_NM || '(' || NV_CITY_NM || '-' || NV_TOWN_NM || ')' " + "from NVDT_INMT_PLACE " + "where 1=1 " + " and NV_PLACE_NM || NV_CITY_NM || NV_TOWN_NM  like ?";
			} else {
				strSelect = "select NV_PLACE_NM || '(' || NV_CITY_NM || '-' || NV_TOWN_NM || ')' " + "from NVDT_INMT_PLACE " + "where 1=1 ";
			}

			// Appended to either branch, so both the filtered and unfiltered queries drop rows
			// whose delete flag is '1'.
			strSelect += " and NV_DELETE_FLAG <> '1'";
			strSelect += " order by NV_PLACE_NM";

			Cursor cs = null;
			if (!pKey.equals("")) {
				// For example, the key "B" is bound as "%B%", which matches a row with place "A",
				// city "B" and town "C", whose label is "A(B-C)".
				cs = NvDBUtil.db.rawQuery(strSelect, new String[] { "%" + pKey + "%" });
			} else {
				cs = NvDBUtil.getCursor(strSelect);
			}

			// The cursor starts before the first row; each pass steps once and reads a row, and
			// the loop stops when the last row has been read. It stops at once when there are no
			// rows.
			items = new String[cs.getCount()];
			while (!cs.isLast() && 0 != cs.getCount()) {
				cs.moveToNext();
				items[i++] = UtilityLib.getString(cs.getString(0));
			}
			cs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Has a side effect: a non-empty saved label is also added to nowSelectedPlaceNm, so it starts
	 * ticked.
	 */
	private String[] getPlaceList(String pSavedPlaceNm) {
		String[] items = null;
		int i = 0;
		try {
			if (!pSavedPlaceNm.equals("")) {
				items = new String[1];
				savedPlaceNm = new String[1];
				savedPlaceNm[0] = pSavedPlaceNm;
				nowSelectedPlaceNm.add(pSavedPlaceNm);
				items[0] = pSavedPlaceNm;
			} else {
				String strSelect = "select NV_PLACE_NM || '(' || NV_CITY_NM || '-' || NV_TOWN_NM || ')' " + "from NVDT_INMT_PLACE " + "where 1=1 ";

				strSelect += " and NV_DELETE_FLAG <> '1'";
				strSelect += " order by NV_PLACE_NM";

				Cursor cs = null;
				cs = NvDBUtil.getCursor(strSelect);

				items = new String[cs.getCount()];
				while (!cs.isLast() && 0 != cs.getCount()) {
					cs.moveToNext();
					items[i++] = UtilityLib.getString(cs.getString(0));
				}
				cs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	private void btn_searchPlaceWithKey_lstr(Button btn) {
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btn) {
				// The keyword is used as typed; an empty box lists all places.
				String keys = UtilityLib.getString(keyWord.getText());
				String[] placeNameList = getPlaceListByKey(keys);// 執行查詢

				setView(placeNameList);
			}
		});
	}

	/**
	 * Maps a displayed label back to its code by rebuilding the same "name(city-town)" string in
	 * SQL. It yields the code from the first matching row, or "0" when nothing matches or the
	 * query throws.
	 */
	private String getPlaceCd(String pPlaceNmCity) {
		String stringReturn = "0";
		try {
			String strSelect = "select NV_PLACE_CD from NVDT_INMT_PLACE where 1=1 " + " and NV_PLACE_NM || '(' || NV_CITY_NM || '-' || NV_TOWN_NM || ')'  = ?";

			Cursor cs;
			cs = NvDBUtil.db.rawQuery(strSelect, new String[] { pPlaceNmCity });

			// On a fresh cursor isLast is false unless there are no rows, so in practice this
			// branch is taken only for an empty result.
			if (cs.isLast() || 0 == cs.getCount()) {
				stringReturn = "0";// 沒有查到時回傳0
			} else {
				cs.moveToNext();
				stringReturn = UtilityLib.getString(cs.getString(0));
			}
			cs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return stringReturn;
	}

	/**
	 * Set up the Action bar.
	 */
	private void setupActionBar() {
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mtn_case_add_02_02, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		final AlertDialog.Builder adLimit = new AlertDialog.Builder(this);

		int itemId = item.getItemId();
		if (itemId == R.id.action_ok) {
			// The destination is limited to one place, so two or more ticks only show a notice and
			// nothing is saved.
			if (nowSelectedPlaceNm.size() > 1) {
				// 選取超過只能選取前往地點
				adLimit.setTitle("超過1筆");
				adLimit.setMessage("前往地點不可超過1筆。");
				adLimit.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {

					}
				});
				adLimit.create().show();
			}
			// 這裡代表沒有錯誤,進入確認視窗
			else {
				// 先產生要顯示的內容
				String strInfo = "";
				// Zero ticks also reach this branch; the dialog then lists nothing, and confirming
				// saves nothing.
				final String[] tmpSelectAry = new String[nowSelectedPlaceNm.size()];
				for (int i = 0; i < nowSelectedPlaceNm.size(); i++) {
					strInfo = strInfo + nowSelectedPlaceNm.get(i) + "\n";
					tmpSelectAry[i] = nowSelectedPlaceNm.get(i);
				}
				String labelInfo = "您所選擇的前往地點:" + "\n" + strInfo;

				// 顯示確認視窗
				ad.setTitle("前往地點確認?");
				ad.setMessage(labelInfo);
				ad.setPositiveButton("確認", new DialogInterface.OnClickListener() { // 按下確認,進行存檔
					public void onClick(DialogInterface dialog, int i) {
						doSave();
					}
				});
				ad.setNegativeButton("再編輯", new DialogInterface.OnClickListener() { // 按下再編輯,返回
					public void onClick(DialogInterface dialog, int i) {
						// Reloads the list with only the ticked labels, so the user edits within
						// the current choice until the next search.
						setView(tmpSelectAry);
					}
				});

				ad.create().show();
			}
		}
		if (itemId == R.id.action_no) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("on resume....");
		// Replaces whatever list onCreate built with every place; selections stay ticked through
		// setView.
		setView(getPlaceListByKey(""));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void doSave() {
		@SuppressWarnings("unused")
		final AlertDialog.Builder ad = new AlertDialog.Builder(this);
		// 將使用者選擇的前往地點存入全域變數
		if (nowSelectedPlaceNm.size() > 0) {
			// Only the first ticked label is saved; the OK check allows at most one to get here.
			String savedString = nowSelectedPlaceNm.get(0);
			globalVariable.nV05A01Q_SelectedPlaceNmString = savedString;
			globalVariable.nV05A01Q_SelectedPlaceCdString = getPlaceCd(savedString);// 將使用者選擇的前往地點代碼存入全域變數
		}

		// Closes the screen even when nothing was ticked, which leaves the saved values as they
		// were.
		finish();
	}

}
