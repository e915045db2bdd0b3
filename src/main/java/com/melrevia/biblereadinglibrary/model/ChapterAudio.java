/*
 * Holds one audio chapter, read from columns 3 to 6 of the cursor's current row; with no rows
 * every field stays zero or null.
 */
package com.melrevia.biblereadinglibrary.model;

import android.database.Cursor;

public class ChapterAudio  {
	public int zid;
	public float duration;
	public float startTime;
	public String name;
	
	public ChapterAudio(Cursor c) {
		if(c.getCount() > 0) {

			zid = c.getInt(3);
			duration = c.getFloat(4);		
			startTime = c.getFloat(5);
			name = c.getString(6);
		}
	}

}
