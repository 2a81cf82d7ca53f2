/*
 * An adapter that turns a TowingFieldData's parallel name, address and phone lists into list rows.
 * Each constructor copies those lists into the arrays placeName, placeAddr and placeTel and sets
 * count, which getCount reports; refresh rebuilds the same state from new data. getView inflates
 * one of two layouts depending on isCustom, caches the row's child views in a ViewTag or
 * ViewTagCell holder, and wires the phone and map buttons. In custom mode the map button reads the
 * row from fData when clicked and opens UnitedTowFieldMapActivity; otherwise MapButton_Click gets
 * the three arrays.
 */
package com.prisalin.towing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStreamReader;
import java.util.ArrayList;

import tw.gov.prisalin.callservice.R;

import utility.activity.UnitedTowFieldMapActivity;

public class TowingListView_Field extends BaseAdapter {

	/**
	 * Created from the constructor's Context; it inflates every row, and its Context also starts
	 * the custom map activity.
	 */
	private LayoutInflater myInflater;

	/**
	 * Indexed by list position, in step with placeAddr and placeTel; getView reads all three at
	 * the same index, so their lengths must be at least count.
	 */
	private CharSequence[] placeName = null;
	private CharSequence[] placeAddr = null;
	private CharSequence[] placeTel = null;

	private ArrayList<String> aryName = new ArrayList<String>();
	private ArrayList<String> aryAddr = new ArrayList<String>();
	private ArrayList<String> aryTel = new ArrayList<String>();
	/**
	 * Only raised once all three gets for an index succeed, so it equals the number of complete
	 * rows copied.
	 */
	private int count = 0;
	private Activity activity;
	private TowingFieldData fData;
	public String cityName;
	
	private boolean isCustom;
	private InputStreamReader inputReader;

