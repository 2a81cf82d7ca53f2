/*
 * Lists pushed news from maps keyed PS_PUSHTITLE, PS_PUSHCONTENT, PS_PUBLICDATE, UID and PS_IMG1.
 * getView inflates a new row, fills the three texts and looks for a cached file named after UID
 * plus ".jpg" under Jpeg_File_Path. When that file exists it is decoded and resized to 133.75 by
 * 100; otherwise DownLoadImageTask fetches PS_IMG1 over HttpURLConnection on a background thread
 * and scales it the same way. A failed download shows the nodata drawable when Resources were
 * supplied.
 */
package utility.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

public class PushNewsListAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	Context context;
	private Resources mResources;
	private ImageView mImageView;
	/**
	 * Computed once when the class loads, from the parent of the app's files directory plus
	 * "/jpegFile/", so the application context must be ready before this class is first used.
	 */
	public static String Jpeg_File_Path = MyApplication.getAppContext().getFilesDir().getParent() + "/jpegFile/";

	
	ArrayList<HashMap<String, Object>> pushNewsList;
	
	public PushNewsListAdapter(Context context, Resources mResources, ArrayList<HashMap<String, Object>> pushNewsList){
		this.context = context;
		this.mResources = mResources;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.pushNewsList = pushNewsList;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getView is never asked for one.
		if(pushNewsList != null){
			return pushNewsList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View myView = mInflater.inflate(R.layout.activity_push_news_list_adapter, parent, false);
		
		// Positions at or past the list size return an empty inflated row.
		if(pushNewsList.size() > position){
			HashMap<String, Object> data = pushNewsList.get(position);
			
			mImageView = (ImageView) myView.findViewById(R.id.push_news_list_image);
			
			TextView tv_title = (TextView) myView.findViewById(R.id.push_news_list_title);
			TextView tv_detailtext = (TextView) myView.findViewById(R.id.push_news_list_detailtext);
			TextView tv_othertext = (TextView) myView.findViewById(R.id.push_news_list_othertext);
			
			// Each of these keys must map to a non-null value, since toString is called on it
			// directly.
			tv_title.setText(data.get("PS_PUSHTITLE").toString());
			tv_detailtext.setText(data.get("PS_PUSHCONTENT").toString());
			tv_othertext.setText(data.get("PS_PUBLICDATE").toString());
			
			File sdFolder = new File(Jpeg_File_Path);
			String savedFile = data.get("UID").toString() + ".jpg";
			File mFile = new File(sdFolder,savedFile);

			// A cached file is used before any network request is made.
			if(mFile.exists()){
				
				Bitmap bitmap_tmp = BitmapFactory.decodeFile(mFile.getAbsolutePath());
				Bitmap bitmap = reScaledImage(bitmap_tmp);
				mImageView.setImageBitmap(bitmap);
			}
			else{
				if(data.get("PS_IMG1") != null){
					new DownLoadImageTask(mImageView).execute(data.get("PS_IMG1").toString());
				}
			}
		}
		
		return myView;
	}
	
	/**
	 * Width and height are scaled on their own, e.g. 535 by 400 gives 0.25 for both and yields
	 * 133.75 by 100, while 400 by 400 gives about 0.334 and 0.25, which stretches the image.
	 */
	private Bitmap reScaledImage( Bitmap org ) {
		
		 
	    int width = org.getWidth();
	    int height = org.getHeight();

	    float scaleWidth = (133.75f/width);
	    float scaleHeight = (100f/height);

	    Matrix mtx = new Matrix();
	    mtx.postScale(scaleWidth, scaleHeight);
	    return Bitmap.createBitmap(org, 0, 0, width, height, mtx, true);
	 
	}

	/**
	 * Holds the last bitmap a task produced; each task also sets its own view.
	 */
	private Bitmap bitmap;
	
	private class DownLoadImageTask extends AsyncTask<String, Void, Bitmap>{

		ImageView imageView;
		int photoNum = 0;
		
		public DownLoadImageTask(ImageView imageView){
			this.imageView = imageView;
		}
		
		@Override
		protected Bitmap doInBackground(String... urls) {
			String url = urls[0];
			Bitmap bitmap = null;
			HttpURLConnection conn = null;
			InputStream is = null;
			
			// The stream and connection are closed in finally whether decoding succeeds or throws,
			// and any error leaves bitmap null.
			try {
	            URL myFileUrl = new URL(url) ;
	            conn = (HttpURLConnection) myFileUrl.openConnection();     
	            
	            conn.connect();
	            is = conn.getInputStream();
				
				BufferedInputStream bis = new BufferedInputStream(is);
				
				bitmap = BitmapFactory.decodeStream(bis);
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            if (is != null) {
	                try {
	                    is.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	            if (conn != null) {
	                conn.disconnect();
	            }
	        }
			
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			
			if(result == null){
				
				// Without Resources the view keeps whatever image it already had.
				if(mResources != null){
					Drawable backgroud = mResources.getDrawable(R.drawable.nodata);
					bitmap = ((BitmapDrawable)backgroud).getBitmap();
					bitmap = getScaledImage(bitmap);
					imageView.setImageBitmap(bitmap);
				}
				
				return;
			}

			bitmap = getScaledImage(result);
			if(bitmap != null){
				imageView.setImageBitmap(bitmap);
			}
		}
		
		/**
		 * Uses the same 133.75 by 100 target as reScaledImage, so cached and downloaded images
		 * come out the same size.
		 */
		private Bitmap getScaledImage( Bitmap bitmap ) {

			 
		    int width = bitmap.getWidth();
		    int height = bitmap.getHeight();

		    float scaleWidth = (133.75f/width);
		    float scaleHeight = (100f/height);

		    Matrix mtx = new Matrix();
		    mtx.postScale(scaleWidth, scaleHeight);
		    return Bitmap.createBitmap(bitmap, 0, 0, width, height, mtx, true);
		 
		}
	}
}
