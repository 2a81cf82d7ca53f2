/*
 * Shows DirectObjectSingleton.arrayListContent in a RecyclerView as square cells a third of the
 * screen width, padded to at least nine cells. onCreateViewHolder sizes each cell, and ViewHolder
 * attaches a click handler that reports the clicked adapter position to the listener given to the
 * constructor. onBindViewHolder loads each item's imageSource resource through Picasso, at 500x500
 * on screens 1440 pixels wide or more and 256x256 otherwise, and clears padding cells.
 */
package utility.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.Map;

import tw.gov.prisalin.callservice.R;

import utility.sidemenuandsettinglist.DirectObjectSingleton;

public class SettingRecyclerAdapter extends RecyclerView.Adapter<SettingRecyclerAdapter.ViewHolder> {

    /**
     * These fields belong to this adapter instance. Every ViewHolder uses the values from the
     * adapter that created it.
     */
    private Context mContext;
    private Resources mResources;
    private RecyclerViewOnItemClickListener mlistener;
    private RecyclerView mRecyclerView;

    private Bitmap bitmap;

    public SettingRecyclerAdapter(Context context, Resources mResources, RecyclerViewOnItemClickListener listener, RecyclerView view) {
        this.mContext = context;
        this.mResources = mResources;
        this.mlistener = listener;
        this.mRecyclerView = view;
    }

    @Override
    public SettingRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.recycler_adapter, parent, false);

        int width = mResources.getDisplayMetrics().widthPixels;
        // Cell size is fixed at creation from the screen width in pixels; onBindViewHolder does
        // not reapply it to existing holders.
        itemView.setLayoutParams(new ViewGroup.LayoutParams(width/3,width/3));

        ViewHolder vh = new ViewHolder(itemView);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final int width = mResources.getDisplayMetrics().widthPixels;
        final int height = mResources.getDisplayMetrics().heightPixels;

        ImageView mImage = holder.mImage;

        try {

            // 計算imageview的大小與邊距
            int imageWidth = width / 5;

            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(imageWidth, imageWidth);

            // Same geometry as the cell: at width 1080 the image is 216 pixels, with a 72-pixel
            // left margin and a 48-pixel top margin.
            lllp.leftMargin = (width / 3 - imageWidth) / 2;
            lllp.topMargin = ((width / 3 - imageWidth) / 2) - (width / 3 / 15);

            Map<String, Object> item = null;

            // With nine or more items getItemCount equals the list size, so each position is a
            // real item.
            if (DirectObjectSingleton.arrayListContent.size() >= 9) {
                // 透過position取得對應的list項目
                item = DirectObjectSingleton.arrayListContent.get(position);

                mImage.setLayoutParams(lllp);
                mImage.setContentDescription("開啟" + item.get("itemName").toString()+"功能畫面");

                int itemId = (Integer) item.get("imageSource");

                // The threshold compares pixel width, not dp: a 1440-pixel screen asks Picasso for
                // 500x500, a 1080-pixel one for 256x256.
                if (width >= 1440){
                    Picasso.with(mContext)
                            .load(itemId)
                            .resize(500,500)
                            .into(mImage);
                } else {
                    Picasso.with(mContext)
                            .load(itemId)
                            .resize(256,256)
                            .into(mImage);
                }

            } else {
                if (DirectObjectSingleton.arrayListContent.size() > position) {
                    // 透過position取得對應的list項目
                    item = DirectObjectSingleton.arrayListContent.get(position);
                } else if (position < DirectObjectSingleton.arrayListContent.size()) {
                    // 透過position取得對應的list項目
                    item = DirectObjectSingleton.arrayListContent.get(position);
                }
                if (item != null && DirectObjectSingleton.arrayListContent.size() > position) {

                    int itemId = (Integer) item.get("imageSource");

                    Log.d("","img output msg");
                    if (width >= 1440){
                        Picasso.with(mContext)
                                .load(itemId)
                                .resize(500,500)
                                .into(mImage);
                    } else {
                        Picasso.with(mContext)
                                .load(itemId)
                                .resize(256,256)
                                .into(mImage);
                    }

                } else {
                    // Cancelling first stops a load that began when this holder showed a real item
                    // from landing in the padding cell after it is cleared.
                    Picasso.with(mContext).cancelRequest(mImage);
                    mImage.setImageDrawable(null);
                }
                mImage.setLayoutParams(lllp);
                if (item != null) {
                    // The description wraps the item name in a fixed phrase; padding cells get
                    // null so a recycled holder does not keep an earlier item's description.
                    mImage.setContentDescription("開啟" + item.get("itemName").toString()+"功能畫面");
                } else {
                    mImage.setContentDescription(null);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // Pads to nine: 3 items give 3 + 6 = 9 cells, and 10 items give 10.
        if (DirectObjectSingleton.arrayListContent.size() < 9) {
            return DirectObjectSingleton.arrayListContent.size() + (9 - DirectObjectSingleton.arrayListContent.size());
        } else {
            return DirectObjectSingleton.arrayListContent.size();
        }
    }

    public interface RecyclerViewOnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position);
    }

    // a ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImage;
        public LinearLayout mLinearLayout;

        /**
         * An inner, non-static class, so it can read the adapter's mlistener and mRecyclerView;
         * the listener is copied when the holder is created.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.settingRecyclerImageContent);
            mLinearLayout = (LinearLayout) itemView.findViewById(R.id.settingRecyclerLinearLayout);

            final RecyclerViewOnItemClickListener finalListener = mlistener;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is resolved from the adapter's RecyclerView at click time. Padding
                    // cells report positions at or past the list size.
                    int itemPosition = mRecyclerView.getChildAdapterPosition(v);
                    // A null listener makes clicks do nothing. getChildAdapterPosition returns
                    // RecyclerView.NO_POSITION (-1) for a view not currently bound, and that value
                    // is passed on unchanged.
                    if (finalListener != null) {
                        finalListener.onItemClick(mRecyclerView, v, itemPosition);
                    }
                }
            });

        }
    }

}
