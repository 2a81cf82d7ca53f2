/*
 * Reads the newest entry of the device call log through the application context's ContentResolver.
 * It copies that entry's number, date, type and duration into a CallRecord, or returns null when
 * the log has no rows.
 */
package tw.gov.prisalin.callservice.modules;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.modules.entities.CallRecord;

public class OutGoingRecord {
	private static final String TAG = "OutGoingRecord";
	private static final boolean D = false;
	
	public OutGoingRecord() {
	}
			
	/**
	 * 取得通話記錄中最新的一筆
	 */
	public CallRecord outgoingRecord() {
        Context context = MyApplication.getAppContext();
        ContentResolver cr = context.getContentResolver();

        // Sorting by date in descending order puts the latest call first, so reading only the
        // first row gives the most recent entry.
        Cursor cur = cr.query(CallLog.Calls.CONTENT_URI,
        			  null,          
        			  null,         
        			  null,         
        			  CallLog.Calls.DATE + " DESC"); // Order by date in Descending order.
        
        // Column indexes are looked up once, before the cursor moves, and are reused for the
        // single row read below.
        int callerNumberCol = cur.getColumnIndex(CallLog.Calls.NUMBER);  // call number col.
        int callTime = cur.getColumnIndex(CallLog.Calls.DATE);        // call date col.
        int callTypCol = cur.getColumnIndex(CallLog.Calls.TYPE);  // call type col.
        int durCol = cur.getColumnIndex(CallLog.Calls.DURATION); //duration col.
        
        // The result of moveToFirst is ignored; the getCount check below decides whether a row is
        // read.
        try {
        	cur.moveToFirst();
        } catch (Exception e) {
        	
        }
        
        CallRecord record = null;
        if (cur.getCount() > 0) {
        	record = new CallRecord();
        	
        	String number = cur.getString(callerNumberCol);
        	long date = cur.getLong(callTime);
        	int type = cur.getInt(callTypCol);
        	int duration = cur.getInt(durCol);
        	
        	record.setCallDate(date);
        	record.setCallerPhoneNumber(number);
        	record.setCallType(type);
        	record.setDuration(duration);
        }
        // The cursor is closed before returning in both the empty and the filled case.
        cur.close();
        
        return record;
	}
}
