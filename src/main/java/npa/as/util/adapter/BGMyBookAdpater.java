/*
 * Lists phone contacts, each with a checkbox, and caps how many can be ticked at 10 minus
 * hasCount. getView reuses widgets through a BGMyBookViewObj, puts the bound BGPhoneDataObj in the
 * checkbox tag and restores its ticked state. The click listener counts ticked contacts across the
 * whole list, rejects a tick over the cap with a notice dialog and writes the final state back
 * into the tagged object.
 */
package npa.as.util.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import npa.as.util.obj.BGMyBookViewObj;
import npa.as.util.obj.BGPhoneDataObj;

import tw.gov.prisalin.callservice.R;

public class BGMyBookAdpater extends ArrayAdapter<BGPhoneDataObj>
{
	private LayoutInflater inflater;
	List<BGPhoneDataObj> list = null;
	Context context = null;
	/**
	 * Number of contacts counted against the limit before this list; the cap for new ticks is 10 -
	 * hasCount.
	 */
	int hasCount = 0;
	Dialog dialog = null;
	
	public BGMyBookAdpater(Context context, List<BGPhoneDataObj> objects, int hasCount)
	{
		super(context, R.layout.bgmybookpnr, objects);
		inflater = LayoutInflater.from(context);
		list = objects;
		this.context = context;
		this.hasCount = hasCount;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		BGPhoneDataObj bean = list.get(position);
		
		View view = convertView;
		CheckBox chk;
		TextView txtName;
		TextView txtPhonenum;
		TextView txtEmail;
		if(view == null)
		{
			view = inflater.inflate(R.layout.bgmybookpnr, null);
			chk = (CheckBox)view.findViewById(R.id.chkMyBook);
			txtName = ((TextView)view.findViewById(R.id.txtMyBookName));
			txtPhonenum = ((TextView)view.findViewById(R.id.txtMyBookPhoneNum));
			txtEmail = ((TextView)view.findViewById(R.id.txtMyBookEmail));
			chk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					CheckBox chk = (CheckBox)view;
					if(chk.isChecked())
					{
						// The count runs before SetChk below, so it leaves out the box just
						// clicked. With hasCount 7 and three others ticked, 3 >= 3 and the tick is
						// undone; with two others ticked it is kept.
						int count = 0;
						for(BGPhoneDataObj object : list)
						{
							if(object.getChk())
							{
								count++;
							}
						}
						
						// at most 10 contacts may be shared in total
						if(count >= (10 - hasCount))
						{
							chk.setChecked(false);
							NoticeDialog(context, "\u5206\u4eab\u8a2d\u5b9a\u6700\u591a\u53ea\u80fd\u670910\u4f4d\u806f\u7d61\u4eba");
						}
					}
					
					BGPhoneDataObj obj = (BGPhoneDataObj)chk.getTag();
					obj.SetChk(chk.isChecked());
				}
			});
			// This placeholder tag is replaced by the bound contact further down before the row is
			// returned.
			chk.setTag(false);
			BGMyBookViewObj viewObj = new BGMyBookViewObj(chk, txtName, txtPhonenum, txtEmail);
			view.setTag(viewObj);
		}
		else
		{
			BGMyBookViewObj viewObj = (BGMyBookViewObj)view.getTag();
			chk = viewObj.getChk();
			txtName = viewObj.getTxtName();
			txtPhonenum = viewObj.getTxtPhonenum();
			txtEmail = viewObj.getTxtEmail();
		}
		
		// The checked state comes from the model, so a recycled row never shows the previous
		// contact's tick.
		chk.setTag(bean);
		chk.setChecked(((BGPhoneDataObj)chk.getTag()).getChk());
		txtName.setText(bean.getName());
		txtPhonenum.setText(bean.getPhoneNum());
		txtEmail.setText(bean.getEmail());
		
		return view;
	}
	
	/**
	 * Dismisses any earlier dialog kept in the field before making a new one, so only one notice
	 * shows at a time; the OK button dismisses whatever dialog the field holds at click time.
	 */
	private void NoticeDialog(Context ctx, String message)
	{
		
		if(dialog != null)
		{
			if(dialog.isShowing())
			{
				dialog.dismiss();
			}
		}
		
		dialog = new Dialog(ctx, R.style.MyDialog);
		
		dialog.setContentView(R.layout.bgdialog_layout);
		TextView msg = (TextView) dialog.findViewById(R.id.txtdialog_message);
		msg.setText(message);
		Button enter = (Button) dialog.findViewById(R.id.btndialog_enter);
		dialog.show();
		
		enter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
		});
	}
}
