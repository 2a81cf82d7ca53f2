/*
 * Holds a row's text view so recycled rows skip the lookup.
 */
package npa.nv.work;

import android.widget.TextView;

class ResultViewTag {
	TextView name;

	public ResultViewTag(TextView n) {
		this.name = n;
	}

}
