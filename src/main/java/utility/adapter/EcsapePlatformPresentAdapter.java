/*
 * Feeds a list view with rows built from maps with the keys "name", "detail" and "img", where
 * "img" is a drawable resource id. getView inflates a fresh row each time, sizes it from the given
 * height and enlarges the text on screens whose diagonal is at least 6 inches. A nested AsyncTask
 * can download an image, save it as a JPEG under Jpeg_File_Path, scale it to 107x80 and put it in
 * an ImageView, or a placeholder when that fails. The task writes the adapter's bitmap field.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;

public class EcsapePlatformPresentAdapter extends BaseAdapter
{

	private LayoutInflater mInflater;
	/**
	 * Each map must hold non-null "name" and "detail" values and an Integer "img", or getView
	 * throws.
	 */
	private ArrayList<Map<String, Object>> list;
	private Resources mResources;
	private Context context;
	private ImageView mImageView;
	/**
	 * Written by the download task on its background thread and again on the UI thread in
	 * onPostExecute.
	 */
	private Bitmap bitmap;
	private int height;
	/**
	 * Computed once when the class loads: the parent of the app's files directory plus
	 * "/jpegFile/ecsape".
	 */
	public static String Jpeg_File_Path = MyApplication.getAppContext().getFilesDir().getParent() + "/jpegFile/ecsape";

	public EcsapePlatformPresentAdapter(Context context, Resources resources, ArrayList<Map<String, Object>> lists, int imgHeight)
	{
		this.context = context;
		mResources = resources;
		height = imgHeight;
		this.list=lists;

        // 建立 LayoutInflater 物件
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself, boxed, rather than the row map, so callers needing row data
		// must index the list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is ignored and a new row is inflated each call. Passing parent with false
		// gives layout params from the parent without attaching, and the next lines need those
		// params.
		View view = mInflater.inflate(R.layout.activity_ecsape_platform_present_adapter, parent, false);
		
		// 設定圖片框高度
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Example: a height of 1920 gives 1920 / 4 - 60 = 420 px per row.
		lp.height = height / 4 - 60;
		view.setLayoutParams(lp);
		
        Map mapView = list.get(position);

		mImageView = (ImageView) view.findViewById(R.id.ecsape_img_view);
		TextView nameTextView = (TextView) view.findViewById(R.id.ecsape_title_text_view);
		TextView detailTextView = (TextView) view.findViewById(R.id.ecsape_detail_text_view);
		nameTextView.setText(mapView.get("name").toString());
		detailTextView.setText(mapView.get("detail").toString());
		File subFile = new File(Jpeg_File_Path);
		// The Integer is unboxed into a resource id for getDrawable.
		int imgSource = (Integer) mapView.get("img");
		
		mImageView.setImageDrawable(mResources.getDrawable(imgSource));
	
		if (isTablet() )
		{
			nameTextView.setTextSize(26);
			detailTextView.setTextSize(18);
		}

		return view;
	}

	private class DownLoadImageTask extends AsyncTask<String, Void, Bitmap>
	{
		int photoNum = 0;
		ImageView imageView;
		
		public DownLoadImageTask(ImageView img)
		{
			imageView = img;
		}
		
		@Override
		protected Bitmap doInBackground(String... params)
		{
			String photoURL = params[0];
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			FileOutputStream outStream = null;
			try 
			{
				// 建立暫存 jpg 檔案
				File subFile = new File(EcsapePlatformPresentAdapter.Jpeg_File_Path);
				 String  jpgName="";
				 if(photoURL.length()>0) 
					{
					 // Takes the text between "img/" and ".png" as the file name, so
					 // ".../img/abc.png" gives "abc". A URL without "img/" throws, and the catch
					 // below turns that into null. An empty URL fails at new URL and also yields
					 // null.
					 jpgName=photoURL.split(".png")[0].split("img/")[1];
					}

				 connection =(HttpURLConnection) new URL(photoURL).openConnection();
				 connection.connect(); // this will wait for server to respond
				 inputStream = connection.getInputStream(); // will wait until you can read
					
				 BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
				 // decodeStream returns null for undecodable data, and the compress call then
				 // throws into the same catch.
				 bitmap = BitmapFactory.decodeStream(bufferedInputStream);
				 if (subFile.exists() == false)
				 {
					 // mkdirs creates the whole jpegFile/ecsape chain when it is missing.
					 subFile.mkdirs();
				 }
				 
				 String jpgFileF=jpgName+".jpg";
				 File jpgFile = new File(subFile, jpgFileF);
								
				 outStream = new FileOutputStream(jpgFile);
				 // Saved as name.jpg at JPEG quality 90, whatever the source format was.
				 bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
				 outStream.flush();
				 outStream.close();
			} catch (Exception e) {
				// Any failure is logged and null is returned, so the placeholder is shown.
				e.printStackTrace();
				return null;
			} finally {
				if (outStream != null) {
					try { outStream.close(); } catch (IOException ignored) { }
				}
				if (inputStream != null) {
					try { inputStream.close(); } catch (IOException ignored) { }
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			
			return bitmap;
		}
		
        @Override
		protected void onPostExecute(Bitmap result)
		{
			// On failure the nodata drawable is shown instead, scaled the same way as a real
			// image.
			if (result == null)
			{				
				if (mResources != null)
				{
					Drawable d = mResources.getDrawable(R.drawable.nodata);
					bitmap = ((BitmapDrawable)d).getBitmap();
					bitmap = getScaledImage(bitmap, 80);
					imageView.setImageBitmap(bitmap);	
				}				
			}
			else
			{
				bitmap = getScaledImage(result, 80);
				if (bitmap != null)
				{
					imageView.setImageBitmap(bitmap);
				}
				else
				{	
				}
			}
		}
		
		private Bitmap getScaledImage(Bitmap bitmap, int padding)
		{
			int originWidth = bitmap.getWidth();
			int originHeight = bitmap.getHeight();
			
			// The target is always 107x80 and the aspect ratio is not kept. For example, a 214x80
			// source gets scaleWidth 0.5 and scaleHeight 1.0.
			int toWidht = 107;
			int toHeight = 80;
			Matrix matrix = new Matrix();
			float scaleWidth = ((float) toWidht / originWidth);
			float scaleHeight = ((float) toHeight / originHeight);
			matrix.postScale(scaleWidth, scaleHeight);

			Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, originWidth, originHeight, matrix, true);
			return scaledBitmap;
		}
	}

    public boolean isTablet() {
        try {
            // Compute screen size
            DisplayMetrics dm = mResources.getDisplayMetrics();
            // Pixels divided by dots per inch gives inches. For example, 1080x1920 at 420 dpi
            // gives about 2.57 by 4.57, a diagonal near 5.25, so this is not a tablet.
            float screenWidth = dm.widthPixels / dm.xdpi;
            float screenHeight = dm.heightPixels / dm.ydpi;
            double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
            // Tablet devices have a screen size of at least 6 inches
            return size >= 6;
        } catch(Throwable t) {

        }
        // Any failure while reading the metrics counts as "not a tablet".
        return false;
    }

}
