/*
 * Shows a read-only list of contacts with their share status, name, phone and email. Rows reuse
 * their widgets through a BGPersonViewObj kept in the view's tag. The status text turns red for
 * one specific status string and black for any other.
 */
package npa.as.util.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import npa.as.util.obj.BGPersonViewObj;
import npa.as.util.obj.BGPhoneDataObj;

import tw.gov.prisalin.callservice.R;

public class BGShareAdapter extends ArrayAdapter<BGPhoneDataObj>
{
	private LayoutInflater inflater;
	List<BGPhoneDataObj> list = null;
	
	public BGShareAdapter(Context context, List<BGPhoneDataObj> objects)
	{
		super(context, R.layout.bgsharepnr, objects);
		inflater = LayoutInflater.from(context);
		this.list = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{		
		View view = convertView;
		TextView txtStatus;
		TextView txtName;
		TextView txtPhonenum;
		TextView txtEmail;
		
		if(view == null)
		{
			view = inflater.inflate(R.layout.bgsharepnr, null);
			txtStatus = ((TextView)view.findViewById(R.id.txtStatus));
			txtName = ((TextView)view.findViewById(R.id.txtName));
			txtPhonenum = ((TextView)view.findViewById(R.id.txtPhoneNum));
			txtEmail = ((TextView)view.findViewById(R.id.txtEmail));
			BGPersonViewObj viewObj = new BGPersonViewObj(txtStatus, txtName, txtPhonenum, txtEmail);
			view.setTag(viewObj);
		}
		else
		{
			BGPersonViewObj viewObj = (BGPersonViewObj)view.getTag();
			txtStatus = viewObj.getTxtStatus();
			txtName = viewObj.getTxtName();
			txtPhonenum = viewObj.getTxtPhonenum();
			txtEmail = viewObj.getTxtEmail();
		}
		
		BGPhoneDataObj bean = list.get(position);
		// The status must not be null, since equals is called on it.
		String status = bean.getMyStatus();
		if(status.equals("\u672a\u5206\u4eab"))
		{
			txtStatus.setTextColor(Color.RED);
		}
		else
		{
			txtStatus.setTextColor(Color.BLACK);
		}
		txtStatus.setText(status);
		txtName.setText(bean.getName());
		txtPhonenum.setText(bean.getPhoneNum());
		txtEmail.setText(bean.getEmail());
		
		return view;
	}
}
