package utility.object;

/**
 * @ClassName TaxiObject.java
 * @Description The taxi-driver licence read from a scanned taxi QR code page. Not the taxi
 *              company record (JSTaxiObject).
 */
public class TaxiObject {
	public String name;
	public String licenceNumber;
	public String licenceState;
	public String carNumber;
	public String validityDeadline;
	public String issuingUnit;
	
	public TaxiObject(String name, String licenceNumber, String licenceState, String carNumber,
			String validityDeadline, String issuingUnit) {
		this.name = name;
		this.licenceNumber = licenceNumber;
		this.licenceState = licenceState;
		this.carNumber = carNumber;
		this.validityDeadline = validityDeadline;
		this.issuingUnit = issuingUnit;
	}
}
