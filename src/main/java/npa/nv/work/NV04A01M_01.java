/*
 * Runs the hub screen of a locally stored permit application, and submits it. The application
 * lives in the "_UNSEND" tables under the sequence number held in the shared application object,
 * where "0" means no saved case. Three buttons open the editors for basic data, places and the
 * name list. The send button runs checks in a fixed order: network, reference-data refresh, place
 * closures, place and person counts, start-date window, then capacity. It then asks for
 * confirmation, uploads the case as zipped JSON and, on success, deletes the local rows. The
 * checks read static fields of NvAplBasicData, so NvAplBasicData.init must run before them.
 */
package npa.nv.work;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.Iterator;

import npa.nv.data.NvAplBasicData;
import npa.nv.util.NvDBUtil;
import npa.nv.util.NvFileUtil;
import npa.nv.util.NvJsonUtil;
import npa.nv.util.UtilityLib;
import npa.nv.util.ValidUtil;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

public class NV04A01M_01 extends AppCompatActivity {
	private static final String TAG = "NV";
	private static final boolean D = false;
	
	View v;
	
	private MyApplication globalVariable;
	
	/**
	 * Holds the capacity flag from chkIsFull(), where "1" means full; it starts at "0". The send
	 * listener sets it just before the confirmation dialogs, and sendAplData passes it to
	 * getAplBasicJsn, so it must be assigned before any send. It keeps its last value across
	 * clicks.
	 */
	private String             chkIsFull = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nv02a01m01_fragment);

		v = findViewById(R.layout.nv02a01m01_fragment);
        
        // The application object outlives this activity, so paraNewNvSeqNo is shared with the
        // editor screens that set and read it.
        globalVariable = (MyApplication) getApplicationContext();
        
        if(!globalVariable.paraNewNvSeqNo.equals("0")) {
	        
        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle("個人資料使用聲明");
			alert.setMessage("同意入山許可證申辦系統使用您的個人資料？");
			
			alert.setPositiveButton("同意", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			alert.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			
			alert.create().show();
        
        }
        
        // show() returns at once, so the buttons are wired whether or not the user has answered
        // the consent dialog yet.
        setView();
        
	}

	/**
	 * Looks up the four buttons in the inflated layout, gives each its drawable, and hands each to
	 * its own listener-wiring method.
	 */
	private void setView() {
		Button btn_goCaseAdd_01_btn = (Button)findViewById(R.id.dtl_01);
		Button btn_goCaseAdd_02_btn = (Button)findViewById(R.id.dtl_02);
		Button btn_goCaseAdd_03_btn = (Button)findViewById(R.id.dtl_03);
		Button btn_goCaseAdd_04_btn = (Button)findViewById(R.id.dtl_04);
		
		
		btn_goCaseAdd_01_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.nv_btn_basic_click));
		btn_goCaseAdd_02_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.nv_btn_goplace_click));
		btn_goCaseAdd_03_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.nv_btn_namelist_click));
		btn_goCaseAdd_04_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.nv_btn_send_click));
		
		
		
		btn_goCaseAdd_01_lstr(btn_goCaseAdd_01_btn);
		btn_goCaseAdd_02_lstr(btn_goCaseAdd_02_btn);
		btn_goCaseAdd_03_lstr(btn_goCaseAdd_03_btn);
		btn_goCaseAdd_04_lstr(btn_goCaseAdd_04_btn);
		
	}
	

	/**
	 * The basic-data editor opens with no sequence-number check, unlike the other three buttons,
	 * which all require a saved case.
	 */
	private void btn_goCaseAdd_01_lstr(Button btn_goCaseAdd_01_btn) {

		btn_goCaseAdd_01_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent explicitIntent = new Intent(v.getContext(), NV02B01M_01.class);
                startActivity(explicitIntent);
            }
        });
	}
	
	/**
	 * The builder is created once, when the listener is wired, and reused on every click, so
	 * alertTool reconfigures the same instance each time.
	 */
	private void btn_goCaseAdd_02_lstr(Button btn_goCaseAdd_02_btn) {

		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		
		btn_goCaseAdd_02_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(!globalVariable.paraNewNvSeqNo.equals("0")) {
                	Intent explicitIntent = new Intent(v.getContext(), NV02B02M_01.class);
                    startActivity(explicitIntent);
            	}
            	else {
            		UtilityLib.alertTool(alert,"請先輸入案件基本資料","請先輸入案件基本資料並儲存後，才可輸入前往地點資料。", "確定", "");
            		
            	}
            }
        });
	}
	
	private void btn_goCaseAdd_03_lstr(Button btn_goCaseAdd_03_btn) {

		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		btn_goCaseAdd_03_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(!globalVariable.paraNewNvSeqNo.equals("0")) {
                	Intent explicitIntent = new Intent(v.getContext(), NV02B03M_01.class);
                    startActivity(explicitIntent);
            	}
            	else {
            		UtilityLib.alertTool(alert,"請先輸入案件基本資料","請先輸入案件基本資料並儲存後，才可輸入入山名冊資料。", "確定", "");
            		
            	}
            }
        });
	}
	
	/**
	 * Validation on click stops at the first failing stage and shows that stage's message. Only
	 * when every stage passes does it show the send confirmation, preceded by an extra prompt when
	 * capacity is full. The three builders are shared by all clicks and by the nested dialogs.
	 */
	private void btn_goCaseAdd_04_lstr(final Button btn_goCaseAdd_04_btn) {
		
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final AlertDialog.Builder alert_fll = new AlertDialog.Builder(this);
		final AlertDialog.Builder res_alert = new AlertDialog.Builder(this);
		
		btn_goCaseAdd_04_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String msg = "";
            	
            	if(!globalVariable.paraNewNvSeqNo.equals("0")) {
            		boolean chkFlag = true;
            		// The network is checked first, so an offline case is never touched and stays
            		// in the UNSEND tables for a later send.
            		if(ValidUtil.checkNetWork(v) == false) {
            			chkFlag = false;
            			UtilityLib.alertTool(alert,"連線異常","目前您的網路連線異常，請確認您的網路連線後再送件。\n本案件將暫存為未送出案件，日後您可於首頁按'未送出案件'按鈕查詢出本案件，繼續進行案件資料編輯或進行送出的動作。", "確認", "");
            			
            		}
            		
	            	
	            	if(chkFlag) {
			        	   // NvAplBasicData.init takes the table name and sequence number and is
			        	   // called first, so the later checks that read its static fields see
			        	   // this case.
			        	   NvAplBasicData.init("NVDT_O_APL_BASIC_UNSEND", globalVariable.paraNewNvSeqNo);
			        	   // The reference tables are refreshed before the closure check, and any
			        	   // download failure is swallowed there, so the send continues with the
			        	   // existing local data.
			        	   prepareData();
			        	   
			        	   
			        	   // checkPlaceClose shows its own dialog listing the blocked places, so
			        	   // no message is added here.
			        	   if(!checkPlaceClose()) {
			        		   chkFlag = false;
			        	   }
			        	   
			        	   if(chkFlag) {
					        	   // Both counts are checked so that one dialog can report both
					        	   // problems. Example: no places and no names gives chkFlag false
					        	   // and a message of two lines joined by "\n".
					        	   if(UtilityLib.getGoPlaceCount(globalVariable.paraNewNvSeqNo) <= 0) {
					        		   chkFlag = false;
					        		   msg = "請輸入至少一個前往地點並儲存後才可送件。";
					        	   }
					           
					           
					        	    if(UtilityLib.getNameListCount("NVDT_O_NAMELIST_UNSEND",globalVariable.paraNewNvSeqNo) <= 0) {
										   if(chkFlag == false) msg = msg + "\n";
						           		   chkFlag = false;
						           		   msg = msg + "請輸入至少一個入山名冊人員並儲存後才可送件。";
						           	}
						        	
						           	 if(!chkFlag) {
						           		UtilityLib.alertTool(alert,"請輸入正確內容",msg, "確定", "");
						           	 }
			        	   
			        	   }
			        	   
			        	   
			        	   // chkInTimeLimit returns "0" whenever the lookup fails, so a failed
			        	   // check lets the send continue. "1" means the start date is closed for
			        	   // applications, and "2" means it is not open yet.
			        	   if(chkFlag) {
									String chkFg = chkInTimeLimit();
									
									if(chkFg.equals("1")) {
										if(chkFlag == false) msg = msg + "\n";
										chkFlag = false;
										msg = msg + "本入山許可證申辦案件所申請的起始停留期間已停止申辦入山許可證。";
									}
									if(chkFg.equals("2")) {
										if(chkFlag == false) msg = msg + "\n";
										chkFlag = false;
										msg = msg + "本入山許可證申辦案件所申辦的起始停留期間尚未開放申辦。";
									}
									
									
									
									if(!chkFlag) {
										UtilityLib.alertTool(alert,"請輸入正確內容",msg, "確認", "");
									}
			        	   }
		               
				            // Both branches build the same send confirmation. The full case ("1")
				            // only puts a yes/no prompt in front of it.
				            if(chkFlag) {
				            	   chkIsFull = chkIsFull();
				            	   if(chkIsFull.equals("1")) {
					            	   
					            	   alert_fll.setTitle("欲前往的地點已額滿");
					            	   alert_fll.setMessage("您欲前往的地點已額滿，您是否仍要送出此申辦案件?");
									
									   // The reused builder alert gets a new title, message and
									   // buttons here, replacing whatever alertTool set on it
									   // earlier.
									   alert_fll.setPositiveButton("是", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											
											alert.setTitle("送出申辦案件?");
											alert.setMessage("請務必確認您輸入的所有資料(包含申辦基本資料、前往地點、入山名冊等)皆正確無誤。本申辦案件一旦送出後即無法再進行修改。是否確定要送出本申辦案件?");
											
											alert.setPositiveButton("送出", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													// sendAplData returns the server's new case number,
													// or "" when the upload, the response file or its
													// parsing fails.
													String newCaseNoStr = sendAplData();
													
													if(!newCaseNoStr.equals("")) {
														
														// Local rows are deleted before the sequence number
														// is reset, because deleteLocalAplData reads
														// paraNewNvSeqNo; resetting first would delete rows
														// for "0".
														deleteLocalAplData();
														
														globalVariable.paraNewNvSeqNo = "0";
															
													    try {
															// The usage report is wrapped in try/catch, so its
															// failure only prints and never blocks the success
															// dialog. The one-argument URLEncoder.encode uses
															// the platform default charset.
															UtilityLib.invokeAppverWS("psAppUsage.svc/json/nv/"+URLEncoder.encode("入山許可證")+"APP/1/"+URLEncoder.encode("申辦")+"/");
														}catch(Exception e) {
															e.printStackTrace();
														}
														
														String msg_flg_s = "您的入山許可證申辦案件送件成功。"
																+"網路申辦序號為："+newCaseNoStr+"，可至本系統首頁「查詢」功能查詢申辦進度，亦可透過電腦瀏覽器至警政署全球資訊網「入山案件申辦系統」之「進度查詢與取消作業」查詢申辦進度。";
														
														res_alert.setTitle("上傳成功");
														res_alert.setMessage(msg_flg_s);
														
														res_alert.setPositiveButton("離開", new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																finish();
															}
														});
														
														res_alert.create().show();
					
													}
													else {
														// On failure nothing local is deleted and the
														// sequence number is kept, so the user can press
														// send again.
														UtilityLib.alertTool(res_alert,"申辦案件送件失敗","您的入山許可證申辦案件送件失敗，請稍後再試。", "確定", "");
														
													}
												}
											});
											
											alert.setNegativeButton("不送出", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
											});
											
											alert.create().show();
										}
									});
									  
									  alert_fll.setNegativeButton("否", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										  
										}
									  });
										
									  alert_fll.create().show();

				            	   }
				            	   else {
				            		   // Same confirmation and send flow as the full-capacity
				            		   // branch, reached without the extra prompt.
				            		   alert.setTitle("送出申辦案件?");
											alert.setMessage("請務必確認您輸入的所有資料(包含申辦基本資料、前往地點、入山名冊等)皆正確無誤。本申辦案件一旦送出後即無法再進行修改。是否確定要送出本申辦案件?");
											
											alert.setPositiveButton("送出", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													String newCaseNoStr = sendAplData();
													
													if(!newCaseNoStr.equals("")) {
														System.out.println("newCaseNo......."+newCaseNoStr);
														
														deleteLocalAplData();
														
														globalVariable.paraNewNvSeqNo = "0";
													
														try {
															UtilityLib.invokeAppverWS("psAppUsage.svc/json/nv/"+URLEncoder.encode("入山許可證")+"APP/1/"+URLEncoder.encode("申辦")+"/");
														}catch(Exception e) {
															e.printStackTrace();
														}
														
														String msg_flg_s = "您的入山許可證申辦案件送件成功。"
																+"網路申辦序號為："+newCaseNoStr+"，可至本系統首頁「查詢」功能查詢申辦進度，亦可透過電腦瀏覽器至警政署全球資訊網「入山案件申辦系統」之「進度查詢與取消作業」查詢申辦進度。";
														
														res_alert.setTitle("上傳成功");
														res_alert.setMessage(msg_flg_s);
														
														res_alert.setPositiveButton("離開", new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																finish();
																		
															}
														});
														
														res_alert.create().show();
					
													}
													else {
														UtilityLib.alertTool(res_alert,"申辦案件送件失敗","您的入山許可證申辦案件送件失敗，請稍後再試。", "確定", "");
			
													}
												}
											});
											
											alert.setNegativeButton("不送出", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
											});
											
											alert.create().show();
				            	   }
				        	   }
	        	   		}
            		}
            	else {
            		// Reached when no case is saved yet (sequence "0"), so none of the checks run.
            		UtilityLib.alertTool(alert,"尚未輸入申辦資料","請依序輸入案件基本資料、前往地點資料及入山名冊資料並儲存後，才可送件。", "確定", "");
             }
              
            }
        });
	}
	
	/**
	 * Downloads a JSON reply with the case's start date as the only parameter. It reads the file
	 * whose name starts with "R-chkInTimeLimit", deletes the matching files, and returns its
	 * "flag". It returns "0" if the download reports false, the file is empty, or any step throws.
	 */
	private String chkInTimeLimit() {
		String flag = "0";
		try{
			
				if(NvFileUtil.nvDownloadJson("chkInTimeLimitFile", setchkInTimeLimitPara(), "NV02A01M_chkInTimeLimit")) {
					String fileStr = NvFileUtil.readFilesFromFolder("NvUnzipFiles", "R-chkInTimeLimit");
					// The reply file is deleted before parsing, so a malformed reply does not
					// linger into the next check.
					NvFileUtil.deleteFilesFromFolder("NvUnzipFiles", "chkInTimeLimit");
					if(!fileStr.equals("")) {
						flag = new JSONObject(fileStr).getString("flag");
					}
						
				}
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return flag;
		
	}
	
	/**
	 * Returns false, after showing one dialog that lists every blocked place, when any of this
	 * case's places is closed for the stay. A place is blocked by status "2", or by status "1"
	 * with a closure period overlapping nvSdate..nvEdate as judged by checkIsStopPeriod. Any
	 * exception, including non-numeric dates, returns true.
	 */
	private boolean checkPlaceClose() {
		boolean toGoChk = true;
		String msg = "";
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		try {
			// non-numeric dates end the check without blocking the send
			Integer.valueOf(NvAplBasicData.nvSdate).intValue();
			Integer.valueOf(NvAplBasicData.nvEdate).intValue();
			
			String[] allPlaceArr = null;
			String[] allPlaceNameArr = null;
			
			// The SQL || operator builds each label as NAME(CITY-TOWN); that label is what
			// checkIsStop and checkIsStopPeriod receive and what the dialog shows.
			String sql = "select NV_PLACE_CD,NV_PLACE_NM || '(' || NV_CITY_NM || '-' || NV_TOWN_NM || ')' from NVDT_O_GOPLACE_UNSEND where NV_BASIC_SEQ_NO = "+globalVariable.paraNewNvSeqNo;
			
			Cursor getData = NvDBUtil.getCursor(sql);
			
			
			// With no place rows, both arrays stay null. The length access below then throws, the
			// catch swallows it, and true is returned, which leaves the place-count check to
			// report the empty list.
			if(getData.getCount() > 0) {
				
				allPlaceArr = new String[getData.getCount()];
				allPlaceNameArr = new String[getData.getCount()];
				
				// isLast is tested before moveToNext, starting from position -1, so every row is
				// read. With 2 rows the loop fills indexes 0 and 1, then stops because the cursor
				// sits on the last row.
				for(int j=0;!getData.isLast() && j!=getData.getCount();j++) {
								getData.moveToNext();
								
								allPlaceArr[j] = getData.getString(0);
								allPlaceNameArr[j] = getData.getString(1);


				}
				
			}
			
			getData.close();
				
				for(int k=0;k<allPlaceNameArr.length;++k) {
						// A place may produce both a "1" entry and a "2" entry only if checkIsStop
						// returned both, which it cannot; each place adds at most one block of
						// text. Example: status "2" for "A(B-C)" adds "A(B-C):\n禁止入山中\n".
						String isStop = UtilityLib.checkIsStop(allPlaceNameArr[k]);
						if(isStop.equals("1")) {
							String[] datePra = {NvAplBasicData.nvSdate,NvAplBasicData.nvEdate};
							String[] stopinDates = UtilityLib.checkIsStopPeriod(allPlaceNameArr[k],datePra);
							if(stopinDates!=null) {
								toGoChk = false;
								
								msg = msg + ""+allPlaceNameArr[k]+":\n";
								// stopinDates[0] and [1] are the two ends of the overlapping
								// closure period, each passed through formatE2CDate for display.
								msg = msg + UtilityLib.formatE2CDate(stopinDates[0])+"~"+UtilityLib.formatE2CDate(stopinDates[1])+" 禁止入山\n";
									
							}
						}
						
						if(isStop.equals("2")) {
							toGoChk = false;
							msg = msg + ""+allPlaceNameArr[k]+":\n";
							msg = msg + "禁止入山中\n";
						}
						
				}
			
			if(!toGoChk) {
				
				UtilityLib.alertTool(alert,"禁止入山",msg, "確定", "");
			
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
				
		return toGoChk;
	}
	
	/**
	 * Same download, read, delete and parse pattern as chkInTimeLimit, using the capacity
	 * parameters. It returns "0" (not full) on any failure.
	 */
	private String chkIsFull() {
		String flag = "0";
		try{
			
				if(NvFileUtil.nvDownloadJson("chkIsFullFile", setchkIsFullPara(), "NV02A01M_chkIsFull")) {
					
					String fileStr = NvFileUtil.readFilesFromFolder("NvUnzipFiles", "R-chkIsFull");
					NvFileUtil.deleteFilesFromFolder("NvUnzipFiles", "chkIsFull");
							
					if(!fileStr.equals("")) {
						
						JSONObject keyJ = new JSONObject(fileStr);
						flag = keyJ.getString("flag");
								
					}
						
				}
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return flag;
		
	}
	
	/**
	 * Parameters are rows of [name, value]; this request sends only the stay start date.
	 */
	private String[][] setchkInTimeLimitPara()  {
		   String[][] key = null;

		   try{
			   key = new String[1][2];
			   
			   key[0][0] = "date";
			   key[0][1] = NvAplBasicData.nvSdate;
			   
		   }catch(Exception e) {
			   key = null;
		   }
		   return key;
	 }
	
	/**
	 * bidNumber is adults plus infants as loaded by NvAplBasicData.init, e.g. 3 adults and 1
	 * infant send "4". These figures come from init, not from the recount that sendAplData does
	 * later.
	 */
	private String[][] setchkIsFullPara()  {
		   String[][] key = null;

		   try{
			   key = new String[3][2];
			   key[0][0] = "bidNumber";
			   key[0][1] = Integer.toString(NvAplBasicData.nvAdultNum+NvAplBasicData.nvInfantNum);
			   key[1][0] = "placeCd";
			   key[1][1] = NvAplBasicData.nvMPlaceCd;
			   key[2][0] = "stayDateS";
			   key[2][1] = NvAplBasicData.nvSdate;
			   
		   }catch(Exception e) {
			   key = null;
		   }
		   return key;
	 }

	/**
	 * Builds three JSON files from the UNSEND tables, zips them, uploads the zip, and reads "flag"
	 * from the reply file as the new case number. It returns "" on any failure. The upload and zip
	 * files are deleted at the end whatever the outcome.
	 */
	private String sendAplData() {
		
		// The current date and six-digit time form a suffix shared by all three files of this
		// send.
		String nvSeqNo = UtilityLib.getCurrEDate()+UtilityLib.getCurrTime6();
		// Adult and infant counts are recounted from the name list first, so the basic record
		// uploaded below carries counts that match the names being sent.
		updateBasicAdultCount();
		
		String basicRtn = NvJsonUtil.getAplBasicJsn("NVDT_O_APL_BASIC_UNSEND", globalVariable.paraNewNvSeqNo,this.chkIsFull);
		// An empty JSON result writes no file, so that table is simply missing from the zip.
		if(!basicRtn.equals("")) {
			NvFileUtil.writeTxtFile("NvUploadFolder", "R-NvdtOAplBasic-"+nvSeqNo+".txt", basicRtn);
		}
		
		String goplaceRtn = NvJsonUtil.getGoPlacetJsn("NVDT_O_GOPLACE_UNSEND", globalVariable.paraNewNvSeqNo);
		if(!goplaceRtn.equals("")) {
			NvFileUtil.writeTxtFile("NvUploadFolder", "R-NvdtOGoplace-"+nvSeqNo+".txt", goplaceRtn);
		}
		
		String namelistRtn = NvJsonUtil.getNameListJsn("NVDT_O_NAMELIST_UNSEND", globalVariable.paraNewNvSeqNo);
		if(!namelistRtn.equals("")) {
			NvFileUtil.writeTxtFile("NvUploadFolder", "R-NvdtONamelist-"+nvSeqNo+".txt", namelistRtn);
		}
		
		NvFileUtil.CreateZipFilesFromFolder("NvUploadFolder", "NvUploadZip", "UploadZip.zip");
		HttpEntity uploadBdEntity = (HttpEntity) NvFileUtil.uploadUsingMultipartEntity("NvUploadZip", "NvUploadZip.zip");
		
		String rtnFlag = "";
		
		// The reply is expected as a file whose name starts with "R-newCaseNO", holding a JSON
		// object with the case number under "flag".
		if(NvFileUtil.nvDownloadHttpEntity(uploadBdEntity, "newCaseNo")) {
			
			try {
				String fileStr = NvFileUtil.readFilesFromFolder("NvUnzipFiles", "R-newCaseNO");
				System.out.println(fileStr);
				NvFileUtil.deleteFilesFromFolder("NvUnzipFiles", "newCaseNO");
						
				if(!fileStr.equals("")) {
					
					JSONObject keyJ = new JSONObject(fileStr);
					rtnFlag = keyJ.getString("flag");
					
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		
		// Cleanup runs on success and failure alike, so a later send never picks up files from an
		// earlier one.
		NvFileUtil.deleteFilesFromFolder("NvUploadZip", "UploadZip");
		NvFileUtil.deleteFilesFromFolder("NvUploadFolder", "NvdtOAplBasic");
		NvFileUtil.deleteFilesFromFolder("NvUploadFolder", "NvdtOGoplace");
		NvFileUtil.deleteFilesFromFolder("NvUploadFolder", "NvdtONamelist");
		
		return rtnFlag;
	
	}
	
	/**
	 * Counts the name-list rows for this case with NV_IS_ADULT '1' and with '0', and writes both
	 * counts as strings into the basic record. Rows with any other value fall in neither count. An
	 * exception is printed and leaves the stored counts unchanged.
	 */
	private void updateBasicAdultCount() {
		try {
			
			ContentValues initialValues = new ContentValues();
			
			String nvSeqNo = globalVariable.paraNewNvSeqNo;
			
			String[] arg = {globalVariable.paraNewNvSeqNo};
	 		String adultQryStr = "select COUNT(*) FROM NVDT_O_NAMELIST_UNSEND where NV_BASIC_SEQ_NO = "+nvSeqNo+" and NV_IS_ADULT = '1'";
	 		Cursor adultCursor = NvDBUtil.getCursor(adultQryStr);
	 		
	 		int adultNum = 0;
	 		// COUNT(*) always yields one row, so the loop runs once; with no matching names the
	 		// count is 0.
	 		while (adultCursor.moveToNext()) {
	 			adultNum = adultCursor.getInt(0);
	 		}
	 		adultCursor.close();
	 		
	 		System.out.println("this adult..."+adultNum);
	 		
	 		String infantQryStr = "select COUNT(*) FROM NVDT_O_NAMELIST_UNSEND where NV_BASIC_SEQ_NO = "+nvSeqNo+" and NV_IS_ADULT = '0'";
	 		Cursor infantCursor = NvDBUtil.getCursor(infantQryStr);

	 		int infantNum = 0;
	 		while (infantCursor.moveToNext()) {
	 			infantNum = infantCursor.getInt(0);
	 		}
	 		infantCursor.close();
	 		
	 		System.out.println("this infant..."+infantNum);
	 		
	 		String updSQL = "NV_SEQ_NO=?";
	 		
	 		initialValues.put("NV_ADULT_NUM", Integer.toString(adultNum));
	 		initialValues.put("NV_INFANT_NUM", Integer.toString(infantNum));
	 		NvDBUtil.updateTable("NVDT_O_APL_BASIC_UNSEND", initialValues, updSQL, arg);
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The basic record is keyed by NV_SEQ_NO, while place and name rows point to it through
	 * NV_BASIC_SEQ_NO. The same sequence argument serves all three deletes.
	 */
	private void deleteLocalAplData() {
		
				String[] arg = {globalVariable.paraNewNvSeqNo};
				
				String updSql="NV_SEQ_NO=?";
				
				NvDBUtil.deleteTable("NVDT_O_APL_BASIC_UNSEND", updSql, arg);
				
				updSql="NV_BASIC_SEQ_NO=?";
				
				NvDBUtil.deleteTable("NVDT_O_GOPLACE_UNSEND", updSql, arg);
				
				NvDBUtil.deleteTable("NVDT_O_NAMELIST_UNSEND", updSql, arg);
				
	}
	
/**
 * Downloads one reference bundle, sending the newest local update times as parameters. Four of its
 * reply files are each read, deleted, and passed to insertData when non-empty. Any exception is
 * printed and skipped, so the caller goes on with whatever local data remains.
 */
private void prepareData() {
		
		try {
			if(NvFileUtil.nvDownloadJson("useAppFile", setUseAppPara(), "useApp")) {
				
				
				String fileStr = NvFileUtil.readFilesFromFolder("NvUnzipFiles", "R-NvdtTheNews");
				NvFileUtil.deleteFilesFromFolder("NvUnzipFiles", "NvdtTheNews");
				
				if(!fileStr.equals(""))
					this.insertData("NVDT_THE_NEWS", fileStr);
				
				
				String fileStr2 = NvFileUtil.readFilesFromFolder("NvUnzipFiles", "R-NvdtInmtPlace");
				NvFileUtil.deleteFilesFromFolder("NvUnzipFiles", "NvdtInmtPlace");
				
				if(!fileStr2.equals(""))
					this.insertData("NVDT_INMT_PLACE", fileStr2);

				String fileStr3 = NvFileUtil.readFilesFromFolder("NvUnzipFiles", "R-NvdtClimbPath");
				NvFileUtil.deleteFilesFromFolder("NvUnzipFiles", "NvdtClimbPath");
				
				if(!fileStr3.equals(""))
					this.insertData("NVDT_CLIMB_PATH", fileStr3);
				
				String fileStr4 = NvFileUtil.readFilesFromFolder("NvUnzipFiles", "R-NvdtInmtRsn");
				NvFileUtil.deleteFilesFromFolder("NvUnzipFiles", "NvdtInmtRsn");
				
				if(!fileStr4.equals(""))
					this.insertData("NVDT_INMT_RSN", fileStr4);
				
				NvFileUtil.readFilesFromFolder("NvUnzipFiles", "R-NvdtApldlPara");
				NvFileUtil.deleteFilesFromFolder("NvUnzipFiles", "NvdtApldlPara");
				
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Builds four [name, value] rows from getMaxUpdDttm. Only index 0 is ever replaced from the
	 * database, so the other three always carry the fallback timestamp.
	 */
	private String[][] setUseAppPara()  {
		   String[][] key = null;

		   String[] maxDateT = null;
		   
		   maxDateT = getMaxUpdDttm();
		   
		   
		   try{
			   key = new String[4][2];
			   key[0][0] = "inmtPlacedate";
			   key[0][1] = maxDateT[0];
			   
			   key[1][0] = "climbPathdate";
			   key[1][1] = maxDateT[1];
			   
			   key[2][0] = "inmtRsndate";
			   key[2][1] = maxDateT[2];
			   
			   key[3][0] = "apldlParadate";
			   key[3][1] = maxDateT[3];
		
		   }catch(Exception e) {
			   key = null;
		   }
		   return key;
	 }

	/**
	 * Starts all four entries at a fixed fallback timestamp and overwrites index 0 with
	 * max(NV_UPD_DTTM) of NVDT_INMT_PLACE when that is not null.
	 */
	private String[] getMaxUpdDttm() {
		String[] maxDateT = {"20140101000001","20140101000001","20140101000001","20140101000001"};
		
		try {
			String sql = "select max(NV_UPD_DTTM) from NVDT_INMT_PLACE ";
			Cursor getData = NvDBUtil.getCursor(sql);
			
			// max() over an empty table still returns one row, whose value is null, and then
			// maxDateT[0] keeps its fallback.
			if(getData.getCount() > 0) {
				
				getData.moveToNext();
				if(!getData.isNull(0))
					maxDateT[0] = getData.getString(0);
						
			}
			getData.close();
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return maxDateT;
	}

	/**
	 * Writes one reply into one table inside a single transaction. Every top-level key except
	 * "count" and "flag" is one record, stored as JSON text. Places are replaced record by record;
	 * the other three tables get a delete with no condition before their records are inserted. An
	 * unknown table name inserts nothing.
	 */
	private void insertData(String dataName,String JSONStr) {
		
				// One ContentValues is reused for every record; each branch puts every column on
				// each pass, so no value carries over from the previous record.
				ContentValues initialValues = new ContentValues();
		
		JSONObject jO = null;
		
		try {
			NvDBUtil.db.beginTransaction();
			
			// Parsing happens inside the transaction, so malformed JSON throws before any change
			// and the rollback leaves the table as it was.
			jO = new JSONObject(JSONStr);
			Iterator<?> keys = jO.keys();
			
			if (dataName.equals("NVDT_INMT_PLACE")){
				
				while (keys.hasNext()) {
					String key = (String) keys.next();
					
					if(key.equals("count") || key.equals("flag"))  continue;
					
					
					// getString returns the nested value as JSON text, which is parsed again into
					// an object.
					JSONObject innerObj = new JSONObject(jO.getString(key));
					
					String[] clause = {innerObj.getString("id")};
					// Deleting by NV_PLACE_CD before the insert replaces only the places present
					// in the reply and keeps every other local place row.
					NvDBUtil.deleteTable(dataName, "NV_PLACE_CD=?", clause);
					
					
					initialValues.put("NV_PLACE_CD", innerObj.getString("id"));
					initialValues.put("NV_PLACE_NM", innerObj.getString("nvPlaceNm"));
					
					initialValues.put("NV_CITY_CD", innerObj.getString("nvCityCd"));
					initialValues.put("NV_CITY_NM", innerObj.getString("nvCityNm"));
					initialValues.put("NV_TOWN_CD", innerObj.getString("nvTownCd"));
					initialValues.put("NV_TOWN_NM", innerObj.getString("nvTownNm"));
					
					initialValues.put("NV_CL_TYPE", innerObj.getString("nvClType"));
					initialValues.put("NV_AC_UNIT_CD", innerObj.getString("nvAcUnitCd"));
					initialValues.put("NV_AC_UNIT_NM", innerObj.getString("nvAcUnitNm"));
					
					// Null optional fields are stored as "" rather than being omitted from the
					// row.
					if(innerObj.isNull("nvAcBUnitCd"))
						initialValues.put("NV_AC_B_UNIT_CD", "");
					else
						initialValues.put("NV_AC_B_UNIT_CD", innerObj.getString("nvAcBUnitCd"));
					
					if(innerObj.isNull("nvAcBUnitNm"))
						initialValues.put("NV_AC_B_UNIT_NM", "");
					else
						initialValues.put("NV_AC_B_UNIT_NM", innerObj.getString("nvAcBUnitNm"));
					
					initialValues.put("NV_AC_UNIT_TEL", innerObj.getString("nvAcUnitTel"));
					initialValues.put("NV_O_PONUM_LMT", innerObj.getString("nvOPonumLmt"));
					initialValues.put("NV_IS_STOPIN", innerObj.getString("nvIsStopin"));
					
					initialValues.put("NV_STOPIN_SDATE", innerObj.getString("nvStopinSdate"));
					initialValues.put("NV_STOPIN_EDATE", innerObj.getString("nvStopinEdate"));
					initialValues.put("NV_STOPIN_RPRC", innerObj.getString("nvStopinRprc"));
					initialValues.put("NV_STOPIN_RSN", innerObj.getString("nvStopinRsn"));
					
					initialValues.put("NV_IS_SEND_MAIL", innerObj.getString("nvIsSendMail"));
					initialValues.put("NV_IS_ANNOUNCE", innerObj.getString("nvIsAnnounce"));
					initialValues.put("NV_DELETE_FLAG", innerObj.getString("nvDeleteFlag"));
					initialValues.put("NV_UPD_DTTM", innerObj.getString("nvUpdDttm"));
					initialValues.put("NV_UPD_NM", innerObj.getString("nvUpdNm"));
					
					if(innerObj.isNull("nvE7Pcode"))
						initialValues.put("NV_E7_PCODE", "");
					else
						initialValues.put("NV_E7_PCODE", innerObj.getString("nvE7Pcode"));
					
					if(innerObj.isNull("nvE7Nvpcode"))
						initialValues.put("NV_E7_NVPCODE", "");
					else
						initialValues.put("NV_E7_NVPCODE", innerObj.getString("nvE7Nvpcode"));
					NvDBUtil.db.insert(dataName, null, initialValues);
					
				}
			}
			if (dataName.equals("NVDT_CLIMB_PATH")){
				
				// These tables are emptied with a condition-free delete and then rebuilt from the
				// reply, unlike the per-id replace used for places.
				NvDBUtil.deleteTable(dataName, "", null);
				
				while (keys.hasNext()) {
					String key = (String) keys.next();
					
					if(key.equals("count") || key.equals("flag"))  continue;
					
					JSONObject innerObj = new JSONObject(jO.getString(key));
					
					initialValues.put("NV_CLIMBBOOK_CD", innerObj.getString("id"));
					
					initialValues.put("NV_CLIMBBOOK_NM", innerObj.getString("nvClimbbookNm"));
					initialValues.put("NV_LEVEL", innerObj.getString("nvLevel"));
					
					initialValues.put("NV_FATHER_CD", innerObj.getString("nvFatherCd"));
					initialValues.put("NV_DELETE_FLAG", innerObj.getString("nvDeleteFlag"));
					
					initialValues.put("NV_MEMO", innerObj.getString("nvMemo"));
					initialValues.put("NV_UPD_DTTM", innerObj.getString("nvUpdDttm"));
					initialValues.put("NV_UPD_NM", innerObj.getString("nvUpdNm"));
					NvDBUtil.db.insert(dataName, null, initialValues);
										
				}
			}
			if (dataName.equals("NVDT_INMT_RSN")){
				
				NvDBUtil.deleteTable(dataName, "", null);
				
				while (keys.hasNext()) {
					String key = (String) keys.next();
					
					if(key.equals("count") || key.equals("flag"))  continue;
					
					JSONObject innerObj = new JSONObject(jO.getString(key));
					
					initialValues.put("NV_INMT_RSN_CD", innerObj.getString("id"));
					
					initialValues.put("NV_INMT_RSN_NM", innerObj.getString("nvInmtRsnNm"));
					initialValues.put("NV_DELETE_FLAG", innerObj.getString("nvDeleteFlag"));
					initialValues.put("NV_UPD_DTTM", innerObj.getString("nvUpdDttm"));
					initialValues.put("NV_UPD_NM", innerObj.getString("nvUpdNm"));
					NvDBUtil.db.insert(dataName, null, initialValues);
										
				}
			}
			if (dataName.equals("NVDT_THE_NEWS")){
				
				NvDBUtil.deleteTable(dataName, "", null);
				
				while (keys.hasNext()) {
					String key = (String) keys.next();
					
					if(key.equals("count") || key.equals("flag"))  continue;
					

					JSONObject innerObj = new JSONObject(jO.getString(key));
					
					initialValues.put("NV_MSG_TYPE_CD", innerObj.getString("nvMsgTypeCd"));
					
					initialValues.put("NV_MSG_TYPE_NM", innerObj.getString("nvMsgTypeNm"));
					initialValues.put("NV_SC_SEQ_NO", innerObj.getString("nvScSeqNo"));
					
					initialValues.put("NV_MSG", innerObj.getString("nvMsg"));
					initialValues.put("NV_IS_LMT", innerObj.getString("nvIsLmt"));
					
					initialValues.put("NV_PUB_SDATE", innerObj.getString("nvPubSdate"));
					initialValues.put("NV_PUB_EDATE", innerObj.getString("nvPubEdate"));
					initialValues.put("NV_MEMO", innerObj.getString("nvMemo"));
					
					initialValues.put("NV_VER_FLAG", innerObj.getString("nvVerFlag"));
					initialValues.put("NV_IS_TOP", innerObj.getString("nvIsTop"));
					initialValues.put("NV_ADD_DTTM", innerObj.getString("nvAddDttm"));
					
					initialValues.put("NV_ADD_ID", innerObj.getString("nvAddId"));
					initialValues.put("NV_ADD_NM", innerObj.getString("nvAddNm"));
					initialValues.put("NV_ADD_UNIT_CD", innerObj.getString("nvAddUnitCd"));
					initialValues.put("NV_ADD_UNIT_NM", innerObj.getString("nvAddUnitNm"));
					
					initialValues.put("NV_UPD_DTTM", innerObj.getString("nvUpdDttm"));
					initialValues.put("NV_UPD_ID", innerObj.getString("nvUpdId"));
					initialValues.put("NV_UPD_NM", innerObj.getString("nvUpdNm"));
					initialValues.put("NV_UPD_UNIT_CD", innerObj.getString("nvUpdUnitCd"));
					initialValues.put("NV_UPD_UNIT_NM", innerObj.getString("nvUpdUnitNm"));
					NvDBUtil.db.insert(dataName, null, initialValues);
					
				}
			}
			
			// Reached only when every record was written; any exception skips it, so
			// endTransaction rolls back all the deletes and inserts of this call.
			NvDBUtil.db.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
			
		}
		finally {
			// endTransaction always runs, committing only if setTransactionSuccessful was reached.
			NvDBUtil.db.endTransaction();
		}
		
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mtn_case_nadd_flow, menu);
		return true;
	}

	/**
	 * The home action leaves the screen. With a case in progress it first asks for confirmation,
	 * then resets the sequence number without deleting any rows, so the case stays in the UNSEND
	 * tables. Every item falls through to the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		if (id == R.id.action_home) {
			if(!globalVariable.paraNewNvSeqNo.equals("0")) {
				
				alert.setTitle("申辦案件尚未送件");
				
				alert.setMessage("您的申辦案件尚未送件。若欲送件請按 送件 按鈕；若不送件直接回首頁，則本案件將暫存為未送出案件，日後您可於首頁按 未送出案件 按鈕查詢出本案件繼續進行案件資料編輯或進行送出的動作。是否確認不送件直接回上一頁？");
				
				alert.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the shared pointer is cleared; the stored case rows are kept for
						// the unsent-cases screen the message refers to.
						globalVariable.paraNewNvSeqNo = "0";
						finish();
						
					}
				});
				
				alert.setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				
				alert.create().show();
				
			}
			else {
				
				globalVariable.paraNewNvSeqNo = "0";
				finish();
			
			}
		}
		
		
		return super.onOptionsItemSelected(item);
		
	}
	

}
