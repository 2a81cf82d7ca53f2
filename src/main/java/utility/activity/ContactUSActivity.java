/*
 * Shows a contact screen with a custom title bar, a clickable text that opens a mail app chooser
 * with a fixed recipient and subject already filled in, and a label showing the installed app
 * version. onCreate installs the title layout, then initView wires the views, and appVersion reads
 * the version name through PackageManager.
 */
package utility.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.BaseActivity;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

public class ContactUSActivity extends BaseActivity 
{		
   @Override     
   	public void onCreate(Bundle savedInstanceState) {     
	   super.onCreate(savedInstanceState);        
	   // requestWindowFeature has to run before setContentView, and its result decides whether the
	   // custom title layout is applied below.
	   boolean parant = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	   setContentView(R.layout.activity_contact_us);     
	   if (parant) {
		   getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.maintitlebar);
	   }
	   initView();
	   	String buttonText = "聯絡我們";
   		setBarTitle(buttonText);
   		setLeftButton(R.string.last_page, NpaCallActivity.class);
   }

    private void initView() 
    {
    	TextView TV;
    	TV=(TextView)findViewById(R.id.contactusTextView);
    	TV=(TextView)findViewById(R.id.contactusclickTextView);
    	TV.setOnClickListener(new View.OnClickListener(){
    		
    		@Override
    		public void onClick(View v)
    		{
    			String recipient = "feedback@service.example";
    			
    			Intent i = new Intent(Intent.ACTION_SEND); 
    			// The "message/rfc822" type narrows the chooser to apps that handle mail messages.
    			i.setType("message/rfc822");
    			i.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
    			i.putExtra(Intent.EXTRA_SUBJECT, "警政服務App建議事項");
    			try
    			{
    				// If no app can take the send intent, the exception is caught and the click
    				// does nothing.
    				startActivity(Intent.createChooser(i, "Send mail..."));
    			} 
    			catch (ActivityNotFoundException ex)
    			{
    			}
    		}
    	});
    	TV=(TextView)findViewById(R.id.versionTextView);
    	TV.setText("版本:"+this.appVersion());
    }
    
    /**
     * Looks up this app's own package with flags 0, so no extra package data is requested, and
     * returns its versionName.
     */
    private String appVersion(){
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = info.versionName;

        return version;
    }
    
}
