/*
 * Loads the raw text resource bgreadme into a TextView when the screen is created, and closes the
 * screen from its button. The whole resource is read, decoded as UTF-8 and trimmed. Any read or
 * decode failure is ignored, which leaves the TextView as the layout defines it.
 */
package npa.as.util.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

import tw.gov.prisalin.callservice.R;

public class BGReadme extends BGBaseActivity {
	
	TextView txtReadme = null;
	Button btnReadmeClose = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bgreadmelayout);
		this.setTitle("使用說明");
		
		txtReadme = (TextView)this.findViewById(R.id.txtReadme);
		
		InputStream inputStream = this.getResources().openRawResource(R.raw.bgreadme);
		
        ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(0);
        
        int i;
		try {
			while (true) {
				byte[] byteArray = new byte[1024];
			    // read returns the number of bytes filled, or -1 at the end; only the first i
			    // bytes are appended, so a short last chunk adds no stale bytes.
			    i = inputStream.read(byteArray);
			    if (i == -1) {
			    	break;
			    }
			    byteArrayBuffer.append(byteArray, 0, i);		    
			};
			
			// Decoding once after all chunks are joined keeps a multi-byte UTF-8 character that is
			// split across two 1024-byte reads intact.
			String strText = new String(byteArrayBuffer.toByteArray(),"UTF-8").trim();
			
			txtReadme.setText(strText);
		} catch (Exception e) {
		} finally {
			try {
				// Closed in finally so the stream is released even when reading fails.
				inputStream.close();
			} catch (Exception e) {
			}
		};
		
				
		btnReadmeClose = (Button)this.findViewById(R.id.btnReadmeClose);
		
		btnReadmeClose.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				BGReadme.this.finish();
			}
		});
	}

	@Override
	protected void onDestroy() {

		System.gc();
		
		super.onDestroy();
	}

}
