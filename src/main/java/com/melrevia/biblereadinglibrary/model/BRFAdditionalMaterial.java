/*
 * Holds one additional-material record, read field by field from a database cursor.
 */
package com.melrevia.biblereadinglibrary.model;

import android.database.Cursor;

public class BRFAdditionalMaterial {
	
	public int pk;
	public int ent;
	public int opt;
	public int id;
	public int read;
	public String html;		//Content
	public String title;	//Title
	
	/**
	 * Columns 0 to 6 are read by position, so the query must select them in this field order with
	 * the cursor already on the row.
	 */
	public BRFAdditionalMaterial(Cursor ac) {
		this.pk = ac.getInt(0);
		this.ent = ac.getInt(1);
		this.opt = ac.getInt(2);
		this.id = ac.getInt(3);
		this.read = ac.getInt(4);
		this.html = ac.getString(5);	
		this.title = ac.getString(6);
	}
}
