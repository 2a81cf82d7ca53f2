package utility.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalin.speedcam.SpeedcamData;

import java.util.ArrayList;
import java.util.List;

import tw.gov.prisalin.callservice.R;

/**
 * Backs the speed-camera list of UnitedPsSpeedGunActivity. The constructor copies each entry's
 * address, longitude and latitude into three parallel arrays, so index i in each refers to the
 * same camera. Tapping a row or its location button opens the camera on Speedcam_byArea_map
 * through MapButton_Click.
 */
public class UnitedSpeedcamListViewAdapter extends BaseAdapter {
	// 執行本Activity為Activity
	private Activity activity;

	// 測速照相資料
	private List<SpeedcamData> SpeedcamDataList;

	private int count;
	private LayoutInflater myInflater;
	public Resources res;

	// 檢試Click相關資訊
	private CharSequence[] camAddr = null;
	private ArrayList<String> aryAddr = new ArrayList<String>();

	private Double[] camLongitude = null;
	private ArrayList<Double> aryLongitude = new ArrayList<Double>();

	private Double[] camLatitude = null;
	private ArrayList<Double> aryLatitude = new ArrayList<Double>();

	// 定義ViewTag來用來暫存每個項目可能會用到的view
	static class SpeedcamViewTag {
		TextView name;
		ImageView btn_loc;

		SpeedcamViewTag(TextView name, ImageView btn_loc) {
			this.name = name;
			this.btn_loc = btn_loc;
		}
	}

	//建構子
	public UnitedSpeedcamListViewAdapter(Activity activity,
			List<SpeedcamData> SpeedcamDataList, Resources resLocal) {

		// 本Activity
		this.activity = activity;

		// 資料
		this.SpeedcamDataList = SpeedcamDataList;

		// 資源
		res = resLocal;

		// 資料長度
		this.count = 0;

		// 更新資料
		for (SpeedcamData data : SpeedcamDataList) {
			aryAddr.add(data.getAddress());
			aryLongitude.add(Double.valueOf(data.getLongitude()));
			aryLatitude.add(Double.valueOf(data.getLatitude()));
			count++;
		}

		// 轉換資料格式
		camAddr = new CharSequence[count];
		camLongitude = new Double[count];
		camLatitude = new Double[count];
		aryAddr.toArray(camAddr);
		aryLongitude.toArray(camLongitude);
		aryLatitude.toArray(camLatitude);

		//設定貯體需求之layout
		myInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return count;
	}

	/**
	 * Returns the address text for the row, not the SpeedcamData entry.
	 */
	public Object getItem(int position) {
		return camAddr[position];
	}

	public long getItemId(int position) {
		return position;
	}

	/**取得目前畫面各個ListView元件的資料*/
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		SpeedcamViewTag viewTag;

		if (convertView == null) {
			vi = myInflater.inflate(R.layout.speedcam_listview, parent, false);

			TextView title = (TextView) vi.findViewById(R.id.list_Speedcam_Nm);
			ImageView btn_loc = (ImageView) vi.findViewById(R.id.view_btn_loc);
			viewTag = new SpeedcamViewTag(title, btn_loc);
			vi.setTag(viewTag);
		} else {
			viewTag = (SpeedcamViewTag) vi.getTag();
		}

		// 全形括號改為半形
		String camAddrString = camAddr[position].toString();
		camAddrString = camAddrString.replace("（", "(");
		camAddrString = camAddrString.replace("）", ")");

		viewTag.name.setText(camAddrString);

		ButtonListener(viewTag, position);

		// 整列與定位按鈕皆開啟地圖
		vi.setOnClickListener(new MapButton_Click(position, camAddr, camLongitude, camLatitude, myInflater));
		return vi;
	}

	/**設定各button的事件處理*/
	private void ButtonListener(SpeedcamViewTag viewTag, int position) {
		viewTag.btn_loc.setOnClickListener(new MapButton_Click(position, camAddr, camLongitude, camLatitude, myInflater));
	}
}
