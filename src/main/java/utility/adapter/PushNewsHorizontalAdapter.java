/*
 * Fills a fixed strip of four news slots from maps keyed "title", "content" and "image". getView
 * inflates a new item, writes a placeholder title of a space and the position, then overwrites
 * title and content from the map at that position when one exists, and starts a DownLoadImageTask
 * for the image URL. The task downloads on a background thread and, in onPostExecute, puts a 200
 * by 200 copy into the row's image view, or the nodata drawable scaled the same way if the
 * download failed.
 */
package utility.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import tw.gov.prisalin.callservice.R;

/**
 * <p>自訂Adapter</p>
 * <p>實作 android.widget.BaseAdapter</p>
 */
public class PushNewsHorizontalAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private Context context;
	private ArrayList<HashMap<String, Object>> mlist;
	
	private Resources mResources;
	private ImageView mImageView;

	public PushNewsHorizontalAdapter(Context c, Resources resources, ArrayList<HashMap<String, Object>> list) {
		mlist = list;
		context = c;
		mResources = resources;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Replaces the list and asks the view to redraw, but getCount stays at four.
	 */
	public void refresh(ArrayList<HashMap<String, Object>> list){
		mlist = list;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		
		View myView = mInflater.inflate(R.layout.push_news_item, arg2, false);

		TextView newsNo = (TextView)myView.findViewById(R.id.pushNewsItemTextTitle);
		TextView newsList = (TextView)myView.findViewById(R.id.pushNewsItemTextContent);
		
		newsNo.setText(" " + position);
		
		mImageView = (ImageView)myView.findViewById(R.id.pushNewsItemImageView);
		
		if(mlist != null ){
			// Guards slots past the list: with 2 items, slots 2 and 3 keep the titles " 2" and "
			// 3" and get no text or image.
			if(mlist.size() - 1 >= position){
				HashMap<String, Object> data = mlist.get(position);
				
				if(data.get("title") != null){
					newsNo.setText(data.get("title").toString());
				}
				if(data.get("content") != null){
					newsList.setText(data.get("content").toString());
				}
				if(data.get("image") != null){
					// The task keeps this row's view, so later getView calls that reassign
					// mImageView do not redirect the result.
					new DownLoadImageTask(mImageView).execute(data.get("image").toString());
				}
			}
		}
		return myView;
	}

	/**
	 * Holds the last scaled bitmap set by any task; each task also sets its own view directly.
	 */
	private Bitmap bitmap;
	
	private class DownLoadImageTask extends AsyncTask<String, Void, Bitmap>{
		ImageView imageView;
		public DownLoadImageTask(ImageView imageView){
			this.imageView = imageView;
		}
		
		@Override
		protected Bitmap doInBackground(String... urls) {
			String url = urls[0];
			Bitmap bitmap = null;
			
			try {
				
				// Any failure, such as a malformed URL or a network error, is printed and leaves
				// null, which onPostExecute turns into the nodata image.
				InputStream in = new URL(url).openStream();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if(result == null){
				result = ((BitmapDrawable)mResources.getDrawable(R.drawable.nodata)).getBitmap();
				
				bitmap = getScaledImage(result, 200);
				imageView.setImageBitmap(bitmap);
				return;
			}
			bitmap = getScaledImage(result, 200);
			imageView.setImageBitmap(bitmap);
		}
		
		private Bitmap getScaledImage( Bitmap bitmap, int scaleToSize ) {

			 
		    int width = bitmap.getWidth();
		    int height = bitmap.getHeight();

		    if ( ( scaleToSize == width ) && ( scaleToSize == height ) )
		        return bitmap; 

		    // Width and height are scaled separately, so aspect ratio is not kept; e.g. a 400 by
		    // 100 image gets factors 0.5 and 2.0 and becomes 200 by 200.
		    float scaleWidth = ((float)scaleToSize) / width;
		    float scaleHeight = ((float)scaleToSize) / height;

		    	   
		    Matrix matrix = new Matrix();
		    
		    matrix.postScale(scaleWidth, scaleHeight);
		    
		    Bitmap scaledBitmap = Bitmap.createBitmap( bitmap, 0, 0, width, height, matrix, true );

		    return scaledBitmap;
		 
		}
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public int getCount() {
		
		// Always four slots, whatever the size of mlist.
		return 4;
	}
	
}
