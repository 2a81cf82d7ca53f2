/*
 * Backs a ViewPager of push-news cards built from a list of string-keyed maps. instantiateItem
 * inflates a phone or tablet layout and fills the title and content text from PS_PUSHTITLE and
 * PS_PUSHCONTENT, after calculatorSize may insert a line break. It then shows an image cached on
 * disk as UID.jpg under Jpeg_File_Path. When that cache file is missing or empty and PS_IMG1 is
 * set, DownLoadImageTask fetches PS_IMG1 in the background, writes the JPEG cache, scales the
 * result to 200x200 and records it in DirectObjectSingleton.pushNewsDataList. Tapping a card opens
 * UnitedCustomWebContent with the map's UIDURL when the network check passes, and refresh swaps
 * the list so every page is rebuilt.
 */
package utility.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.prisalin.towing.UtilityLib;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import tw.gov.prisalin.callservice.MyApplication;
import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.activities.NpaCallActivity;

import utility.sidemenuandsettinglist.DirectObjectSingleton;
import utility.webview.UnitedCustomWebContent;

public class PushNewsPagerAdapter extends PagerAdapter {

    /** Context used for retrieving LayoutInflaters, etc. */
    private final Context context;
    /**
     * Each entry is one page; it is read on every instantiateItem and click and replaced by
     * refresh. It must not be null when getCount runs, since getCount calls size on it directly.
     */
    private ArrayList<HashMap<String, Object>> mlist = null;
    private LayoutInflater mInflater = null;
    private Resources mResources;

    /**
     * Overwritten with the image view of whichever page was instantiated last; the download task
     * gets its own reference through its constructor, so a later page does not redirect an earlier
     * page's image.
     */
    private ImageView mImageView = null;

    private Bitmap bitmap;

    /**
     * Width used by calculatorSize to estimate characters per line; it stays 0 until the
     * two-argument refresh is called, and at 0 the line-break logic leaves text unchanged.
     */
    private int mViewWidth = 0;

    /**
     * Cache directory beside the app's files directory, created by the download task on its first
     * write; both the reader in instantiateItem and the writer name files as UID plus .jpg here.
     */
    public static String Jpeg_File_Path = MyApplication.getAppContext().getFilesDir().getParent() + "/jpegFile/";

    private int pageCount = 4;

    /**
     * Creates a new PushNewsPagerAdapter.
     *
     * @param context Context used for retrieving LayoutInflaters, etc
     */
    public PushNewsPagerAdapter(final Context context, Resources resources, final ArrayList<HashMap<String, Object>> list) {
        this.context = context;
        mlist = list;
        mInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = resources;
    }

    /**
     * Also records the view width that later instantiateItem calls use for line-break sizing;
     * notifyDataSetChanged then rebuilds the pages through POSITION_NONE.
     */
    public void refresh(ArrayList<HashMap<String, Object>> list, int viewWidth) {
        mlist = list;
        mViewWidth = viewWidth;
        notifyDataSetChanged();
    }

    /**
     * Keeps the previous mViewWidth, so text sizing stays as it was.
     */
    public void refresh(ArrayList<HashMap<String, Object>> list) {
        mlist = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mlist.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "MyPage " + (position + 1);
    }

