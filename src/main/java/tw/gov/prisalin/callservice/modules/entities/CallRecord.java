package tw.gov.prisalin.callservice.modules.entities;

/**
 * The newest CallLog row as read by OutGoingRecord: number, date (milliseconds since the epoch),
 * CallLog.Calls type and duration in seconds.
 */
public class CallRecord {
	private long callDate;
	private String callerPhoneNumber;
	private int callType;
	private int duration;
	
	public CallRecord() {
		super();
	}
	
	public long getCallDate() {
		return callDate;
	}
	
	public void setCallDate(long callDate) {
		this.callDate = callDate;
	}
	
	public String getCallerPhoneNumber() {
		return callerPhoneNumber;
	}
	
	public void setCallerPhoneNumber(String callerPhoneNumber) {
		this.callerPhoneNumber = callerPhoneNumber;
	}
	
	public int getCallType() {
		return callType;
	}
	
	public void setCallType(int callType) {
		this.callType = callType;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
}
