package npa.nv.work;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;

import npa.nv.util.NvDBUtil;
import npa.nv.util.NvFileUtil;
import npa.nv.util.UtilityLib;

import org.json.JSONObject;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

/**
 * 此介面主要是查詢 已送出之入山許可證申請案件 (查詢): 以申請人身分證號及姓名向伺服器下載案件清單
 * (kind=NV03A01Q_qryApl, 回傳 R-NvdtOAplList), 存入 NVDT_O_APL_BASIC_LIST. 點選案件後由 NV03B01Q_01
 * 下載案件內容.
 */
public class NV03A01Q_01 extends AppCompatActivity {

	private MyApplication globalVariable;
	private ProgressDialog prgDialog = null;
	EditText nvAplIdn;
	EditText nvAplName;
	/**
	 * Stays null while the table has no rows, and in that case the list shows a single placeholder
	 * entry.
	 */
	String[] nvAplListSeqNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nv03a01q_01_fragment);
		globalVariable = (MyApplication)getApplicationContext();
		nvAplIdn = (EditText)findViewById(R.id.nvAplIdn);
		nvAplName = (EditText)findViewById(R.id.nvAplName);
		btn_doQryApl_lstr((Button)findViewById(R.id.btnQryApl));
	}

	private void btn_doQryApl_lstr(final Button btn) {
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (doValidate()) {
					final String idn = UtilityLib.getString(nvAplIdn.getText()).toUpperCase();
					final String name = UtilityLib.getString(nvAplName.getText());
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected void onPreExecute() {
							btn.setEnabled(false);
							prgDialog = ProgressDialog.show(NV03A01Q_01.this, "", "資料查詢中...", true);
						}

						@Override
						protected Void doInBackground(Void... params) {
							doQryApl(idn, name);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							setView();
							btn.setEnabled(true);
							prgDialog.dismiss();
						}
					}.execute();
				}
			}
		});
	}

	private boolean doValidate() {
		String errmsg = "";
		if (UtilityLib.getString(nvAplIdn.getText()).equals("")) {
			errmsg += "請輸入身分證/護照(居留證)";
		}
		if (UtilityLib.getString(nvAplName.getText()).equals("")) {
			errmsg += (errmsg.equals("") ? "" : "\n") + "請輸入姓名";
		}
		if (!errmsg.equals("")) {
			UtilityLib.alertTool(new AlertDialog.Builder(this), "請輸入正確內容", errmsg, "確定", "");
		}
		return errmsg.equals("");
	}

	/**
	 * Downloads the applicant's cases. The list table is replaced only when a reply arrived, so a
	 * failed request keeps the last list.
	 */
	private void doQryApl(String idn, String name) {
		String[][] para = {{"nvAplIdn", idn}, {"nvAplNm", name}};
		if (NvFileUtil.nvDownloadJson("qryAplFile", para, "NV03A01Q_qryApl")) {
			String json = NvFileUtil.readFilesFromFolder("NvUnzipFiles", "R-NvdtOAplList");
			NvFileUtil.deleteFilesFromFolder("NvUnzipFiles", "NvdtOAplList");
			if (!json.equals("")) insertData(json);
		}
	}

	private void insertData(String json) {
		try {
			NvDBUtil.db.beginTransaction();
			NvDBUtil.deleteTable("NVDT_O_APL_BASIC_LIST", "", null);
			JSONObject jsonObj = new JSONObject(json);
			Iterator<String> keys = jsonObj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.equals("count") || key.equals("flag")) continue;
				JSONObject jSon = new JSONObject(jsonObj.getString(key));
				ContentValues cv = new ContentValues();
				cv.put("NV_SEQ_NO", jSon.getString("id"));
				cv.put("NV_CASE_NO", jSon.getString("nvCaseNo"));
				cv.put("NV_APL_NAME", jSon.getString("nvAplName"));
				cv.put("NV_M_PLACE_NM", jSon.getString("nvMPlaceNm"));
				cv.put("NV_SDATE", jSon.getString("nvSdate"));
				cv.put("NV_EDATE", jSon.getString("nvEdate"));
				cv.put("NV_APL_STAT_CD", jSon.getString("nvAplStatCd"));
				cv.put("NV_APL_STAT_NM", jSon.getString("nvAplStatNm"));
				NvDBUtil.db.insert("NVDT_O_APL_BASIC_LIST", null, cv);
			}
			NvDBUtil.db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NvDBUtil.db.endTransaction();
		}
	}

	private void setView(){
		ListView listView = (ListView)findViewById(R.id.nvAplList);
		listView.setAdapter(new NVQryresultListView(this, getAplListData()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
			{
				if (nvAplListSeqNo != null && nvAplListSeqNo.length > 0){
					// NV03B01Q_01 downloads the case by the global paraNewNvSeqNo.
					globalVariable.paraNewNvSeqNo = nvAplListSeqNo[i];
					startActivity(new Intent(view.getContext(), NV03B01Q_01.class));
				}
			}
		});
	}

	/**
	 * One entry per submitted case: "\n網路申辦序號:<no> <status>\n[start~end]\n前往 <place> 等地\n".
	 * An empty table gives one placeholder entry.
	 */
	private String[] getAplListData(){
		String[] aplListResult = new String[]{"\n無已送出案件\n"};
		nvAplListSeqNo = null;
		try {
			Cursor cursor = NvDBUtil.getCursor("select * from NVDT_O_APL_BASIC_LIST order by NV_SEQ_NO desc");
			if (cursor.getCount() > 0) {
				aplListResult = new String[cursor.getCount()];
				nvAplListSeqNo = new String[cursor.getCount()];
				for (int i = 0; cursor.moveToNext(); i++) {
					nvAplListSeqNo[i] = UtilityLib.getString(cursor.getString(cursor.getColumnIndex("NV_SEQ_NO")));
					aplListResult[i] = "\n網路申辦序號:" + nvAplListSeqNo[i]
							+ " " + UtilityLib.getString(cursor.getString(cursor.getColumnIndex("NV_APL_STAT_NM")))
							+ "\n[" + UtilityLib.formatE2CDate(UtilityLib.getString(cursor.getString(cursor.getColumnIndex("NV_SDATE"))))
							+ "~" + UtilityLib.formatE2CDate(UtilityLib.getString(cursor.getString(cursor.getColumnIndex("NV_EDATE"))))
							+ "]\n前往" + UtilityLib.getString(cursor.getString(cursor.getColumnIndex("NV_M_PLACE_NM"))) + " 等地\n";
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aplListResult;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mtn_case_qry, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_home) {
			globalVariable.paraNewNvSeqNo = "0";
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 取消案件後回到此頁時重新讀取狀態
		setView();
	}
}
