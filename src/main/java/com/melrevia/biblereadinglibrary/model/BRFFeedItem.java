/*
 * Holds one feed-item record, built either empty or from the current row of a database cursor.
 */
package com.melrevia.biblereadinglibrary.model;

import android.database.Cursor;

import java.util.Date;

public class BRFFeedItem {

	public int GUID;
	public Date FromDate;
	public int Completed;
	public String FileName;
	
	/*Constructor
	 */
	public BRFFeedItem() {
		// A new item starts with Completed at 0.
		this.Completed = 0;
	}
	
	/*Constructor
	* @param ac Cursor positioned at the right feeditem record.
	*/

	public BRFFeedItem(Cursor ac) {
		// Column 0 is skipped; columns 1 to 4 give the GUID, the start date as epoch milliseconds,
		// the completion flag and the file name.
		this.GUID = ac.getInt(1);	
		this.FromDate = new Date (ac.getLong(2));
		this.Completed = ac.getInt(3);
		this.FileName = ac.getString(4);
	}
	 
}
