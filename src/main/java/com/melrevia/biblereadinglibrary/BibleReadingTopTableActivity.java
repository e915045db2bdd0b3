/*
 * Builds the app's top-level menu as a list whose rows depend on the edition flags reported by the
 * shared BibleReadingCommon instance, then routes each tap to a screen, a web page or a broadcast.
 * onCreate fills four index-aligned lists: titles, details, callback keys and additional material.
 * It turns the titles and details into a SimpleAdapter for the ListView, and the click listener
 * looks up the callback key at the tapped position to pick a show method. Most show methods just
 * start an activity. The web-page ones read an HTML asset through readTxt and pass it as the HTML
 * extra, some with a stylesheet asset prepended. showThisWeek finds today's reading, splits its
 * contents range into seven-day weeks and passes them on with the index of the week holding the
 * reading.
 */
package com.melrevia.biblereadinglibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melrevia.biblereadinglibrary.model.BRFAdditionalMaterial;
import com.melrevia.biblereadinglibrary.model.BRFReading;
import com.melrevia.biblereadinglibrary.model.BRFReflectionsAcknowledgement;
import com.melrevia.biblereadinglibrary.model.DatabaseControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Top menu screen; the lint suppression covers the SimpleDateFormat built without an explicit
 * Locale when parsing dated additional-material titles.
 */
