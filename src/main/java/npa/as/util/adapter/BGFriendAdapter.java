/*
 * Builds each row of a friend list from a Bundle of string fields and lets the row's delete button
 * remove that friend from a local SQLite file. getView reuses row widgets through a
 * BGFriendViewObj kept in the view's tag. It reads each Bundle key with a default when it is
 * absent, maps the one-letter status code to display text, decrypts the phone value and shortens
 * the coordinate strings before parsing them. The delete listener reads the row ID back from the
 * button's tag, deletes the matching MyFriendTable row and then posts a message to
 * BGAbility.handler.
 */
package npa.as.util.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dravaza.util.TripleDesEncryptDecrypt;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import npa.as.util.BGService;
import npa.as.util.activity.BGAbility;
import npa.as.util.obj.BGFriendViewObj;

import tw.gov.prisalin.callservice.R;

public class BGFriendAdapter extends ArrayAdapter<Bundle>
{
	private LayoutInflater inflater;
	/**
	 * Holds the status text colours of the layout's default; it is set from the first freshly
	 * inflated row and used to undo the red colour when a recycled row shows another status.
	 */
	private ColorStateList defaultStatusColors = null;
	List<Bundle> list = null;
	Activity activity = null;
	/**
	 * The same list is given to the superclass and kept here, so getView reads the same objects
	 * that the adapter counts.
	 */
	public BGFriendAdapter(Activity activity, List<Bundle> objects)
	{
		super(activity, R.layout.bgfriendpnr, objects);
		inflater = LayoutInflater.from(activity);
		this.list = objects;
		this.activity = activity;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		View view = convertView;
		Button del;
		TextView txtFriendPassportID;
		TextView txtFriendNickname;
		TextView txtFriendStatus;
		TextView txtFriendPhoneNum;
		TextView txtFriendEmail;
		TextView txtFriendGPSTime;
		TextView txtFriendLngLat;
		TextView txtFriendUpdateTime;
		TextView txtFriendNotice;
		
		if (view == null)
		{
			view = inflater.inflate(R.layout.bgfriendpnr, null);
			del = (Button) view.findViewById(R.id.btnFriendDel);
			txtFriendPassportID = ((TextView) view.findViewById(R.id.txtFriendPassportID));
			txtFriendStatus = ((TextView) view.findViewById(R.id.txtFriendStatus));
			// This is read before any setTextColor call on the new view, so it still holds the
			// layout's own colours.
			defaultStatusColors = txtFriendStatus.getTextColors();
			txtFriendNickname = ((TextView) view.findViewById(R.id.txtFriendNickname));
			txtFriendPhoneNum = ((TextView) view.findViewById(R.id.txtFriendPhoneNum));
			txtFriendEmail = ((TextView) view.findViewById(R.id.txtFriendEmail));
			txtFriendLngLat = ((TextView) view.findViewById(R.id.txtFriendLngLat));
			txtFriendGPSTime = ((TextView) view.findViewById(R.id.txtFriendGPSTime));
			txtFriendUpdateTime = ((TextView) view.findViewById(R.id.txtFriendUpdateTime));
			txtFriendNotice = ((TextView) view.findViewById(R.id.txtFriendNotice));
			BGFriendViewObj viewObj = new BGFriendViewObj(del, txtFriendPassportID, txtFriendStatus, txtFriendNickname, txtFriendPhoneNum, txtFriendEmail, txtFriendLngLat, txtFriendGPSTime ,txtFriendUpdateTime, txtFriendNotice);
			view.setTag(viewObj);
		}
		else
		{
			BGFriendViewObj viewObj = (BGFriendViewObj) view.getTag();
			del = viewObj.getDel();
			txtFriendPassportID = viewObj.getTxtFriendPassportID();
			txtFriendStatus = viewObj.getTxtFriendStatus();
			txtFriendNickname = viewObj.getTxtFriendNickname();
			txtFriendPhoneNum = viewObj.getTxtFriendPhoneNum();
			txtFriendEmail = viewObj.getTxtFriendEmail();
			txtFriendLngLat = viewObj.getTxtFriendLngLat();
			txtFriendGPSTime = viewObj.getTxtFriendGPSTime();
			txtFriendUpdateTime = viewObj.getTxtFriendUpdateTime();
			txtFriendNotice = viewObj.getTxtFriendNotice();
		}
		
		Bundle bundle = list.get(position);
		
		// -1 means the Bundle has no ID key; a non-numeric ID makes parseInt throw, and the
		// exception leaves getView.
		int id = -1;
		if(bundle.containsKey("ID"))
		{
			id = Integer.parseInt(bundle.getString("ID"));
		}
		
		if(id != -1)
		{
			// The Integer ID stored here is what the click listener parses at click time, so a
			// recycled button always deletes the row it is currently bound to. INVISIBLE, unlike
			// GONE, keeps the button's space in the row.
			del.setTag(id);
			del.setVisibility(View.VISIBLE);
		}
		else
		{
			del.setVisibility(View.INVISIBLE);
		}
		
		String PPID = "";
		if(bundle.containsKey("PassportID"))
		{
			PPID = bundle.getString("PassportID");
		}
		
		String status = "";
		if(bundle.containsKey("Status"))
		{
			status = bundle.getString("Status");
			// Codes not listed below are shown as the raw code; a Bundle without a Status key gets
			// its own separate text.
			if(status.equals("S"))
			{
				status = "\u958b\u59cb\u8a18\u9304";
			}
			else if(status.equals("M"))
			{
				status = "\u6b63\u5e38\u56de\u5831";
			}
			else if(status.equals("E"))
			{
				status = "\u7d50\u675f\u8a18\u9304";
			}
			else if(status.equals("R"))
			{
				status = "\u5831\u6848";
			}
			else if(status.equals("Z"))
			{
				status = "\u670b\u53cb\u7121\u5b9a\u4f4d\u8a18\u9304";
			}
			else if(status.equals("X"))
			{
				status = "\u670b\u53cb\u5df2\u505c\u6b62\u5206\u4eab";
			}
			else if(status.equals("V"))
			{
				status = "\u670b\u53cb\u5df2\u91cd\u65b0\u5206\u4eab,\u8acb\u91cd\u65b0\u52a0\u5165";
			}
			else if(status.equals("U"))
			{
				status = "\u4e94\u5206\u9418\u672a\u56de\u5831";
			}
		}
		else
		{
			status = "\u670b\u53cb\u8b77\u7167\u4e0d\u5b58\u5728,\u8acb\u79fb\u9664";
		}
		
		if(bundle.containsKey("RUpdateTime"))
		{
			txtFriendUpdateTime.setText("\u5831\u6848\u6642\u9593: "+bundle.getString("RUpdateTime"));
			txtFriendUpdateTime.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE removes the line from the layout, so rows without a report time take no space
			// for it.
			txtFriendUpdateTime.setVisibility(View.GONE);
		}
		
		String nickname = "";
		if(bundle.containsKey("Nickname"))
		{
			nickname = bundle.getString("Nickname");
		}
		
		String pnrpnone = "";
		if(bundle.containsKey("PnrPhone"))
		{
			// The phone value is stored encrypted and decrypted here, although its view is hidden
			// further down.
			pnrpnone = TripleDesEncryptDecrypt.cryptoDecrypt( bundle.getString("PnrPhone"));
		}
		
		String email = "";
		if(bundle.containsKey("Email"))
		{
			email = bundle.getString("Email");
		}
		
		double Lng = 0;
		if(bundle.containsKey("Lng"))
		{
			String L = bundle.getString("Lng");
			
			// Longitude keeps at most 9 characters, e.g. "121.5654321" becomes "121.56543", parsed
			// to 121.56543. A missing key is shown as 0.0.
			if(L.length() > 9)
			{
				L = L.substring(0, 9);
			}
			
			Lng = Double.parseDouble(L);
		}
		
		double Lat = 0;
		if(bundle.containsKey("Lat"))
		{
			String t = bundle.getString("Lat");
			// Latitude keeps at most 8 characters, e.g. "25.0330123" becomes "25.03301".
			if(t.length() > 8)
			{
				t = t.substring(0, 8);
			}
			
			Lat = Double.parseDouble(t);
		}
		
		String GPSTime = "";
		if(bundle.containsKey("GPSTime"))
		{
			GPSTime = bundle.getString("GPSTime");
		}
		
		txtFriendPassportID.setText("\u5e73\u5b89\u8b77\u7167: "+PPID);
		txtFriendStatus.setText("\u72c0\u614b: "+status);
		// The check compares against the text mapped from code R, not the code itself, so both
		// literals must stay identical.
		if(status.equals("\u5831\u6848"))
		{
			txtFriendStatus.setTextColor(Color.RED);
		}
		else if(defaultStatusColors != null)
		{
			txtFriendStatus.setTextColor(defaultStatusColors);
		}
		txtFriendNickname.setText("\u66b1\u7a31: "+nickname);
		txtFriendPhoneNum.setText("\u96fb\u8a71: "+pnrpnone);
		txtFriendPhoneNum.setVisibility(View.GONE);
		
		txtFriendEmail.setText("Email: "+email);
		txtFriendLngLat.setText("\u7d93\u7def\u5ea6: "+String.valueOf(Lng)+","+String.valueOf(Lat));
		txtFriendGPSTime.setText("\u5ea7\u6a19\u6642\u9593: "+GPSTime);
		txtFriendNotice.setText("\u9ede\u64ca\u986f\u793a\u5730\u5716\u53ca\u89aa\u53cb\u8a73\u7d30\u8cc7\u6599");
		txtFriendNotice.setTextColor(Color.RED);
		
		// A new listener is attached on every bind.
		del.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				try
				{
					int id = Integer.parseInt(String.valueOf(v.getTag()));
					// The database file sits in the app's data directory, named from the package
					// name.
					final URI NPADBURI = URI.create("file:///data/data/"+activity.getPackageName()+"/NPADB.sqlite");
					final File file = new File(NPADBURI);
					SQLiteDatabase db;
					
					// A failed createNewFile is ignored; openOrCreateDatabase below creates the
					// file anyway.
					if (!file.exists())
					{
						try
						{
							file.createNewFile();
						}
						catch (IOException e)
						{
						}
					}
					
					db = SQLiteDatabase.openOrCreateDatabase(file, null);
					// Creating the table if it is absent keeps the DELETE from failing on a new,
					// empty file.
					db.execSQL("CREATE TABLE IF NOT EXISTS MyFriendTable (ID INTEGER PRIMARY KEY, PassPortID VARCHAR , NickName VARCHAR , PnrPhone VARCHAR)");
					db.execSQL("DELETE FROM MyFriendTable WHERE ID=" + String.valueOf(id));
					
					if (db.isOpen()) db.close();
					
					// Nothing is sent when the handler is null; otherwise it gets what=3, arg1=1,
					// after the database is closed.
					if (BGAbility.handler != null)
					{
						Message message = new Message();
						message.what = 3;
						message.arg1 = 1;
						BGAbility.handler.sendMessage(message);
					}
				}
				catch(Exception ex)
				{
					BGService.LogE("ex", ex.getMessage());
				}
			}
		});
		
		return view;
	}
}