	/**
	 * This form sets neither fData nor activity and leaves isCustom false, so rows always use the
	 * non-custom layout and ButtonListener.
	 */
	public TowingListView_Field(Context mContext,TowingFieldData towingFieldData) {
		myInflater = LayoutInflater.from(mContext);
		
		
		// If a get throws, the catch skips the array assignments, leaving the three arrays null
		// while count keeps the rows added so far.
		try {
			
			for (int i = 0; i < towingFieldData.getDataCount(); i++){
				aryName.add(towingFieldData.getdTowingNAME().get(i));
				aryAddr.add(towingFieldData.getdAddress().get(i));
				aryTel.add(towingFieldData.getdTEL_1().get(i));
				count = count + 1;
			}

			// toArray fills a passed array in place when it has room; sizing it to count, which
			// equals the list size, keeps the result typed as CharSequence[].
			placeName = new CharSequence[count];
			placeAddr = new CharSequence[count];
			placeTel = new CharSequence[count];
			placeName = aryName.toArray(placeName);
			placeAddr = aryAddr.toArray(placeAddr);
			placeTel = aryTel.toArray(placeTel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public TowingListView_Field(Context mContext,TowingFieldData towingFieldData , Activity activity) {
		this.fData = towingFieldData;
		this.activity =activity;
		
		myInflater = LayoutInflater.from(mContext);
		isCustom = true;
		
		try {
			
			// Here the row count follows the address list's size rather than getDataCount.
			for (int i = 0; i < towingFieldData.getdAddress().size(); i++){
				aryName.add(towingFieldData.getdTowingNAME().get(i));
				aryAddr.add(towingFieldData.getdAddress().get(i));
				aryTel.add(towingFieldData.getdTEL_1().get(i));
				count = count + 1;
			}

			placeName = new CharSequence[count];
			placeAddr = new CharSequence[count];
			placeTel = new CharSequence[count];
			placeName = aryName.toArray(placeName);
			placeAddr = aryAddr.toArray(placeAddr);
			placeTel = aryTel.toArray(placeTel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * isCustom comes from the caller, and fData is kept so the custom map button can read
	 * coordinates.
	 */
	public TowingListView_Field(Context mContext,TowingFieldData towingFieldData , boolean isCustom , Activity activity) {
		this.fData = towingFieldData;
		this.activity =activity;
		
		myInflater = LayoutInflater.from(mContext);
		this.isCustom = isCustom;
		
		try {
			for (int i = 0; i < towingFieldData.getDataCount(); i++){
				aryName.add(towingFieldData.getdTowingNAME().get(i));
				aryAddr.add(towingFieldData.getdAddress().get(i));
				aryTel.add(towingFieldData.getdTEL_1().get(i));
				count = count + 1;
			}

			placeName = new CharSequence[count];
			placeAddr = new CharSequence[count];
			placeTel = new CharSequence[count];
			placeName = aryName.toArray(placeName);
			placeAddr = aryAddr.toArray(placeAddr);
			placeTel = aryTel.toArray(placeTel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces fData and rebuilds placeName, placeAddr, placeTel and count from it, so the rows
	 * and the custom map button read the same data.
	 */
	public void refresh (TowingFieldData towingFieldData) {
		this.fData = towingFieldData;
		aryName.clear();
		aryAddr.clear();
		aryTel.clear();
		count = 0;
		try {
			for (int i = 0; i < towingFieldData.getDataCount(); i++){
				aryName.add(towingFieldData.getdTowingNAME().get(i));
				aryAddr.add(towingFieldData.getdAddress().get(i));
				aryTel.add(towingFieldData.getdTEL_1().get(i));
				count = count + 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These run outside the try, so after a failing get the arrays hold exactly the rows read
		// before it, matching count.
		placeName = aryName.toArray(new CharSequence[count]);
		placeAddr = aryAddr.toArray(new CharSequence[count]);
		placeTel = aryTel.toArray(new CharSequence[count]);
		// Makes the ListView call getCount and getView again with the rebuilt arrays.
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return placeName[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View viewCell = convertView ;
		ViewTag mViewTag = null;
		
		ViewTagCell mViewTagCell = null;
		// A recycled row already carries a holder from an earlier call; because isCustom never
		// changes after construction, its tag is always the holder type for the current mode.
		if (convertView == null) {
			if (isCustom) {
			//用inflate函式載入xml檔
				viewCell = myInflater.inflate(
					R.layout.united_towfield_cell,null); 			
				mViewTagCell = new ViewTagCell(
				 (TextView) viewCell.findViewById(R.id.list_Places_Name), 
				 (TextView) viewCell.findViewById(R.id.list_Places_Addr), 
				 (TextView) viewCell.findViewById(R.id.list_Places_Tel), 
				 (ImageView) viewCell.findViewById(R.id.view_btn_tel), 
				 (ImageView) viewCell.findViewById(R.id.view_btn_map)); 			
				
				viewCell.setTag(mViewTagCell);
				
			}else{
			//用inflate函式載入xml檔
				viewCell = myInflater.inflate(
					R.layout.towing_02_field_listview, null);
			
            mViewTag = new ViewTag(
                    (TextView) viewCell.findViewById(R.id.list_Places_Name),
                    (TextView) viewCell.findViewById(R.id.list_Places_Addr),
                    (TextView) viewCell.findViewById(R.id.list_Places_Tel),
                    (ImageView) viewCell.findViewById(R.id.view_btn_tel),
                    (ImageView) viewCell.findViewById(R.id.view_btn_map));
		
			viewCell.setTag(mViewTag);
			
			}
		}else{
			if (isCustom) {
				mViewTagCell = (ViewTagCell)viewCell.getTag();
			}else{
				mViewTag = (ViewTag)viewCell.getTag();
			}
		}
		

		
        //商家名稱含有括弧,需換行
		String name = placeName[position].toString().replaceAll("\\(", "\n\\(");
		// Address and phone get the same rule as the name: a line break goes before every "(", so
		// "ABC(North)" shows as "ABC" then "(North)".
		String addr = placeAddr[position].toString().replaceAll("\\(", "\n\\(");
		String tel = placeTel[position].toString().replaceAll("\\(", "\n\\(");
		

		if (isCustom) {
			mViewTagCell.name.setText(name);
			mViewTagCell.addr.setText(addr);
			mViewTagCell.tel.setText(tel);
			
			// Listeners are set again on each bind because a recycled row may show a different
			// position.
			ButtonCellListener(mViewTagCell, position,activity,myInflater);
			
		}else{	
			mViewTag.name.setText(name);
			mViewTag.addr.setText(addr);
			mViewTag.tel.setText(tel);
			
			ButtonListener(mViewTag, position,cityName);
			ButtonListener(mViewTag, position,cityName);
			
		}
		
		
		// Only the custom layout gets colors set in code; the other layout keeps whatever its XML
		// sets.
		if (isCustom) {
			mViewTagCell.name.setTextColor(Color.BLUE);
			mViewTagCell.addr.setTextColor(Color.BLACK);
			mViewTagCell.tel.setTextColor(Color.BLACK);
		}

		return viewCell;
	}
	
	private void ButtonListener(ViewTag mViewTag, final int position,
			final String cityName) {
		ImageView btn_tel = mViewTag.btn_tel;
		ImageView btn_map = mViewTag.btn_map;

		// The listeners get references to the current arrays; after refresh, the next getView
		// passes the new ones.
		btn_tel.setOnClickListener(new TelButton_Click(position, placeTel,
				myInflater));

		btn_map.setOnClickListener(new MapButton_Click(position, placeName,
				placeAddr, placeTel, myInflater));
	}
	
	/**
	 * The tel button uses placeTel, like the non-custom row, but the map button reads fData at
	 * click time, so it follows the data passed to the latest refresh.
	 */
	private void ButtonCellListener(ViewTagCell mViewTagCell, final int position , final Activity activity,final LayoutInflater flater) {
		ImageView btn_tel = mViewTagCell.btn_tel;
		final ImageView btn_map = mViewTagCell.btn_map;

		btn_tel.setOnClickListener(new TelButton_Click(position, placeTel,myInflater));

		btn_map.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String lstrAddr = fData.getdAddress().get(position);	
				String ltowingName = fData.getdTowingNAME().get(position);
				String lLatitude = fData.getdLatitude().get(position);
				String lLongitude = fData.getdLongitude().get(position);
				
				// When UtilityLib.checkNetWork returns false, the click does nothing further here.
				if(UtilityLib.checkNetWork(v)){
					
					Intent mIntent_MapsMulti = new Intent(activity, UnitedTowFieldMapActivity.class);
					
					Bundle lbData = new Bundle();
					lbData.putString("Addr", lstrAddr);
					// Double.parseDouble throws NumberFormatException for blank or non-numeric
					// text, so the row's coordinates must be numeric for the map to open.
					lbData.putDouble("Longitude", Double.parseDouble(lLongitude));
					lbData.putDouble("Latitude", Double.parseDouble(lLatitude));
					mIntent_MapsMulti.putExtras(lbData);
					// Started through the inflater's Context, while the Intent itself was built
					// with the activity argument.
					flater.getContext().startActivity(mIntent_MapsMulti);
					
				}
			}
		});
	}

}