@SuppressLint("SimpleDateFormat")
public class BibleReadingTopTableActivity extends BibleReadingBaseActivity
{
	/**
	 * Row titles. Index i in this list and in the three lists below always describes the same row,
	 * so every menu entry must add to all four in step, or taps would resolve to the wrong
	 * callback or material.
	 */
	private ArrayList<String> mTitles;
	/**
	 * Row subtitles shown under each title; an empty string where a row has none.
	 */
	private ArrayList<String> mDetails;
	/**
	 * Callback keys matched in the click listener; a key with no matching branch leaves its row
	 * with no effect when tapped.
	 */
	private ArrayList<String> mCallbacks;
	/**
	 * Material record per row; non-null only for rows keyed additionalMaterial:, which
	 * showAdditional reads by position.
	 */
	private ArrayList<BRFAdditionalMaterial> mAdditionals;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_table);
		
		ImageView topBanner = (ImageView) findViewById(R.id.topbanner);
		ImageView topLogo = (ImageView) findViewById(R.id.TopLogo);
		ImageView topLogoBig = (ImageView) findViewById(R.id.TopLogoBig);
		
		// Both streams start null so the close block below can skip whichever one was never
		// opened; if the first open throws, the second open is never attempted and both stay null.
		InputStream in = null;
		InputStream ls = null;
		try 
		{
			in = getBaseContext().getAssets().open("bg.png");
			ls = getBaseContext().getAssets().open("logo@2x.png");
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		topBanner.setImageDrawable(Drawable.createFromStream(in, null));
		
		boolean isReflections = BibleReadingCommon.getInstance().IsReflections();
		boolean isDayByDay = BibleReadingCommon.getInstance().IsDayByDay();
		boolean isGuidelines = BibleReadingCommon.getInstance().IsGuidelines();
		boolean isNewDaylight = BibleReadingCommon.getInstance().IsNewDaylight();
		boolean isNewDaylightLent = BibleReadingCommon.getInstance().IsNewDaylightLent();
		boolean isSUDailyBread = BibleReadingCommon.getInstance().IsSUDailyBread();
		boolean isSUEWG = BibleReadingCommon.getInstance().IsSUEWG();
		boolean isWakeUp = BibleReadingCommon.getInstance().IsWakeUp();
		boolean isWakeUpSpanish = BibleReadingCommon.getInstance().IsWakeUpSpanish();
		boolean isNightWhispers = BibleReadingCommon.getInstance().IsNightWhispers();
		boolean isNightWhispersSpanish = BibleReadingCommon.getInstance().IsNightWhispersSpanish();
		boolean isLentReflections = BibleReadingCommon.getInstance().IsLentReflections();
		boolean isAdventReflections = BibleReadingCommon.getInstance().IsAdventReflections();
		boolean isDailyPrayer = BibleReadingCommon.getInstance().IsDailyPrayer();
		boolean isSundayWorship = BibleReadingCommon.getInstance().IsSundayWorship();
        boolean isPsalms = BibleReadingCommon.getInstance().IsPsalms();
        boolean isTimeToPray = BibleReadingCommon.getInstance().IsTimeToPray();

		// The logo drawable is decoded before the streams are closed, because createFromStream
		// reads from the still-open stream.
		Drawable logoDrawable = Drawable.createFromStream(ls, null);
		try {
			if (in != null) in.close();
			if (ls != null) ls.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only one of the two logo views gets the image: the small logo for these three editions,
		// on a semi-transparent green (alpha B2 of FF) or an opaque white background, and the
		// large logo for every other edition.
		if( isDayByDay ) {
			topLogo.setBackgroundColor(Color.parseColor("#B2336633"));
			topLogo.setImageDrawable(logoDrawable);
		}
		else if( isNewDaylight || isGuidelines ) {
			topLogo.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
			topLogo.setImageDrawable(logoDrawable);
		} else {
			topLogoBig.setImageDrawable(logoDrawable);
		}

		mTitles = new ArrayList<String>();
		mDetails = new ArrayList<String>();
		mCallbacks = new ArrayList<String>();
		mAdditionals = new ArrayList<BRFAdditionalMaterial>();
		
		// The edition branches are exclusive and checked in this order, so a build reporting both
		// IsDailyPrayer and IsPsalms would get the daily-prayer menu only; the final else mixes
		// rows from several flags at once.
		if( isDailyPrayer ) {
			mTitles.add(getResources().getString(R.string.DPToday));
			mDetails.add(getResources().getString(R.string.DPTodaySubtitle));
			mCallbacks.add("today:");
			mAdditionals.add(null);
			mTitles.add(getResources().getString(R.string.DPBrowseAll));
			mDetails.add(getResources().getString(R.string.DPBrowseAllSubtitle));
			mCallbacks.add("DPBrowseAll:");
			mAdditionals.add(null);
			mTitles.add(getResources().getString(R.string.DPBookmarks));
			mDetails.add(getResources().getString(R.string.DPBookmarksSubtitle));
			mCallbacks.add("DPBookmarks:");
			mAdditionals.add(null);
			mTitles.add(getResources().getString(R.string.DPAboutThisApp));
			mDetails.add(getResources().getString(R.string.DPAboutThisAppSubtitle));
			mCallbacks.add("DPAbout:");
			mAdditionals.add(null);
			mTitles.add(getResources().getString(R.string.top_menu_subscriptions_title));
			mDetails.add(getResources().getString(R.string.top_menu_subscriptions_description));
			mCallbacks.add("subs:");
			mAdditionals.add(null);
			mTitles.add(getResources().getString(R.string.top_menu_other_church_house));
			mDetails.add("");
			mCallbacks.add("OtherChurchHouse:");
			mAdditionals.add(null);

			// The switch row's label names the mode a tap will switch to: with the ContemporaryDP
			// preference true (its default when unset) it offers the traditional form. The label
			// is fixed when onCreate runs, so it shows DPSwitch's toggle only after the menu is
			// built again.
			SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			boolean contemporary = sp.getBoolean(getPackageName() + "ContemporaryDP", true);
			if( contemporary ) {
				mTitles.add(getResources().getString(R.string.DPSwitchTrad));
				mDetails.add(getResources().getString(R.string.DPSwitchTradSubtitle));
			} else {
				mTitles.add(getResources().getString(R.string.DPSwitchComp));
				mDetails.add(getResources().getString(R.string.DPSwitchCompSubTitle));
			}
			mCallbacks.add("DPSwitch:");
			mAdditionals.add(null);
			
			mTitles.add(getResources().getString(R.string.DPTimeOptions));
			mDetails.add(getResources().getString(R.string.DPTimeOptionsSubtitle));
			mCallbacks.add("TimeOptions:");
			mAdditionals.add(null);
		} 
        else if( isTimeToPray ) {
            mTitles.add(getResources().getString(R.string.DPToday));
            mDetails.add(getResources().getString(R.string.TTPTodaySubtitle));
            mCallbacks.add("today:");
            mAdditionals.add(null);
            mTitles.add(getResources().getString(R.string.DPBrowseAll));
            mDetails.add(getResources().getString(R.string.DPBrowseAllSubtitle));
            mCallbacks.add("DPBrowseAll:");
            mAdditionals.add(null);
            mTitles.add(getResources().getString(R.string.DPBookmarks));
            mDetails.add(getResources().getString(R.string.DPBookmarksSubtitle));
            mCallbacks.add("DPBookmarks:");
            mAdditionals.add(null);
            mTitles.add(getResources().getString(R.string.TTPPrayerResources));
            mDetails.add(getResources().getString(R.string.TTPPrayerResourcesSubtitle));
            mCallbacks.add("TTPPrayerResources:");
            mAdditionals.add(null);
            mTitles.add(getResources().getString(R.string.TTPAboutThisApp));
            mDetails.add(getResources().getString(R.string.TTPAboutThisAppSubtitle));
            mCallbacks.add("TTPAboutThisApp:");
            mAdditionals.add(null);
            mTitles.add(getResources().getString(R.string.top_menu_other_church_house));
            mDetails.add("");
            mCallbacks.add("OtherChurchHouse:");
            mAdditionals.add(null);
        }
		else if( isSundayWorship ) {
			mTitles.add(getResources().getString(R.string.SWThisSunday));
			mDetails.add(getResources().getString(R.string.SWThisSundaySubtitle));
			mCallbacks.add("today:");
			mAdditionals.add(null);
			mTitles.add(getResources().getString(R.string.SWBrowseAll));
			mDetails.add(getResources().getString(R.string.SWBrowseAllSubtitle));
			mCallbacks.add("DPBrowseAll:");
			mAdditionals.add(null);
			mTitles.add(getResources().getString(R.string.SWBookmarks));
			mDetails.add(getResources().getString(R.string.SWBookmarksSubtitle));
			mCallbacks.add("DPBookmarks:");
			mAdditionals.add(null);
			mTitles.add(getResources().getString(R.string.SWAboutThisApp));
			mDetails.add(getResources().getString(R.string.SWAboutThisAppSubtitle));
			mCallbacks.add("DPAbout:");
			mAdditionals.add(null);
			mTitles.add(getResources().getString(R.string.top_menu_subscriptions_title));
			mDetails.add(getResources().getString(R.string.top_menu_subscriptions_description));
			mCallbacks.add("subs:");
			mAdditionals.add(null);
			mTitles.add(getResources().getString(R.string.top_menu_other_church_house));
			mDetails.add("");
			mCallbacks.add("OtherChurchHouse:");
			mAdditionals.add(null);
		}
        else if( isPsalms ) {
            mTitles.add(getResources().getString(R.string.PsalmsBrowseByPsalms));
            mDetails.add(getResources().getString(R.string.PsalmsBrowseByPsalmsSubtitle));
            mCallbacks.add("PsalmsBrowseByPsalm:");
            mAdditionals.add(null);
            mTitles.add(getResources().getString(R.string.PsalmsBrowseByDate));
            mDetails.add(getResources().getString(R.string.PsalmsBrowseByDateSubtitle));
            mCallbacks.add("PsalmsBrowseByDate:");
            mAdditionals.add(null);
            mTitles.add(getResources().getString(R.string.PsalmsIntroduction));
            mDetails.add(getResources().getString(R.string.PsalmsIntroductionSubtitle));
            mCallbacks.add("PsalmsIntroduction:");
            mAdditionals.add(null);
            mTitles.add(getResources().getString(R.string.browse_menu_contributors_title));
            mDetails.add("");
            mCallbacks.add("contributors:");
            mAdditionals.add(null);
            mTitles.add(getResources().getString(R.string.top_menu_favourites_title));
            mDetails.add("");
            mCallbacks.add("bookmarks:");
            mAdditionals.add(null);
            mTitles.add(getResources().getString(R.string.top_menu_other_church_house));
            mDetails.add("");
            mCallbacks.add("OtherChurchHouse:");
            mAdditionals.add(null);
            mTitles.add(getResources().getString(R.string.top_menu_todays_reading_title));
            mDetails.add("");
            mCallbacks.add("today:");
            mAdditionals.add(null);
            mTitles.add(getResources().getString(R.string.help_credits));
            mDetails.add("");
            mCallbacks.add("HelpCredits:");
            mAdditionals.add(null);
        }
		else {
			// Contents-style editions get contents and browse rows; every other edition reaching
			// this branch gets a single date row instead.
			if( isReflections || isDayByDay || isGuidelines || isNewDaylight || isAdventReflections ) {
				mTitles.add(getResources().getString(R.string.top_menu_contents_title));
				mDetails.add(getResources().getString(R.string.top_menu_contents_description));
				mCallbacks.add("contents:");
				mAdditionals.add(null);

				mTitles.add(getResources().getString(R.string.top_menu_browse_title));
				mDetails.add(getResources().getString(R.string.top_menu_browse_description));
				mCallbacks.add("browse:");
				mAdditionals.add(null);
			} else {
				mTitles.add(getResources().getString(R.string.top_menu_date_title));
				mDetails.add(getResources().getString(R.string.top_menu_date_description));
				mCallbacks.add("date:");
				mAdditionals.add(null);
			}
			
			// Reading lists and favourites appear only for editions that are none of these four
			// reflection kinds.
			if( !isReflections && !isDayByDay && !isLentReflections && !isAdventReflections ) {
				mTitles.add(getResources().getString(R.string.top_menu_readings_title));
				mDetails.add(getResources().getString(R.string.top_menu_readings_description));
				mCallbacks.add("bibleReadings:");
				mAdditionals.add(null);

				mTitles.add(getResources().getString(R.string.top_menu_favourites_title));
				mDetails.add(getResources().getString(R.string.top_menu_favourites_description));
				mCallbacks.add("bookmarks:");
				mAdditionals.add(null);
			} 
			
			if( isNewDaylightLent ) {
				mTitles.add("Lent study questions");
				mDetails.add("");
				mCallbacks.add("BRFLent:");
				mAdditionals.add(null);
			} 

			// Editions with seasonal content skip the general subscriptions row; Lent reflections
			// add their own unlock row just below, which still routes to subs:.
			if( !isAdventReflections && !isLentReflections && !isNewDaylightLent) {
				mTitles.add(getResources().getString(R.string.top_menu_subscriptions_title));
				mDetails.add(getResources().getString(R.string.top_menu_subscriptions_description));
				mCallbacks.add("subs:");
				mAdditionals.add(null);
			}
			
			if( isLentReflections ) {
				mTitles.add("Unlock Lent 2018");
				mDetails.add("Purchase or restore Lent 2018 content");
				mCallbacks.add("subs:");
				mAdditionals.add(null);
			}
			
			// Lent and Advent reflections each get their own usage, prayer-resource and link rows;
			// both map the prayer resources to DPRLent:.
			if( isLentReflections ) {
				mTitles.add(getResources().getString(R.string.top_menu_using_lent));
				mDetails.add("");
				mCallbacks.add("UsingLentReflections:");
				mAdditionals.add(null);

				mTitles.add(getResources().getString(R.string.top_menu_lent_daily_prayer_resources));
				mDetails.add("");
				mCallbacks.add("DPRLent:");
				mAdditionals.add(null);
				
				mTitles.add(getResources().getString(R.string.top_menu_acknowledgements_title));
				mDetails.add("");
				mCallbacks.add("AcknowledgementsReflections:");
				mAdditionals.add(null);
				
				mTitles.add(getResources().getString(R.string.top_menu_other_church_house));
				mDetails.add("");
				mCallbacks.add("OtherChurchHouse:");
				mAdditionals.add(null);
			}

			if( isAdventReflections ) {
				mTitles.add(getResources().getString(R.string.top_menu_using_advent));
				mDetails.add("");
				mCallbacks.add("UsingAdventReflections:");
				mAdditionals.add(null);

				mTitles.add(getResources().getString(R.string.top_menu_lent_daily_prayer_resources));
				mDetails.add("");
				mCallbacks.add("DPRLent:");
				mAdditionals.add(null);

				mTitles.add(getResources().getString(R.string.top_menu_other_church_house));
				mDetails.add("");
				mCallbacks.add("OtherChurchHouse:");
				mAdditionals.add(null);
			}

			if( isReflections ) {
				mTitles.add(getResources().getString(R.string.top_menu_using_title));
				mDetails.add("");
				mCallbacks.add("UsingReflections:");
				mAdditionals.add(null);

				mTitles.add(getResources().getString(R.string.top_menu_acknowledgements_title));
				mDetails.add("");
				mCallbacks.add("AcknowledgementsReflections:");
				mAdditionals.add(null);
			}
			
			if( isDayByDay ||  isGuidelines || isNewDaylight || isReflections || isLentReflections || isAdventReflections ) {
				mTitles.add(getResources().getString(R.string.help_credits));
				mDetails.add("");
				mCallbacks.add("HelpCredits:");
				mAdditionals.add(null);
			}
			
			if( isSUDailyBread ) {
				mTitles.add(getResources().getString(R.string.top_menu_about_daily_bread_title));
				mDetails.add(getResources().getString(R.string.top_menu_about_daily_bread_title));
				mCallbacks.add("AboutDB:");
				mAdditionals.add(null);
			}
			
			if( isSUEWG ) {
				mTitles.add(getResources().getString(R.string.top_menu_about_ewg));
				mDetails.add(getResources().getString(R.string.top_menu_about_ewg));
				mCallbacks.add("AboutDB:");
				mAdditionals.add(null);
			}
			
			if( isWakeUp || isWakeUpSpanish || isNightWhispers || isNightWhispersSpanish ) {
				mTitles.add(getResources().getString(R.string.top_menu_vr_writes_title));
				mDetails.add(getResources().getString(R.string.top_menu_vr_writes_description));
				mCallbacks.add("VRFwrites");
				mAdditionals.add(null);
			}
			
			// Additional material is listed only for these three editions. The loop reads from the
			// cursor's current row without calling moveToFirst, and stops once isAfterLast reports
			// true.
			if( isDayByDay || isGuidelines || isNewDaylight ) {
				Cursor data = DatabaseControl.getInstance().getAdditionalMaterial();
				BRFAdditionalMaterial old = null;
				
				while( data.isAfterLast() == false ) {
					BRFAdditionalMaterial adm = new BRFAdditionalMaterial(data);
					
					// Titles carrying a "[dd-MM-yyyy]" date are held back; the last one already due is shown at the end
					if( adm.title.contains("[") && adm.title.contains("]") ) {
						// For a title "Notes [dd-MM-yyyy]", the text between the first [ and the
						// first ] is parsed as day-month-year at local midnight; once the current
						// time reaches that instant, the entry becomes the candidate. A later due
						// entry in cursor order replaces an earlier one, so the one kept is the
						// last due in row order, not the one with the latest date. A date that
						// fails to parse is logged and that entry is dropped.
						int s = adm.title.indexOf("[");
						int e = adm.title.indexOf("]");
						
						String dateStr = adm.title.substring(s + 1, e);
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

						try {
							Date d = dateFormat.parse(dateStr);
							if( System.currentTimeMillis() >= d.getTime() ) {
								old = adm;
							}
						} catch (ParseException e1) {
							Log.d("Error converting", dateStr);
							e1.printStackTrace();
						}
					} else if( mTitles.contains(adm.title) == false ) {

						// Undated titles are added only if no row with the same text exists yet,
						// built-in rows included, so repeated titles from the table collapse into
						// the first.
						mTitles.add(adm.title);
						mDetails.add("");
						mCallbacks.add("additionalMaterial:");
						mAdditionals.add(adm);
					}
					
					data.moveToNext();
				}
				data.close();
				
				// The held-back entry is appended after all undated ones with its bracketed date
				// cut off: "Notes [..]" becomes "Notes " with the trailing space kept. The record
				// itself still carries the full title.
				if( old != null ) {
					int s = old.title.indexOf("[");
				
					if( s != -1 ) {
						mTitles.add(old.title.substring(0, s));
					} else {
						mTitles.add(old.title);
					}
					mDetails.add("");
					mCallbacks.add("additionalMaterial:");
					mAdditionals.add(old);
				}
			}
			
			// The today row is added for every edition in this branch, after any additional
			// material; the this-week row follows only for Reflections.
			mTitles.add(getResources().getString(R.string.top_menu_todays_reading_title));
			mDetails.add("");
			mCallbacks.add("today:");
			mAdditionals.add(null);
	
			if( isReflections ) {
				mTitles.add(getResources().getString(R.string.top_menu_this_weeks_reflection_title));
				mDetails.add("");
				mCallbacks.add("thisWeek:");
				mAdditionals.add(null);
			}
		}

		// Each map feeds one row. choice_image always holds the string "0", so SimpleAdapter
		// parses it as resource id 0 for every row's image view.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		for( int inx = 0; inx < mTitles.size(); inx++) {
		    Map<String, Object> m = new HashMap<String, Object>();
		    m.put("choice_title", mTitles.get(inx));
		    m.put("choice_description", mDetails.get(inx));
		    m.put("choice_image", "0");
		    list.add(m);
		}

		// from and to pair up by index: map key i is bound to view id i in listitem_top_table.
		String[] from = { "choice_image", "choice_title", "choice_description" };
		int[] to = { R.id.choice_image, R.id.choice_title, R.id.choice_description };

		SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), list, R.layout.listitem_top_table, from, to);
		ListView lv = (ListView) findViewById(R.id.top_table_items);
		
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the callback list directly; this holds because the adapter rows
				// were built from mTitles in the same order and no header rows are added to the
				// list view.
				String subTable = mCallbacks.get(position);
				
				// compareTo returning 0 means the strings are equal, so keys match exactly,
				// trailing colon included.
				if( subTable.compareTo("bibleReadings:") == 0 ) {
					showMain();
				} else if( subTable.compareTo("date:") == 0 ) {
					showDate();
				} else if( subTable.compareTo("today:") == 0 ) {
					showToday();
				} else if( subTable.compareTo("thisWeek:") == 0 ) {
					showThisWeek();
				} else if( subTable.compareTo("bookmarks:") == 0 ) {
					showBookmarks();
				} else if( subTable.compareTo("contributors:") == 0 ) {
					showContributors();
				} else if( subTable.compareTo("contents:") == 0 ) {
					showContents();
				} else if( subTable.compareTo("HelpCredits:") == 0 ) {
					showHelpCredits();
				} else if( subTable.compareTo("browse:") == 0 ) {
					showBrowse();
				} else if( subTable.compareTo("BRFLent:") == 0 ) {
					showBRFLent();
				} else if( subTable.compareTo("additionalMaterial:") == 0 ) {
					// The position is passed on so showAdditional can read both the shown title
					// and the material record for that row.
					showAdditional(position);
				} else if( subTable.compareTo("AboutDB:") == 0 ) {
					showAbout();
				} else if( subTable.compareTo("subs:") == 0 ) {
					showSubscription();
				} else if( subTable.compareTo("AcknowledgementsReflections:") == 0 ) {
					showAcknowledgements();
				} else if( subTable.compareTo("UsingLentReflections:") == 0 ) {
					showLentUsing();
				} else if( subTable.compareTo("OtherChurchHouse:") == 0 ) {
					otherChurchTimes();
				} else if( subTable.compareTo("DPRLent:") == 0 ) {
					showDPRLent();
				} else if( subTable.compareTo("UsingReflections:") == 0 ) {
					showUsing();
				} else if( subTable.compareTo("DPBookmarks:") == 0 ) {
					DPBookmarks();
				} else if( subTable.compareTo("DPAbout:") == 0 ) {
					DPAbout();
				} else if( subTable.compareTo("DPSwitch:") == 0 ) {
					DPSwitch();
				} else if( subTable.compareTo("DPBrowseAll:") == 0 ) {
					// Browse-all for daily prayer, time to pray and Sunday worship reuses the
					// plain date list.
					showDate();
				} else if( subTable.compareTo("TimeOptions:") == 0 ) {
					showTimeOptions();
				} else if( subTable.compareTo("PsalmsBrowseByPsalm:") == 0 ) {
                    showPsalmReadings();
                } else if( subTable.compareTo("PsalmsBrowseByDate:") == 0 ) {
                    showPsalmDates();
                } else if( subTable.compareTo("PsalmsIntroduction:") == 0 ) {
                    showPsalmUsing();
                } else if( subTable.compareTo("UsingAdventReflections:") == 0 ) {
                    showReflectionAdvent();
                } else if( subTable.compareTo("TTPPrayerResources:") == 0 ) {
                    showTTPPrayerResources();
                } else if( subTable.compareTo("TTPAboutThisApp:") == 0 ) {
                    showTTPAboutThisApp();
                }
			  }
		});
	}
	
	/**
	 * Builds the acknowledgements page from the element named Acknowledgements, prefixed with the
	 * edition's stylesheet asset with its newlines removed, and hands both to the web activity as
	 * one HTML string.
	 */
	private void showAcknowledgements() {
		BRFReflectionsAcknowledgement acknowledgement = new BRFReflectionsAcknowledgement(BibleReadingTopTableActivity.this);

		Intent myIntent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
		String text = acknowledgement.getElement("Acknowledgements");
		String css = readTxt(BibleReadingCommon.getInstance().CSSName());
		css = css.replace("\n", "");
		
		myIntent.putExtra("HTML", css + text);
		startActivity(myIntent);
	}
	
	private void showThisWeek() {
		// tableDate turns the current time in milliseconds into the table's date units, and the
		// reading is queried with a window of 86400, one day in seconds, either side. The
		// reading's own timestamp, not today, then selects the contents entry, so the weeks are
		// built around the date the reading is stored under.
		long date = BibleReadingCommon.tableDate(System.currentTimeMillis());
		Cursor cursor = DatabaseControl.getInstance().getOnThisData(date - 24 * 60 * 60, date + 24 * 60 * 60);
		BRFReading reading = new BRFReading(cursor);
		
		date = BibleReadingCommon.tableDate(reading.timestamp);
		cursor.close();
		cursor = DatabaseControl.getInstance().getContents(date, date);
		cursor.moveToFirst();
		
		long start = 0;
		long end = 0;
		long span = 0;
		
		ArrayList<ArrayList<Date>> weeks = new ArrayList<ArrayList<Date>>();		
		// -1 until the week holding the reading is known.
		int pos = -1;
		
		// Columns 4 and 5 of the contents row hold its end and start dates in table units; columns
		// 3, 6 and 7 are read later for the intent.
		end = cursor.getLong(4);
		start = cursor.getLong(5);
		
		// One day is added because the end date is inclusive. For example, start S and end S plus
		// 13 days give a span of 14 days, so the loop below builds two weeks: S to S plus 6 days,
		// then S plus 7 to S plus 13.
		span = end - start + 24 * 60 * 60;
	
		if( span > 7 * 24 * 60 * 60  ) {
			long iv = 0;
			long nd = 0;
			// Stored dates are seconds since 2001-01-01 UTC
			Date last = new Date(start * 1000 + BibleReadingCommon.SINCE_1ST_JAN);
			
			// nd is the span in whole days and the loop steps by seven, so a 10-day span still
			// yields two weeks, the second running past the end date.
			nd = span / (24 * 60 *  60);
			
			while( iv < nd ) {
				ArrayList<Date> ad = new ArrayList<Date>();
				
				ad.add(last);
				
				// pos is set at most once, at the first week that starts after the reading's date.
				// It then points at the week before it, the one holding the reading.
				if( BibleReadingCommon.tableDate(last.getTime()) > date && pos == -1 ) {
					if( weeks.size() > 0 ) {
						pos = weeks.size() - 1;
					}
				}
				
				// Each week is a pair of dates, its first day and that day plus six days; the next
				// week then starts one day after the pair's end. Both millisecond products fit in
				// an int.
				last = new Date(last.getTime() + 6 * 24 * 60 * 60 * 1000);
				ad.add(last);
				
				last = new Date(last.getTime() + 24 * 60 * 60 * 1000);
				
				weeks.add(ad);
				iv += 7;
			}
		} else {
			// A span of seven days or less becomes a single week with the stored start and end
			// dates, and POSITION will be 0.
			Date st = new Date(start * 1000 + BibleReadingCommon.SINCE_1ST_JAN);
			Date en = new Date(end * 1000 + BibleReadingCommon.SINCE_1ST_JAN);

			ArrayList<Date> ad = new ArrayList<Date>();
			
			ad.add(st);
			ad.add(en);
			
			weeks.add(ad);
		}
		
		Intent myIntent = new Intent(getBaseContext(), BibleReadingSingleWeekActivity.class);
		// ArrayList and Date are both Serializable, so the whole list travels as one serializable
		// extra.
		myIntent.putExtra("WEEKS", weeks);
		
		myIntent.putExtra("CONTRIBUTOR", cursor.getString(6));
		myIntent.putExtra("TITLE", cursor.getString(7));
		myIntent.putExtra("ID", cursor.getInt(3));
		
		// The raw table-unit dates are passed alongside the converted weeks.
		myIntent.putExtra("ENDDATE", cursor.getLong(4));
		myIntent.putExtra("STARTDATE", cursor.getLong(5));
		
		// No week starts after the reading (it is in the last week, or the span is one week).
		myIntent.putExtra("POSITION", pos == -1 ? weeks.size() - 1 : pos);

		// The cursor is closed only after all its columns have been copied into the intent.
		cursor.close();
		startActivity(myIntent);
	}
	
	private void showAbout() {
		Intent myIntent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
		// Both about rows share the AboutDB: key, so the page is chosen here: the EWG edition
		// replaces the default text with its own asset.
		String text = readTxt("AboutDB.html");
		text = text.replace("\n", "");

		if( BibleReadingCommon.getInstance().IsSUEWG() ) {
			text = readTxt("AboutEWG.html");
			text = text.replace("\n", "");
		}

		myIntent.putExtra("HTML", text);
		startActivity(myIntent);
	}
	
	private void showHelpCredits() {
		Intent myIntent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
		String text = readTxt("credits.html");
		text = text.replace("\n", "");
		
		myIntent.putExtra("HTML", text);
		startActivity(myIntent);
	}

    private void otherChurchTimes() {
        // resolveActivity guards the launch: with no app able to view the link, the tap does
        // nothing rather than throwing ActivityNotFoundException.
        Uri uri = Uri.parse("https://www.publisher-one.example/apps");

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

	private void showAdditional(int position) {
		String title = mTitles.get(position);
		
		// A material row with this exact title opens a remote page through the URL extra instead
		// of local HTML; any other row reaching here needs a non-null record in mAdditionals at
		// this position.
		if( title.compareTo("Other BRF apps") == 0 ) {
			Intent myIntent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
			myIntent.putExtra("URL", "https://www.publisher-two.example/collections/apps");
			startActivity(myIntent);
		} else {
			Intent myIntent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
			BRFAdditionalMaterial adm = mAdditionals.get(position);
			String css = readTxt(BibleReadingCommon.getInstance().CSSName());
			css = css.replace("\n", "");
			
			myIntent.putExtra("HTML", css + adm.html);
			startActivity(myIntent);
		}
	}
	
	/**
	 * Reads an asset one byte at a time into memory and decodes it with the platform default
	 * charset. If the asset cannot be opened or read, the error is printed and whatever was read
	 * so far is returned, which is an empty string when opening failed, so callers never get an
	 * exception.
	 */
	private String readTxt(String fname) {
	    InputStream inputStream;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try 
		{
			inputStream = getAssets().open(fname);
			int i = inputStream.read();
			
			while (i != -1)
			{
			    byteArrayOutputStream.write(i);
			    i = inputStream.read();
			}
			inputStream.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return byteArrayOutputStream.toString();
		
	}
	
	private void showSubscription() {
		Intent myIntent = new Intent(BibleReadingTopTableActivity.this, BibleReadingSubscriptionActivity.class);
		this.startActivity(myIntent);
	}

	private void showUsing() {
		Intent myIntent = new Intent(BibleReadingTopTableActivity.this, BibleReadingUsingReflections.class);
		this.startActivity(myIntent);
	}

	private void showDPRLent() {
		Intent myIntent = new Intent(BibleReadingTopTableActivity.this, BibleReadingDPRLentReflections.class);
		this.startActivity(myIntent);
	}

    private void showReflectionAdvent() {
        Intent myIntent = new Intent(BibleReadingTopTableActivity.this, BibleReadingUsingAdventReflections.class);
        startActivity(myIntent);
    }

	private void showLentUsing() {
		Intent myIntent = new Intent(BibleReadingTopTableActivity.this, BibleReadingUsingLentReflections.class);
		this.startActivity(myIntent);
	}

	private void showBrowse() {
		Intent myIntent = new Intent(BibleReadingTopTableActivity.this, BibleReadingBrowseActivity.class);
		this.startActivity(myIntent);
	}
	
	private void showBRFLent() {
		Intent myIntent = new Intent(BibleReadingTopTableActivity.this, BibleReadingBRFLentActivity.class);
		this.startActivity(myIntent);
	}

	private void showMain() {
		Intent myIntent = new Intent(BibleReadingTopTableActivity.this, BibleReadingMainReadingsActivity.class);
		this.startActivity(myIntent);
	}
	
	private void showDate() {
		Intent myIntent = new Intent(BibleReadingTopTableActivity.this, BibleReadingDateListActivity.class);
		BibleReadingTopTableActivity.this.startActivity(myIntent);
	}
	
	private void showToday() {
		// Today is requested by a local broadcast of NEWREADINGACTION within this process; this
		// method starts no activity itself, so whichever receiver is registered for that action
		// does the navigation.
		Intent myIntent = new Intent(BibleReadingBaseActivity.NEWREADINGACTION);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(myIntent);
	}
	
	private void showBookmarks() {
		Intent myIntent = new Intent(getBaseContext(), BibleReadingBookReadingsActivity.class);
		
		// Only the presence of the BOOKMARKS key is carried; its value is empty. DPBookmarks sends
		// the same intent.
		myIntent.putExtra("BOOKMARKS", "");
		this.startActivity(myIntent);
	}
	
	private void showContributors() {
		Intent myIntent = new Intent(BibleReadingTopTableActivity.this, BibleReadingContributorActivity.class);
		this.startActivity(myIntent);
	}

	private void DPBookmarks() {
		Intent myIntent = new Intent(getBaseContext(), BibleReadingBookReadingsActivity.class);
		
		myIntent.putExtra("BOOKMARKS", "");
		this.startActivity(myIntent);
	}
	
	private void DPAbout() {
		Intent myIntent = new Intent(getBaseContext(), BibleReadingWebActivity.class);
		// Daily prayer and Sunday worship both map their about rows to this help page.
		String text = readTxt("HelpDP.html");
		text = text.replace("\n", "");
		
		myIntent.putExtra("HTML", text);
		startActivity(myIntent);
	}

	private void DPSwitch() {
		// Flips the ContemporaryDP preference, which defaults to true when unset. commit writes it
		// synchronously, so the new value is already stored when showToday sends its broadcast.
		SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		boolean contemporary = sp.getBoolean(getPackageName() + "ContemporaryDP", true);
		contemporary = !contemporary;
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(getPackageName() + "ContemporaryDP", contemporary);
		editor.commit();
		
		showToday();
	}
	
	private void showTimeOptions() {
		Intent myIntent = new Intent(BibleReadingTopTableActivity.this, BibleReadingTimeOptions.class);
		this.startActivity(myIntent);
	}

    private void showContents() {
        Intent myIntent = new Intent(BibleReadingTopTableActivity.this, BibleReadingContentsActivity.class);
        startActivity(myIntent);
    }
    
    private void showPsalmReadings() {
        Intent myIntent = new Intent(getBaseContext(), BibleReadingBookReadingsActivity.class);
        
        // PSALMS, like BOOKMARKS, is passed as a key with an empty value.
        myIntent.putExtra("PSALMS", "");
        startActivity(myIntent);
    }

    private void showPsalmDates() {
        Intent myIntent = new Intent(getBaseContext(), BibleReadingPsalmDateListActivity.class);
        
        myIntent.putExtra("PSALMS", "");
        startActivity(myIntent);
    }

    private void showPsalmUsing() {
        Intent myIntent = new Intent(BibleReadingTopTableActivity.this, BibleReadingUsingPsalmReflections.class);
        startActivity(myIntent);
    }
    
    private void showTTPPrayerResources() {
        Intent myIntent = new Intent(BibleReadingTopTableActivity.this, BibleReadingTTPPrayerResources.class);
        startActivity(myIntent);
    }

    private void showTTPAboutThisApp() {
        Intent myIntent = new Intent(BibleReadingTopTableActivity.this, BibleReadingTTPAbout.class);
        startActivity(myIntent);
    }
}
