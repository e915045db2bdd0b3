/*
 * Plain data holder with public fields for a content item's id, title, contributor and start and
 * end dates.
 */
package com.melrevia.biblereadinglibrary.model;

import android.database.Cursor;

import java.util.Date;

/*
 * Metadata of a content item in the feed.
 */
public class BRFContent {
	 
	public int    id;
	public String title;						//Full title
	public String contributor;
	public Date   startDate;					//Start date
	public Date   endDate;						//End date
	
	public BRFContent(Cursor ac) {
	}
	

 }
