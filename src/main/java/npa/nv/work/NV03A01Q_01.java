package npa.nv.work;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import npa.nv.util.NvDBUtil;
import npa.nv.util.UtilityLib;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

/**
 * 此介面主要是顯示 已送出之入山許可證申請案件 (查詢). 點選案件後由 NV03B01Q_01 下載案件內容.
 */
public class NV03A01Q_01 extends AppCompatActivity {

	private MyApplication globalVariable;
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
	}

	private void setView(){
		ListView localListView = (ListView)findViewById(R.id.nvAplList);
		localListView.setAdapter(new NVQryresultListView(this, getAplListData()));
		localListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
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
	 * One entry per submitted case: "\n[start~end] status\n前往 <place> 等地\n". An empty table
	 * gives one placeholder entry.
	 */
	private String[] getAplListData(){
		String[] aplListResult = new String[]{"\n無已送出案件\n"};
		nvAplListSeqNo = null;
		try {
			Cursor cursor = NvDBUtil.getCursor("select * from NVDT_O_APL_BASIC_LIST");
			if (cursor.getCount() > 0) {
				aplListResult = new String[cursor.getCount()];
				nvAplListSeqNo = new String[cursor.getCount()];
				for (int i = 0; cursor.moveToNext(); i++) {
					nvAplListSeqNo[i] = UtilityLib.getString(cursor.getString(cursor.getColumnIndex("NV_SEQ_NO")));
					aplListResult[i] = "\n[" + UtilityLib.formatE2CDate(UtilityLib.getString(cursor.getString(cursor.getColumnIndex("NV_SDATE"))))
							+ "~" + UtilityLib.formatE2CDate(UtilityLib.getString(cursor.getString(cursor.getColumnIndex("NV_EDATE"))))
							+ "] " + UtilityLib.getString(cursor.getString(cursor.getColumnIndex("NV_APL_STAT_NM")))
							+ "\n前往" + UtilityLib.getString(cursor.getString(cursor.getColumnIndex("NV_M_PLACE_NM"))) + " 等地\n";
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
		getMenuInflater().inflate(R.menu.mtn_case_nadd, menu);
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
