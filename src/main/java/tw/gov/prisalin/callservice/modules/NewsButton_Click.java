/*
 * Click handler for one news row: it opens PushNewsActivity and passes the row's link as the
 * PUSH_URL extra.
 */
package tw.gov.prisalin.callservice.modules;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import tw.gov.prisalin.callservice.activities.PushNewsActivity;

/**
 *	relate to R.layout.hotnews_listview
 */
class NewsButton_Click implements View.OnClickListener {
	
	public final static String EXTRA_FIELDNAME = "";
	public final static String EXTRA_ADDR = "";
	
	private CharSequence [] contentSeq;
	private CharSequence [] xitemSeq;
	private CharSequence [] dateSeq;
	private int position;		
	private LayoutInflater flater;
	
	/**
	 * The arrays are the adapter's own, shared with it. position must stay a valid index into
	 * xitemSeq when the click arrives.
	 */
	NewsButton_Click(int _position, CharSequence [] _contentSeq, CharSequence [] _xitemSeq,
			CharSequence [] _dateSeq, LayoutInflater _flater	) {
		position = _position;
		contentSeq = _contentSeq;
		xitemSeq = _xitemSeq;
		dateSeq = _dateSeq;
		flater = _flater;		
	}

	@Override
	public void onClick(View vw) {
		Intent pushView = new Intent(vw.getContext(), PushNewsActivity.class);
		pushView.putExtra("PUSH_URL", xitemSeq[position].toString());
		// The Intent is built with the clicked view's context, but the activity is started from
		// the inflater's context.
		flater.getContext().startActivity(pushView);
	}
}