    /**
     * POSITION_NONE makes the ViewPager treat every existing page as gone on notifyDataSetChanged,
     * so each page is destroyed and instantiated again from the new list instead of keeping stale
     * text or images.
     */
    @Override
    public int getItemPosition(final Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        // The phone layout is inflated first and replaced by the tablet layout when isTablet is
        // true; both layouts must define the three view ids looked up below.
        View parentView = mInflater.inflate(R.layout.push_news_pager_adapter, container
                , false);
        if (isTablet()){
            parentView = mInflater.inflate(R.layout.push_news_pager_adapter_tab, container
                    , false);
        }

        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // position is captured when the page is built, but refresh may have replaced the
                // list since, so the bounds are checked against the current list at click time.
                if (mlist.size() > position) {
                    String url = null;

                    HashMap<String, Object> map = mlist.get(position);

                    if (map.get("UIDURL") != null) {

                        // The context is cast to NpaCallActivity here, so a page click with any
                        // other context type throws ClassCastException.
                        if (UtilityLib.checkNetWork((NpaCallActivity) context)) {

                            ((NpaCallActivity) context).sendClickInfoEvent("推播訊息");

                            url = map.get("UIDURL").toString();

                            Intent intent = new Intent(context, UnitedCustomWebContent.class);
                            intent.putExtra("url", url);
                            intent.putExtra("title", "推播訊息");
                            context.startActivity(intent);
                        }
                    }
                }
            }
        });

        // The view is added to the container before it is filled; the ViewPager later matches it
        // to this return value through isViewFromObject.
        container.addView(parentView);

        TextView viewAdapterTextTitleView = (TextView) parentView.findViewById(R.id.viewAdapterTextTitleView);

        TextView viewAdapterTextContentView = (TextView) parentView.findViewById(R.id.viewAdapterTextContentView);


        mImageView = (ImageView) parentView.findViewById(R.id.viewAdapterTextViewImageView);

        viewAdapterTextContentView.setMaxLines(3);

        if (isTablet()) {
            viewAdapterTextTitleView.setTextSize(36);
            viewAdapterTextContentView.setTextSize(28);
        }


        // A page whose index is past the list end keeps the empty layout with no text or image.
        if (mlist != null && mlist.size() - 1 >= position) {

            HashMap<String, Object> map = mlist.get(position);

            // Estimated text width in pixels: for mViewWidth 1080 this is (1080 - 40) * 5 / 8.5 ≈
            // 611.8; for the default 0 it is negative, which makes calculatorSize return the text
            // untouched.
            float textWidth = (float) ((mViewWidth - 40) * 5 / 8.5);
            float textLenght = parentView.getWidth();

            if (map.get("PS_PUSHTITLE") != null) {

                String viewText = map.get("PS_PUSHTITLE").toString();

                float viewTextSize1 = viewAdapterTextTitleView.getTextSize();

                viewText = calculatorSize(viewTextSize1,
                        textWidth, viewText, true);

                viewAdapterTextTitleView.setText(viewText);

            }

            if (map.get("PS_PUSHCONTENT") != null) {

                String viewText = map.get("PS_PUSHCONTENT").toString();

                float viewTextSize = viewAdapterTextContentView.getTextSize();

                viewText = calculatorSize(viewTextSize,
                        textWidth, viewText, false);

                viewAdapterTextContentView.setText(viewText);
            }


            try {

                // A missing UID makes toString throw; the catch below logs it and the page shows
                // no image.
                if (map.get("UID").toString() != null) {
                    File sdCard = new File(Jpeg_File_Path);
                    String fileName = map.get("UID").toString() + ".jpg";

                    File file = new File(sdCard, fileName);
                    //檢查檔案是否存在
                    if (file.exists()) {

                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        mImageView.setImageBitmap(bitmap);

                        // A zero-length cache file means an earlier write produced nothing. The
                        // decode above yields null for it, clearing the view, and the file is
                        // deleted and downloaded again when an image URL exists.
                        if (file.length() == 0) {
                            file.delete();

                            if (map.get("PS_IMG1") != null) {

                                new DownLoadImageTask(mImageView).execute(map);
                            }
                        }

                    } else {

                        if (map.get("PS_IMG1") != null) {

                            new DownLoadImageTask(mImageView).execute(map);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return parentView;


    }

    /**
     * Estimates characters per line as textA = (int)(textWidth / viewTextSize) - 1 and may add one
     * newline. A title of length up to textA gets a trailing newline; longer titles are unchanged.
     * Content strictly between textA and 2*textA characters breaks at index textA, content up to
     * textA gets a trailing newline, and content of 2*textA or more is unchanged. Example: width
     * 611.8 and size 40 give textA 14, so 20 characters of content break after the 14th. A
     * negative width gives textA -1, and no branch inserts anything.
     */
    private String calculatorSize(float viewTextSize, float textWidth, String viewText, boolean isTitle) {
        StringBuffer sb = new StringBuffer(viewText);
        int textA = (int) (textWidth / viewTextSize) - 1;

        if (isTitle) {
            try {
                if (((textA * 2) <= viewText.length() || viewText.length() <= textA)
                        && viewText.length() <= ((textA * 2) + 1) && textA >= viewText.length()) {
                    sb.insert(viewText.length(), "\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return sb.toString();

        } else {
            try {
                if ((textA * 2) > viewText.length() && viewText.length() > textA) {
                    sb.insert(textA, "\n");
                } else if (viewText.length() > ((textA * 2) - 1) || ((textA * 2) - 1) < viewText.length()) {

                } else if (viewText.length() <= ((textA * 2) - 1) && textA >= viewText.length()) {
                    sb.insert(viewText.length(), "\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return sb.toString();
        }
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position,
                            final Object object) {
        // The object is the same view instantiateItem returned, as isViewFromObject expects.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return object == view;
    }


    /**
     * Uses the smallest screen width in dp, so the answer is the same in portrait and landscape;
     * 600 or more selects the tablet layout and larger text.
     */
    public boolean isTablet() {
        Configuration config = context.getResources().getConfiguration();
        return (config.smallestScreenWidthDp >= 600);
    }

    /**
     * 圖片下載
     */
    private class DownLoadImageTask extends AsyncTask<HashMap<String, Object>, Void, Bitmap> {

        ImageView imageView;
        /**
         * Stored as the Number entry in pushNewsDataList; nothing in this task changes it from 0.
         */
        int photoNum = 0;

        /**
         * 圖片下載
         *
         * @param imageView 圖片顯示控制項
         */
        public DownLoadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * 圖片下載
         */
        @Override
        protected Bitmap doInBackground(HashMap<String, Object>... params) {

            // Callers start the task only when PS_IMG1 is set, since this read happens outside the
            // try block.
            HashMap<String, Object> map = params[0];
            String url = map.get("PS_IMG1").toString();
            HttpURLConnection conn = null;
            InputStream is = null;
            Bitmap bitmap = null;

            try {

                File sdCard = new File(Jpeg_File_Path);
                String uid = map.get("UID").toString();

                URL url1 = new URL(url);
                conn = (HttpURLConnection) url1.openConnection();
                conn.connect();
                is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                // The decoded image is kept in a local variable, which doInBackground returns
                // even when the file write below fails.
                bitmap = BitmapFactory.decodeStream(bis);

                //將從網路上下載的圖片存到手機端空間
                if (!sdCard.exists()) {
                    sdCard.mkdirs();
                }
                String fileName = uid + ".jpg";
                File file = new File(sdCard, fileName);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // If decodeStream returned null or compress throws, saved stays false and the
                // finally deletes the partial file, so instantiateItem never finds a half-written
                // cache. The exception then reaches the outer catch, and the task returns the
                // bitmap as decoded, which is null in the first case.
                boolean saved = false;
                try {
                    //建立快取檔案
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                    fileOutputStream.flush();
                    saved = true;
                } finally {
                    fileOutputStream.close();
                    if (!saved) {
                        file.delete();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed and the connection dropped on both success and failure.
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

        /**
         * 圖片顯示
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // 檢查取得Bitmap是否有內容
            try {

                // A failed download clears the image to transparent; the mResources check gates
                // this, though the resource comes from the platform.
                if (bitmap == null) {
                    if (mResources != null) {
                        imageView.setImageResource(
                                android.R.color.transparent);
                    }
                } else {

                    // The scaled image is also kept in the adapter's bitmap field, which each
                    // completed task overwrites.
                    PushNewsPagerAdapter.this.bitmap = getScaledImage(bitmap, 200);
                    if (PushNewsPagerAdapter.this.bitmap != null) {
                        imageView.setImageBitmap(PushNewsPagerAdapter.this.bitmap);
                    }

                    // Each successful download appends one entry to the shared pushNewsDataList,
                    // so downloading the same UID again appends a second entry.
                    HashMap<String, Object> map = new HashMap<String, Object>();

                    map.put("Number", photoNum);
                    map.put("BitMap", PushNewsPagerAdapter.this.bitmap);
                    DirectObjectSingleton.pushNewsDataList.add(map);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 圖片的尺寸大小縮放
         *
         * @param bitmap         圖片
         * @param limitImageHigh 圖片寬高
         * @return 縮放至指定寬高的圖片，尺寸已相同時回傳原圖
         */
        private Bitmap getScaledImage(Bitmap bitmap, int limitImageHigh) {

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            if (limitImageHigh == width && limitImageHigh == height) {
                return bitmap;
            }

            // Width and height are scaled separately, so the result is limit by limit and the
            // aspect ratio is not kept: a 400x300 image gets factors 0.5 and about 0.667 and comes
            // out 200x200.
            float scaleWidth = ((float) (limitImageHigh)) / width;
            float scaleHeight = ((float) (limitImageHigh)) / height;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

            return resizedBitmap;
        }
    }

    /**
     * Fetches each given URL with a blocking GET in turn and keeps only the last response body,
     * decoded as UTF-8. An IOException ends the loop, and the last body read is returned, or null
     * if none was read.
     */
    private class DownLoadHtmlTask extends AsyncTask<String, Void, String> {

        TextView textView;

        public DownLoadHtmlTask(TextView viewAdapterTextContentView) {
            this.textView = viewAdapterTextContentView;
        }

        @Override
        protected String doInBackground(String... params) {

            String sb = null;
            try {

                for (String url : params) {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet(url);  //產生GET
                    HttpResponse response = null;
                    response = httpClient.execute(request);
                    HttpEntity resEntity = response.getEntity();
                    sb = EntityUtils.toString(resEntity,"UTF-8"); //把傳回來的資料轉成字串
                }

            } catch (IOException e) {
            }

            return sb;

        }

        @Override
        protected void onPostExecute(String result) {

            try {
                if (textView != null && result != null) {
                    // Takes the text between the first <br/> and the next </p>, then strips <br>
                    // and the laCONTENT span tags. A body with no <br/> makes b[1] throw, which
                    // the catch logs, leaving the text view unchanged.
                    String[] b = result.split("<br/>");
                    String t = b[1].split("</p>")[0];
                    t = t.replace("<br>", "").replace("<span id=\"laCONTENT\">", "").replace("</span>","");
                    textView.setText(t);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
