/*
 * Starts a ZXing QR-only scan as soon as the screen is created and shows the decoded text, or a
 * cancellation notice, in a toast. onCreate sets the custom title bar and a back button, then
 * initView configures IntentIntegrator and launches the scanner. The scanner's answer comes back
 * through onActivityResult, which parses it with IntentIntegrator.parseActivityResult and forwards
 * any result that does not belong to the scanner to the superclass.
 */
package utility.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;

public class QRCodeScannerActivity extends BaseActivity
{
	
   @Override     
   	public void onCreate(Bundle savedInstanceState) {     
	   super.onCreate(savedInstanceState);        
	   // Must come before setContentView, and the returned flag gates the title layout below.
	   boolean parant = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	   setContentView(R.layout.activity_qrcode_scanner);     
	   if (parant) {
		   QRCodeScannerActivity.this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
	   }
	   	String showText = "QRCode掃描";
	   	setBarTitle(showText);

	   	// The back button gets a listener object, not a target activity class, so pressing it runs
	   	// onBackPressed.
	   	setLeftCButton(R.string.back_last_page, _OnBtnMainLeft);
	   initView();
   }
   
   @Override
   public void onResume() 
   {
	   
	   super.onResume();
   }

   @Override
   public void onPause() 
   {
	   
	   super.onPause();
   }
   
    private void initView() 
    {
    	IntentIntegrator scanIntegrator = new IntentIntegrator(this);
		// Start the scanner activity, limited to QR codes
		scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
		scanIntegrator.setPrompt("Scan");
		// Camera 0 is requested, with the beep and the saving of the barcode image both turned
		// off.
		scanIntegrator.setCameraId(0);
		scanIntegrator.setBeepEnabled(false);
		scanIntegrator.setBarcodeImageEnabled(false);
		// Because initView runs from onCreate, each new instance of this screen opens the scanner
		// exactly once, right away.
		scanIntegrator.initiateScan();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
		// Handle scan intent
    	IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// parseActivityResult returns null when the request code is not the integrator's, and only
		// that case reaches the superclass.
		if (scanResult != null)
		{
			// Null contents mean the scanner returned without a code, for example when the user
			// backed out.
			if(scanResult.getContents()==null)
			{
				Toast.makeText(this, "You cancelled the scanning", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, scanResult.getContents(), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, intent);
		}
    }
    
    /**
     * Shared back-button listener that just performs the normal back navigation.
     */
    private View.OnClickListener _OnBtnMainLeft = new View.OnClickListener()
    {
    	@Override
    	public void onClick(View v) 
    	{
    		onBackPressed();
    	}
    };
    
    // setButton
    protected void setLeftCButton(int resid, View.OnClickListener ocl) 
    {
    	// The button is made visible only when resid resolves to non-empty text and a listener is
    	// given. Otherwise it becomes INVISIBLE and keeps its layout space. resid 0 means no text,
    	// and a layout without btnMainLeft leaves everything untouched.
    	String titleText = "";
    	Button btn = (Button) findViewById(R.id.btnMainLeft);
    	
    	if (btn != null)
    	{
    		if (resid == 0) { titleText = ""; }
    		else { titleText = getResources().getString(resid); }
    		if (titleText != null && !titleText.equals("") && ocl != null)
    		{
    			btn.setVisibility(View.VISIBLE);
	        	btn.setText(titleText);
	        	btn.setOnClickListener(ocl);
    		}
    		else
    		{
    			btn.setVisibility(View.INVISIBLE);
    		}
    	}
    	
    }
    
    
}
