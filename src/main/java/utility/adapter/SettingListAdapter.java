/*
 * Fills a grid of square cells from DirectObjectSingleton.arrayListContent, each cell a third of
 * the screen width with a centered image a fifth of the width. getCount pads the grid to nine
 * cells, and getView draws item images for real positions and blank cells for padding ones. Item
 * images come from the imageSource resource id, decoded as a BitmapDrawable and rescaled to
 * 240x240 by getScaledImage.
 */
package utility.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import tw.gov.prisalin.callservice.R;

import utility.sidemenuandsettinglist.DirectObjectSingleton;

public class SettingListAdapter extends BaseAdapter {

    private Context context;
    private Resources mResources;
    private LayoutInflater mInflater;

    private Bitmap bitmap;

    public SettingListAdapter(Context context, Resources resources) {
        this.context = context;
        this.mResources = resources;
        mInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Never fewer than nine cells: 4 items give 4 + 5 = 9 and 12 items give 12, while an empty
        // list gives nine blank cells.
        if (DirectObjectSingleton.arrayListContent.size() < 9) {
            return DirectObjectSingleton.arrayListContent.size() + (9 - DirectObjectSingleton.arrayListContent.size());
        } else {
            return DirectObjectSingleton.arrayListContent.size();
        }
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent_1) {

        try {

            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.setting_list_item, parent_1, false);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // image is a static field of ViewHolder, so every holder shares it and it only holds
            // the view from the most recent call; the code below looks the view up again from
            // convertView.
            ViewHolder.image = (ImageView) convertView.findViewById(R.id.settingListImageContent);

            int width = mResources.getDisplayMetrics().widthPixels;


            convertView.setLayoutParams(new ViewGroup.LayoutParams(width / 3, width / 3));

            // 把view中的imageview讀取出來, 以利後續將adapter接收的資料顯示上去
            ImageView imageContent = (ImageView) convertView.findViewById(R.id.settingListImageContent);

            int imageWidth = width / 5;

            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(imageWidth, imageWidth);

            // Centers the image horizontally and raises it by a fifteenth of the cell: on a
            // 1080-pixel-wide screen the cell is 360 and the image 216, so the left margin is 72
            // and the top margin 72 - 24 = 48.
            lllp.leftMargin = (width / 3 - imageWidth) / 2;
            lllp.topMargin = ((width / 3 - imageWidth) / 2) - (width / 3 / 15);

            Map<String, Object> item = null;

            // At nine or more items getCount equals the list size, so every position maps to an
            // item; this branch sets no content description.
            if (DirectObjectSingleton.arrayListContent.size() >= 9) {
                // 透過position取得對應的list項目
                item = DirectObjectSingleton.arrayListContent.get(position);

                imageContent.setLayoutParams(lllp);
                // imageSource must be a drawable id that resolves to a BitmapDrawable; any other
                // kind throws here, and the catch returns the cell without a new image.
                Bitmap main_bitmap_A = ((BitmapDrawable) mResources.getDrawable((Integer) item.get("imageSource"))).getBitmap();
                bitmap = getScaledImage(main_bitmap_A);
                imageContent.setImageBitmap(bitmap);

            } else {
                // Positions at or past the list size are padding cells. item stays null and the
                // image and description are cleared.
                if (DirectObjectSingleton.arrayListContent.size() > position) {
                    // 透過position取得對應的list項目
                    item = DirectObjectSingleton.arrayListContent.get(position);
                } else if (position < DirectObjectSingleton.arrayListContent.size()) {
                    // 透過position取得對應的list項目
                    item = DirectObjectSingleton.arrayListContent.get(position);
                }
                imageContent.setLayoutParams(lllp);
                if (item != null && DirectObjectSingleton.arrayListContent.size() > position) {
                    Bitmap main_bitmap_A = ((BitmapDrawable) mResources.getDrawable((Integer) item.get("imageSource"))).getBitmap();
                    bitmap = getScaledImage(main_bitmap_A);

                    imageContent.setImageBitmap(bitmap);
                    imageContent.setContentDescription(item.get("itemName").toString());
                } else {
                    // Clearing matters because convertView may be a recycled cell still showing an
                    // earlier item's image and description.
                    imageContent.setImageDrawable(null);
                    imageContent.setContentDescription(null);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * 圖片的縮放重設
     *
     * @param bitmap 圖片.
     * @return 縮放至240x240的新圖片.
     */
    private Bitmap getScaledImage(Bitmap bitmap) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Each axis is scaled to 240 on its own, so aspect ratio is not kept: a 120x96 bitmap gets
        // factors 2.0 and 2.5.
        float scaleWidth = ((float) (240)) / width;
        float scaleHeight = ((float) (240)) / height;
        matrix.postScale(scaleWidth, scaleHeight);
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        resizedBitmap.compress(Bitmap.CompressFormat.PNG, 80, outstr);

        return resizedBitmap;
    }


    private static class ViewHolder {
        public static ImageView image;
    }

}
