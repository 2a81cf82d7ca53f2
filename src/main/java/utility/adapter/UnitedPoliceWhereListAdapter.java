package utility.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.gov.prisalin.callservice.R;
import utility.object.PoliceStationObject;

/**
 * List of police stations for UnitedPoliceWhereActivity. Each row shows name, address and phone,
 * with a call button (opens the dialer) and a route button (a map search for the address).
 */
public class UnitedPoliceWhereListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<PoliceStationObject> dataList;
	private LayoutInflater mInflater;
	private Resources mResources;

	public UnitedPoliceWhereListAdapter(Activity activity, ArrayList<PoliceStationObject> data, Resources resources) {
		this.activity = activity;
		this.dataList = data;
		this.mResources = resources;
		this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return dataList.size();
	}

	public Object getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		PoliceViewTag viewTag;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.united_police_where_list_item, parent, false);
			viewTag = new PoliceViewTag(
					(TextView) convertView.findViewById(R.id.police_list_name),
					(TextView) convertView.findViewById(R.id.police_list_address),
					(TextView) convertView.findViewById(R.id.police_list_tel),
					(ImageView) convertView.findViewById(R.id.police_list_call),
					(ImageView) convertView.findViewById(R.id.police_list_route));
			convertView.setTag(viewTag);
		} else {
			viewTag = (PoliceViewTag) convertView.getTag();
		}

		final PoliceStationObject police = dataList.get(position);

		viewTag.name.setText(police.name);
		viewTag.address.setText(police.address);
		viewTag.tel.setText(police.tel);

		viewTag.name.setTextColor(Color.BLUE);
		viewTag.address.setTextColor(Color.BLACK);
		viewTag.tel.setTextColor(Color.BLACK);

		ButtonCellListener(viewTag, police);

		return convertView;
	}

	/**設定各button的事件處理*/
	private void ButtonCellListener(PoliceViewTag viewTag, final PoliceStationObject police) {
		// 撥打電話: "xxxxx~yyyyy" 格式只取 xxxxx 號碼
		viewTag.imageCallView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tel = police.tel.split("~")[0];
				activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
			}
		});

		// 路線規劃
		viewTag.imageRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String uri = "https://www.google.com/maps/search/?api=1&query=" + Uri.encode(police.address);
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			}
		});
	}
}
