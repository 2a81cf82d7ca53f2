package utility.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import tw.gov.prisalin.callservice.R;
import tw.gov.prisalin.callservice.modules.JSTaxiObject;

/**
 * Taxi companies of one city: each row shows the company name and its phone. Row clicks are left
 * to the host's OnItemClickListener (confirm, then call), so the row views are not focusable. A
 * null array shows an empty list; null entries show as empty rows.
 */
public class TaxiListView_Field extends BaseAdapter {

	private LayoutInflater myInflater;
	private JSTaxiObject[] taxiList;

	// 定義ViewTag來用來暫存每個項目可能會用到的view
	static class TaxiViewTag {
		TextView name;
		TextView tel;

		TaxiViewTag(TextView name, TextView tel) {
			this.name = name;
			this.tel = tel;
		}
	}

	public TaxiListView_Field(JSTaxiObject[] list, Activity activity) {
		this.taxiList = list != null ? list : new JSTaxiObject[0];
		this.myInflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return taxiList.length;
	}

	@Override
	public Object getItem(int position) {
		return taxiList[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TaxiViewTag holder;
		if (convertView == null) {
			convertView = myInflater.inflate(R.layout.taxi_listview_item, parent, false);
			holder = new TaxiViewTag(
					(TextView) convertView.findViewById(R.id.taxi_list_company),
					(TextView) convertView.findViewById(R.id.taxi_list_tel));
			convertView.setTag(holder);
		} else {
			holder = (TaxiViewTag) convertView.getTag();
		}

		JSTaxiObject taxi = taxiList[position];
		holder.name.setText(taxi != null && taxi.companyname != null ? taxi.companyname : "");
		holder.tel.setText(taxi != null && taxi.tel != null ? taxi.tel : "");
		return convertView;
	}
}
