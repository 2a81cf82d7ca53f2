/*
 * Shows one entry of a pending participant list for editing, lets the user delete it or save
 * changes, and keeps the adult and infant totals on the parent application row in step. onCreate
 * wires the widgets and fills them from NVDT_O_NAMELIST_UNSEND. The row is picked by
 * globalVariable.nV02B03M_SelectedNameListSeq, and the parent NVDT_O_APL_BASIC_UNSEND row by
 * globalVariable.paraNewNvSeqNo. Saving runs doValidate first, then doSave. doSave writes the
 * shared content buffer to the list row, after which updateBasic recounts rows and writes the
 * totals back to the parent.
 */
package npa.nv.work;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravaza.util.TripleDesEncryptDecrypt;

import npa.nv.util.NvDBUtil;
import npa.nv.util.UtilityLib;
import npa.nv.util.ValidUtil;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

public class NV02B03M_03 extends AppCompatActivity
{
	EditText nvName;//姓名
	RadioButton rdoMale;//性別男
	RadioButton rdoFemale;//性別女
	EditText nvBirthday;//生日
	EditText nvIdn;//身分證字號
	EditText nvTel;//電話號碼
	EditText nvEmail;//E-mail
	EditText nvAddress;//住址
	EditText nvContName;//聯絡人
	EditText nvContTel;//聯絡人電話
	EditText nvMemo;//備註
	Spinner nvBefRoc;//民國或西元
	Spinner nvIsNative;//1:國人 2:外國人 
	/**
	 * Application object carrying the two sequence numbers that select the list row and its parent
	 * application row.
	 */
	private MyApplication globalVariable;
	private SQLiteDatabase db;
	/**
	 * Shared write buffer: doSave fills it, updateNameList writes it, and updateBasic replaces it
	 * with the totals, so updateNameList must run before updateBasic.
	 */
	private ContentValues content;
	private static final String TAG = "NV"; //for debug
	private static final boolean D = false; //for debug
	private View view;
	Button btnDNameList;
	/**
	 * Totals first loaded by setBasciAdultCount and later recomputed from the list rows by
	 * updateBasic.
	 */
	private int adult = 0;
	private int infant = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nv02b03m_03_fragment);
		findViewById(R.layout.nv02b03m_03_fragment);
		globalVariable = (MyApplication) getApplicationContext();
		// All queries in this class go through NvDBUtil's static helpers rather than this handle.
		db = NvDBUtil.db;
		setView();	
	}
	private void setView() {
		nvName = (EditText) findViewById(R.id.nvName);
		rdoMale = (RadioButton) findViewById(R.id.rdoMale);
		rdoFemale = (RadioButton) findViewById(R.id.rdoFemale);
		nvBirthday = (EditText) findViewById(R.id.nvBirthday);
		btnDNameList = (Button) findViewById(R.id.btnDeleteNameList);	
		nvIdn = (EditText) findViewById(R.id.nvIdn);
		nvTel = (EditText) findViewById(R.id.nvTel);
		nvEmail = (EditText) findViewById(R.id.nvEmail);
		nvAddress = (EditText) findViewById(R.id.nvAddress);
		nvContName = (EditText) findViewById(R.id.nvContName);
		nvContTel = (EditText) findViewById(R.id.nvContTel);
		nvMemo = (EditText) findViewById(R.id.nvMemo);
		nvBefRoc = (Spinner) findViewById(R.id.nvBefRoc);
		nvIsNative = (Spinner) findViewById(R.id.nvIsNative);
		// Spinner positions carry meaning elsewhere: for nvBefRoc, 0 is the ROC calendar and 1 is
		// western; for nvIsNative, 0 is citizen and 1 is foreigner.
		nvBefRoc.setAdapter(getSpinner(getBefRoc()));
		nvIsNative.setAdapter(getSpinner(getIsNative()));	
		nvBefRoc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
					// Switches the birthday hint between a 7-digit ROC example and an 8-digit
					// western one so the hint matches the selected calendar.
					if(position==0)
						nvBirthday.setHint("例:0720430");
					else
						nvBirthday.setHint("例:19830430");
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
		setViewValue(globalVariable.nV02B03M_SelectedNameListSeq);
		btn_DNameList_lstr(btnDNameList);//刪除名冊
		setBasciAdultCount();//抓取名冊人數
	}
	/**
	 * Wraps the array in an adapter whose closed view is drawn steelblue at size 20, and whose
	 * dropdown rows are steelblue at the default size.
	 */
	private ArrayAdapter<String> getSpinner(String[] data) {
		return new ArrayAdapter<String>(
				NV02B03M_03.this,
		    	R.layout.support_simple_spinner_dropdown_item,
		    	data)
		{
			public View getView(int position, View convertView, ViewGroup parent) { 
				View v = super.getView(position, convertView, parent); 
				((TextView) v).setTextColor(getResources().getColorStateList(R.color.steelblue)); 
				((TextView) v).setTextSize(20);
				return v; 
			}
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) { 
				View v =super.getDropDownView(position, convertView,parent); 
				((TextView) v).setTextColor(getResources().getColorStateList(R.color.steelblue)); 
				return v; 
			}
		};
	}
	/**
	 * Reads the stored totals of the parent row; if the row is missing or unparsable, the
	 * exception is printed and the counts keep their previous values.
	 */
	private void setBasciAdultCount() {	
		Cursor sqlCursor;
		String strSQL;
		try{
			// ifnull turns NULL columns into 0 so parseInt always receives a number string.
			strSQL = "select ifnull(NV_ADULT_NUM,0), ifnull(NV_INFANT_NUM,0) from NVDT_O_APL_BASIC_UNSEND " +
				"where NV_SEQ_NO = "+globalVariable.paraNewNvSeqNo;
			sqlCursor = NvDBUtil.getCursor(strSQL);
			sqlCursor.moveToNext();
			adult = Integer.parseInt(sqlCursor.getString(0));
			infant = Integer.parseInt(sqlCursor.getString(1));
			sqlCursor.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Reads by column position because of select *: 2 name, 3 gender, 4 calendar flag, 5 birthday,
	 * 6 native flag, 7 ID, 8 phone, 9 email, 10 address, 11 contact, 12 contact phone, 13 memo; a
	 * change in table column order shifts every field.
	 */
	private void setViewValue(String nvSeqNo) {
		Cursor sqlCursor;
		String strSQL;
		try{
			strSQL = "select * from NVDT_O_NAMELIST_UNSEND where NV_SEQ_NO="+nvSeqNo;
			sqlCursor = NvDBUtil.getCursor(strSQL);
			// With no matching row, every widget keeps its layout default.
			if(sqlCursor.getCount()>0){
				sqlCursor.moveToNext();
			   	nvName.setText(UtilityLib.getString(sqlCursor.getString(2)));
				nvIdn.setText(UtilityLib.getString(sqlCursor.getString(7)));
				nvTel.setText(UtilityLib.getString(sqlCursor.getString(8)));
				nvAddress.setText(UtilityLib.getString(sqlCursor.getString(10)));
				nvContName.setText(UtilityLib.getString(sqlCursor.getString(11)));
				nvContTel.setText(UtilityLib.getString(sqlCursor.getString(12)));
				nvMemo.setText(UtilityLib.getString(sqlCursor.getString(13)));
				nvEmail.setText(UtilityLib.getString(sqlCursor.getString(9)));

				// Only "1" selects male; any other stored value, including empty, selects female.
				if(UtilityLib.getString(sqlCursor.getString(3)).equals("1")){ //set gender
					rdoMale.setChecked(true);
					rdoFemale.setChecked(false);
				}else{
					rdoMale.setChecked(false);
					rdoFemale.setChecked(true);
				}
				
				// Flag "1" means the birthday was entered in ROC form; it is stored in western
				// form and converted back with getDateE2C for display, mirroring doSave.
				if(UtilityLib.getString(sqlCursor.getString(4)).equals("1")){ //民國日期 set birthday Spinner
					nvBefRoc.setSelection(0);
					nvBirthday.setText(UtilityLib.getDateE2C(UtilityLib.getString(sqlCursor.getString(5))));
				}else{
					nvBefRoc.setSelection(1);
					nvBirthday.setText(UtilityLib.getString(sqlCursor.getString(5)));
				}
				
				// Only "1" maps to the citizen position; anything else shows foreigner.
				if(UtilityLib.getString(sqlCursor.getString(6)).equals("1")){ //is native Spinner
					nvIsNative.setSelection(0);
				}else{
					nvIsNative.setSelection(1);
				}	
			}
			sqlCursor.close();	
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void btn_DNameList_lstr(Button button){
		// One builder serves every click; each click resets its title, message and buttons before
		// showing a new dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(NV02B03M_03.this);
		button.setOnClickListener(new Button.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				builder.setTitle("刪除入山名冊");
				builder.setMessage("是否刪除該名入山人員?");						
				builder.setPositiveButton("同意",new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The totals are recounted from the remaining rows after the delete, then
						// the screen closes.
						deleteNameList("NV_SEQ_NO=?",new String[]{globalVariable.nV02B03M_SelectedNameListSeq});
						updateBasic();
						finish();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});

				builder.create().show();
			}
		});
	}

	private String[] getBefRoc() {
		return new String[]{"民國","西元"};
	}

	private String[] getIsNative() {
		return new String[]{"國人","外國人"};
	}
	//===================Validation Check====================================
		private boolean doValidate(){
			boolean check = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
				String errPoint = "";
				boolean Ooxx = true;
				if(UtilityLib.getString(nvName.getText()).equals("")){
					Ooxx = false;
					errPoint += "請輸入姓名";
				}
				// Rejects a name equal to the emergency contact stored on the parent application
				// row.
				if(!comparNameNCont(UtilityLib.getString(nvName.getText()))){
					if(!Ooxx)
						errPoint += "\n";
					Ooxx = false;
					errPoint += "名冊不可與申請人之緊急連絡人相同";
				}
				if(UtilityLib.getString(nvBirthday.getText()).equals("")){
					if(!Ooxx)
						errPoint += "\n";
					Ooxx = false;
					errPoint += "請輸入生日";
				}else{
					if(nvBefRoc.getSelectedItemPosition()==0){ //民國日期
						// ROC input is converted to western form first, so both branches validate
						// the same date format.
						if(!(ValidUtil.isValidEDate(UtilityLib.getDateC2E(UtilityLib.getString(nvBirthday.getText()))))){
							if(!Ooxx)
								errPoint += "\n";
							Ooxx = false;
							errPoint += "生日格式錯誤(YYYMMDD)";
						}
					}else{ //西元日期
						if(!(ValidUtil.isValidEDate(UtilityLib.getString(nvBirthday.getText())))){
							if(!Ooxx)
								errPoint += "\n";
							Ooxx = false;
							errPoint += "生日格式錯誤(YYYYMMDD)";
						}

					}				
				}
				if(UtilityLib.getString(nvIdn.getText()).equals("")){
					if(!Ooxx)
						errPoint += "\n";
					Ooxx = false;
					errPoint += "請輸入身分證/護照(居留證)";
				}else if(nvIsNative.getSelectedItemPosition()==0){ //國人才檢查身分證,並對性別做檢查
					boolean idnValid = ValidUtil.CheckIdn(nvIdn.getText().toString());
					if(!idnValid){
						if(!Ooxx)
							errPoint += "\n";
						Ooxx = false;
						errPoint += "身分證"+" 格式錯誤";
					}else{
						// The second ID character is compared with the gender choice: "1"
						// conflicts with female and "2" with male; other characters pass.
						String Sex = nvIdn.getText().toString().substring(1, 2);
						if((rdoFemale.isChecked()&&Sex.equals("1"))){ //第二碼1為男性,卻選女
							if(!Ooxx)
								errPoint += "\n";
							Ooxx = false;
							errPoint += "性別錯誤";
						}
						if((rdoMale.isChecked() && Sex.equals("2"))){  //第二碼2為女性,卻選男
							if(!Ooxx)
								errPoint += "\n";
							Ooxx = false;
							errPoint += "性別錯誤";
						}
					}
				}

				if(UtilityLib.getString(nvTel.getText()).equals("")){
					if(!Ooxx)
						errPoint += "\n";
					Ooxx = false;
					errPoint += "請輸入電話";
				}

				if(UtilityLib.getString(nvAddress.getText()).equals("")){
					if(!Ooxx)
						errPoint += "\n";
					Ooxx = false;
					errPoint += "請輸入住址";
				}

				if(Ooxx)
					check = true;
				else{ //not save  
					UtilityLib.alertTool(builder, "請輸入正確內容", errPoint, "確定", "");
				}	
			return check;
		}
		/**
		 * Returns false only when the decrypted, trimmed contact name equals the trimmed name, so
		 * "Amy " and "Amy" count as equal. If the lookup or decryption throws, contName stays
		 * empty, and only a name that trims to empty is then rejected.
		 */
		private boolean comparNameNCont(String name) {
		String contName = "";
		String myName = name.trim();
		String strSQL;
		Cursor sqlCursor;
		boolean result = true;
		try{
			strSQL = "select NV_CONT_NAME from NVDT_O_APL_BASIC_UNSEND " +
					"where NV_SEQ_NO = "+globalVariable.paraNewNvSeqNo;
			sqlCursor = NvDBUtil.getCursor(strSQL);
			sqlCursor.moveToNext();
			String encContName = sqlCursor.getString(0);
			sqlCursor.close();
			contName = TripleDesEncryptDecrypt.cryptoDecrypt(encContName).trim();
		}catch(Exception e){
			e.printStackTrace();
		}
		if(contName.equals(myName))
			result = false;
		return result;
	}
		
		/**
		 * Builds the row from the form: gender "2" for female, otherwise "1"; calendar flag "1"
		 * with the date converted to western for ROC, otherwise "2" with the date as typed; native
		 * "2" for the foreigner position, otherwise "1". The adult flag comes from checkAdult on
		 * the western date, and the ID is uppercased.
		 */
		private void doSave() {
			AlertDialog.Builder builder = new AlertDialog.Builder(NV02B03M_03.this);
			String NvSeqNo = globalVariable.paraNewNvSeqNo;
			String eDate = UtilityLib.getCurrEDate();
			String time = UtilityLib.getCurrTime6();
			String gender = "1"; 
			String befRoc = "2"; 
			String Birth = UtilityLib.getString(nvBirthday.getText());
			if(rdoFemale.isChecked())
				gender = "2"; 
			if(nvBefRoc.getSelectedItemPosition()==0){ //民國日期
				Birth = UtilityLib.getDateC2E(Birth);
				befRoc = "1";
			}
			String isNative = "1";	
			if(nvIsNative.getSelectedItemPosition()==1) //非國人
				isNative = "2";
			String isAdult = UtilityLib.checkAdult(Birth);
			String[] whereArgs = { globalVariable.nV02B03M_SelectedNameListSeq };
				content = new ContentValues();
				content.put("NV_NAME", UtilityLib.getString(nvName.getText()));
				content.put("NV_GENDER", gender);
				content.put("NV_BEF_ROC", befRoc);
				content.put("NV_BIRTHDAY", Birth);
				content.put("NV_IS_NATIVE", isNative);
				content.put("NV_IDN", UtilityLib.getString(nvIdn.getText()).toUpperCase());
				content.put("NV_TEL", UtilityLib.getString(nvTel.getText()));
				content.put("NV_EMAIL", UtilityLib.getString(nvEmail.getText()));
				content.put("NV_ADDRESS", UtilityLib.getString(nvAddress.getText()));
				content.put("NV_CONT_NAME", UtilityLib.getString(nvContName.getText()));
				content.put("NV_CONT_TEL", UtilityLib.getString(nvContTel.getText()));
				content.put("NV_MEMO", UtilityLib.getString(nvMemo.getText()));
				content.put("NV_NL_INPUT_TP", "1"); //輸入方式
				content.put("NV_IS_ADULT",isAdult); //是否成人	
				// The update timestamp is the current date string followed directly by the
				// six-character time string.
				content.put("NV_UPD_DTTM", eDate+time);
					// Nothing is written when the parent sequence number is "0"; the caller still
					// closes the screen.
					if(!globalVariable.paraNewNvSeqNo.equals("0")){//updateData
						// The list row is updated first, so that updateBasic's recount sees the
						// new NV_IS_ADULT value and the buffer is used before updateBasic replaces
						// it.
						updateNameList("NV_SEQ_NO=?", whereArgs);
						updateBasic();
					}
		}
		/**
		 * Thin wrapper; its return value is ignored by the caller.
		 */
		private long deleteNameList(String whereClause, String[] whereArgs) {
			return NvDBUtil.deleteTable("NVDT_O_NAMELIST_UNSEND",whereClause,whereArgs);
		}
		
		private long updateNameList(String whereClause, String[] whereArgs) {
			
			return NvDBUtil.updateTable("NVDT_O_NAMELIST_UNSEND", content, whereClause,whereArgs);
		}
		
		/**
		 * Counts the list rows of this application whose NV_IS_ADULT is '1' and, separately, '0';
		 * rows with any other value fall into neither. Both counts are written as strings to the
		 * parent row, so 3 adult rows and 1 infant row store "3" and "1".
		 */
		private void updateBasic(){
			String foreignKey = globalVariable.paraNewNvSeqNo;
			String whereArgs[] = {globalVariable.paraNewNvSeqNo};
			Cursor count;
			
			count = NvDBUtil.getCursor("select COUNT(*) FROM NVDT_O_NAMELIST_UNSEND where NV_BASIC_SEQ_NO = "+
					foreignKey+" and NV_IS_ADULT = '1'");
			count.moveToNext();
			adult = count.getInt(0);
			count.close();
			count = NvDBUtil.getCursor("select COUNT(*) FROM NVDT_O_NAMELIST_UNSEND where NV_BASIC_SEQ_NO = "+
					foreignKey+" and NV_IS_ADULT = '0'");
			count.moveToNext();
			infant = count.getInt(0);
			count.close();
			
			content = new ContentValues();
			content.put("NV_ADULT_NUM",Integer.toString(adult));
			content.put("NV_INFANT_NUM", Integer.toString(infant));
			NvDBUtil.updateTable("NVDT_O_APL_BASIC_UNSEND", content, "NV_SEQ_NO=?", whereArgs);
		}
		
		/**
		 * Walks every row of this application, joins its columns with "||" into msg, and discards
		 * the result.
		 */
		private void dbtest(){
			Cursor c = NvDBUtil.getCursor("select * from NVDT_O_NAMELIST_UNSEND where NV_BASIC_SEQ_NO='"+globalVariable.paraNewNvSeqNo+"'");
			if(c.getCount()>0){
				while(!c.isLast()){
					c.moveToNext();
					String msg = "";
					for(int i =0;i<c.getColumnCount();i++){
						msg += UtilityLib.getString(c.getString(i))+"||";
					}
				}
			}
			c.close();
		}
		
		private void setupActionBar() {
			getActionBar().setDisplayHomeAsUpEnabled(true);		
			getActionBar().show();			
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.mtn_case_add_03, menu);
			return true;
		}
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			// Totals are recounted for every menu item before the branch, including cancel; on a
			// successful save they are recounted again inside doSave.
			updateBasic();
			if (id == R.id.action_ok) {
				// On validation failure the screen stays open behind the error alert.
				if(doValidate()){
					doSave();
					finish();
				}
				
			}
			if(id == R.id.action_no){
				finish();
			}
			return super.onOptionsItemSelected(item);
		}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			return super.onKeyDown(keyCode, event);
		}

		/**
		 * Back is intercepted with a dialog pointing to the up button; super is not called, so the
		 * activity stays open.
		 */
		@Override
		public void onBackPressed() {			
			final AlertDialog.Builder alert = new AlertDialog.Builder(NV02B03M_03.this);
			alert.setTitle ("離開");			
			alert.setMessage("請使用上方回上一頁按鈕。");
			alert.setPositiveButton ("確定", new AlertDialog.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});			
			alert.create().show();
		}
	
}
