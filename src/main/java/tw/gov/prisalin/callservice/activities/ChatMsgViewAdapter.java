/*
 * Feeds a ListView with chat entries and draws each one as a left-side or right-side bubble,
 * chosen by the entry's message-type flag. Reporting two view types keeps the list from handing a
 * left bubble to a right entry when it reuses rows. getView inflates a layout only when no row is
 * offered for reuse, and caches that row's text views in a holder stored as the row's tag.
 */
package tw.gov.prisalin.callservice.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.sip.CallActivity;

public class ChatMsgViewAdapter extends BaseAdapter {
    private static final String TAG = "ChatMsgViewAdapter";

    /**
     * View type codes returned by getItemViewType; they must stay between 0 and
     * getViewTypeCount()-1 because ListView uses them as indexes into its recycle pools.
     */
    public interface IMsgViewType
    {
        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
    }

    private List<ChatMsgEntity> coll;
    private LayoutInflater mInflater;
    private Context ctx;

    public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll) {
        ctx = context;
        this.coll = coll;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return coll.size();
    }

    public Object getItem(int position) {
        return coll.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A true message-type flag maps to 0 (left layout) and false maps to 1 (right layout),
     * matching the inflate choice in getView.
     */
    public int getItemViewType(int position) {
        ChatMsgEntity entity = coll.get(position);
        if (entity.getMsgType()) {
            return IMsgViewType.IMVT_COM_MSG;
        }else{
            return IMsgViewType.IMVT_TO_MSG;
        }

    }

    public int getViewTypeCount() {
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMsgEntity entity = coll.get(position);

        boolean isComMsg = entity.getMsgType();

        ViewHolder viewHolder = null;
        // A recycled row only comes from the same view type, so the tagged holder already points
        // at text views of the right layout and only the text needs resetting.
        if (convertView == null) {
        	viewHolder = new ViewHolder();
        	
	        if (isComMsg) {
	            convertView = mInflater.inflate(R.layout.chat_listview_item_left, null);
	        }else{
	            convertView = mInflater.inflate(R.layout.chat_listview_item_right, null);
	        }
	        
	        viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.sendtime);
	        viewHolder.tvContent = (TextView) convertView.findViewById(R.id.chatcontent);
	        // Bubble text is capped at three quarters of the width held in CallActivity, for
	        // example 1080*3/4 = 810 pixels. Multiplying before dividing avoids losing precision.
	        // While that width is not positive, a fixed 320 is used.
	        if(CallActivity.screenWidth > 0)
	        	viewHolder.tvContent.setMaxWidth(CallActivity.screenWidth*3/4);
	        else
	        	viewHolder.tvContent.setMaxWidth(320);
	        
	        viewHolder.isComMsg = isComMsg;
	        convertView.setTag(viewHolder);
        }else{
        	viewHolder = (ViewHolder) convertView.getTag();
        }
        
        viewHolder.tvSendTime.setText(entity.getDate());
        viewHolder.tvContent.setText(entity.getMessage());

        return convertView;
    }

	static class ViewHolder {
        public TextView tvSendTime;
        public TextView tvUserName;
        public TextView tvContent;
        public boolean isComMsg = true;
    }



}
