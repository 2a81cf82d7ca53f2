/*
 * Application subclass whose public fields hold process-wide state: a sequence id kept at "0" by
 * default, screen size and selected-item strings.
 */
package npa.nv.work;

import android.app.Application;

public class GlobalVariable extends Application {
	public String  paraNewNvSeqNo = "0"; //勤務查察事項id
	public int     screenWidth = 0;
	public int     screenHeight = 0;
	
    public String  nV05A01Q_SelectedPlaceNmString="";
    public String  nV05A01Q_SelectedPlaceCdString="";    
    public String  nV02B03M_SelectedNameListSeq="";
}
