/*
 * Holds a single name TextView, assigned once in the constructor.
 */
package com.prisalin.towing;

import android.widget.TextView;

class NoteViewTag {
	TextView name;
	
	public NoteViewTag(TextView name) {
		super();
		this.name = name;
	}
}
