/*
 * Builds one reading from the current row of a database cursor and turns it into an HTML page for
 * display. The constructor picks a column layout from the active publication in
 * BibleReadingCommon. The three prayer publications (daily prayer, Sunday worship and time to
 * pray) hand the row to DailyPrayerData and keep only the first three columns. Every other
 * publication reads twelve columns, including the raw reading text. getFormattedText then builds
 * the page in one of three ways: a psalm page merged with an asset file, a morning prayer layout
 * built from BRFMorningPrayer sections, or a prayer HTML variant with its links rewritten and
 * offline access limited by subscription. The result is always flattened into single-line HTML
 * with single quotes.
 */
package com.melrevia.biblereadinglibrary.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.melrevia.biblereadinglibrary.BibleReadingCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields are public and are set only by the constructor. A field that the active publication's
 * branch does not read keeps its default of 0 or null.
 */
@SuppressLint("SimpleDateFormat")
public class BRFReading {
	/**
	 * pk, ent and opt come from columns 0 to 2 in both constructor branches.
	 */
	public int       pk;
	public int       ent;
	public int       opt;
	/**
	 * For prayer publications this holds the set ID from DailyPrayerData; otherwise it holds
	 * column 3.
	 */
	public int       id;
	/**
	 * Set only in the non-prayer branch, from column 4.
	 */
	public int       duration;
	/**
	 * Milliseconds since the 1970 epoch. Every date getter below formats this value.
	 */
	public long      timestamp;
	public String    cssFamily;
	public String    contributor;
	public String    otherDateInfo;
	public String    ref;
	/**
	 * Reading HTML with paragraph separators stripped. It is read by getFormattedText and
	 * isSeries.
	 */
	public String	 theData;
	public String	 title;
    /**
     * Set only for prayer publications. getFormattedText takes one of its six HTML variants from
     * it.
     */
    public DailyPrayerData dailyPrayerData;

	/**
	 * Reads whatever row the cursor is positioned on, so the caller must move the cursor first. A
	 * null cursor leaves every field at its default.
	 */
	public BRFReading(Cursor c) {
		if(c == null) return;
        if(BibleReadingCommon.getInstance().IsDailyPrayer() || BibleReadingCommon.getInstance().IsSundayWorship() || BibleReadingCommon.getInstance().IsTimeToPray()) {
            // Built before the row count is checked, so an empty cursor still gives
            // DailyPrayerData's no-data HTML for the page.
            dailyPrayerData = new DailyPrayerData(c);
            if (c.getCount() > 0) {
                pk = c.getInt(0);
                ent = c.getInt(1);
                opt = c.getInt(2);
                // Timestamp and id come from the prayer data, which reads its own columns starting
                // at index 3.
                timestamp = dailyPrayerData.timestamp;
                id = dailyPrayerData.setID;
            }
        }
		else
        {
            Log.d( "LENT", "BRFReading(Cursor c): " + c.getColumnCount());
            if(c.getCount() > 0){
                pk             = c.getInt(0);
                ent            = c.getInt(1);
                opt            = c.getInt(2);
                id             = c.getInt(3);
                duration       = c.getInt(4);
                //the database stores seconds since 1 Jan 2001; convert to milliseconds since 1 Jan 1970
                timestamp      = c.getLong(5) * 1000 + BibleReadingCommon.SINCE_1ST_JAN;
                cssFamily      = c.getString(6);
                contributor    = c.getString(7);
                otherDateInfo  = c.getString(8);
                ref            = c.getString(9);
                String rawData = c.getString(10);
                // When there is no separator, the text is used unchanged.
                if(rawData.indexOf(0x2029) == -1) {
                    theData = rawData;
                } else {
                    //strip each paragraph separator (U+2029) together with the character before it, if any
                    int pos = rawData.indexOf(0x2029);
                    // Each pass removes the separator (and the character before it) and searches
                    // again, so the loop ends once no separator is left. Example: "ab" + U+2029 +
                    // "c" becomes "ac".
                    while(pos >= 0) {
                        rawData = rawData.substring(0, Math.max(pos - 1, 0)) + rawData.substring(pos + 1);
                        pos = rawData.indexOf(0x2029);
                    }
                    theData = rawData;
                }
                title          = c.getString(11);
            }
        }
	}

	/**
	 * Uses the default locale's default date style. The long timestamp is formatted as
	 * milliseconds since the epoch.
	 */
	public String getFormattedDate() {
		DateFormat dateFormat = DateFormat.getDateInstance();
		return dateFormat.format(this.timestamp);
      }
	/**
	 * Full weekday name, day number without padding, full month name and a four-digit year, in the
	 * default locale and time zone.
	 */
	public String getAudioFileFormattedDate() {
		Format f = new SimpleDateFormat("EEEE d MMMM yyyy");
        return f.format(new Date(this.timestamp));
	}

    /**
     * Four-digit year of the timestamp in the default time zone.
     */
    public String getYear() {
        Format f = new SimpleDateFormat("yyyy");
        return f.format(new Date(this.timestamp));
    }

    /**
     * Full month name of the timestamp in the default locale.
     */
    public String getMonth() {
        Format f = new SimpleDateFormat("MMMM");
        return f.format(new Date(this.timestamp));
    }

	/**
	 * prayerTime 1, 2 and 3 select the morning, evening and night prayer HTML. isContemporary
	 * picks the contemporary or traditional variant. isNightMode swaps stylesheets for night
	 * versions. isMorningPrayer is consulted only for non-prayer publications.
	 */
	public String getFormattedText(boolean isMorningPrayer, Context context, int prayerTime, boolean isContemporary, boolean isNightMode) {
        String formattedDate = "";
		String s = "";
		String ds = "";
        BRFMorningPrayer morningPrayer = null;

        boolean isReflections = BibleReadingCommon.getInstance().IsReflections();
        boolean isLentReflections = BibleReadingCommon.getInstance().IsLentReflections();
        boolean isAdventReflections = BibleReadingCommon.getInstance().IsAdventReflections();
        // Lent and Advent reflections are treated as reflections, so they reach the plain-text
        // branch further down.
        if(isLentReflections)
            isReflections = isLentReflections;
        else
        if (isAdventReflections)
            isReflections = isAdventReflections;
        boolean isDayByDay = BibleReadingCommon.getInstance().IsDayByDay();
        boolean isGuidelines = BibleReadingCommon.getInstance().IsGuidelines();
        boolean isNewDaylight = BibleReadingCommon.getInstance().IsNewDaylight();
        boolean isSUDailyBread = BibleReadingCommon.getInstance().IsSUDailyBread();
        boolean isSUEWG = BibleReadingCommon.getInstance().IsSUEWG();
        boolean isDailyPrayer = BibleReadingCommon.getInstance().IsDailyPrayer();
        boolean isSundayWorship = BibleReadingCommon.getInstance().IsSundayWorship();
        boolean isPsalms = BibleReadingCommon.getInstance().IsPsalms();
        boolean isTimeToPray = BibleReadingCommon.getInstance().IsTimeToPray();

        formattedDate = getFormattedDate();
        if(isPsalms == true)
        {
            ds = theData;
            // Puts the stylesheet link just before the closing head tag of the reading.
            s = "<link rel='stylesheet' type = 'text/css'" + "href='vlHTML.css' /></head>";
            ds = ds.replace("</head>", s);
            // The asset name is built from ref. For example, "Psalm%2023%20vv" becomes "Psalm 23
            // vv" and then "Psalm 23".
            s = ref;
            s = s.replace("%20", " ");
            s = s.replace(" vv", "");
            if(isNightMode)
                ds = ds.replace("vlHTML.css", "vlHTMLNIGHT.css");
            //assets\VL HTML\ref.html
            BufferedReader in = null;
            StringBuilder buf = new StringBuilder();
            String line;
            // If the asset cannot be opened, the exception is caught and the psalm div is appended
            // empty.
            try {
                in = new BufferedReader(new InputStreamReader(context.getAssets().open("VL HTML/" + s + ".html")));
                while ((line = in.readLine()) != null) buf.append(line);
                in.close();
            } catch (IOException e) {

            }
            ds = ds + "<div class='psalmHTML'>" + buf.toString() + "</div>";
            s = ds;
        } else
        if(isDailyPrayer == false && isSundayWorship == false && isTimeToPray == false) {
            // Builds the morning prayer page by interleaving parts of the reading with fixed
            // sections looked up in BRFMorningPrayer.
            if (isMorningPrayer) {
                morningPrayer = new BRFMorningPrayer(context);
                StringBuilder result = new StringBuilder();
                //get HTML snippet from corresponding section
                String prep = morningPrayer.getElement("Preparations");
                //read reading and date data
                ds = theData;
                // Each of the first lines is taken together with its newline, so replace removes
                // it from ds. If there is no newline, indexOf gives -1 + 1 = 0, so the heading is
                // empty and ds is unchanged.
                String heading1 = ds.substring(0, ds.indexOf("\n") + 1);
                ds = ds.replace(heading1, "");
                String heading2 = ds.substring(0, ds.indexOf("\n") + 1);
                ds = ds.replace(heading2, "");
                String heading3 = ds.substring(0, ds.indexOf("\n") + 1);
                String monthDay = "";
                // The third line is kept as the month/day line only when it carries the date2
                // class; otherwise it stays in ds.
                if (heading3.indexOf("class='date2'") >= 0) {
                    ds = ds.replace(heading3, "");
                    monthDay = heading3;
                }
                // Takes every psalm-ref div out of ds and sorts it into the psalm list or the
                // other list by whether its text contains "Psalm". The +6 covers "</div>".
                // Removing the div is what lets the loop move on to the next one.
                int refStartPos = ds.indexOf("<div class=\"psalm-ref\">");
                String psDiv = "";
                ArrayList<String> psalmRefDivs = new ArrayList<String>();
                ArrayList<String> otherRefDivs = new ArrayList<String>();
                int refEndPos = 0;
                while (refStartPos >= 0) {
                    refEndPos = ds.indexOf("</div", refStartPos) + 6;
                    psDiv = ds.substring(refStartPos, refEndPos);
                    if (psDiv.indexOf("Psalm") >= 0)
                        psalmRefDivs.add(psDiv);
                    else
                        otherRefDivs.add(psDiv);
                    ds = ds.replace(psDiv, "");
                    refStartPos = ds.indexOf("<div class=\"psalm-ref\">");
                }
                int startPos = ds.indexOf("<div class='ReflectionText'>");
                // The quote is everything before the reflection text, or before the quote
                // paragraph when there is no reflection text. With neither there is no quote.
                int endPos = (startPos == -1 ? ds.indexOf("<p class=\"quote\">") : startPos);
                // Math.max turns a -1 from both searches failing into 0, which gives an empty
                // quote.
                String quote = ds.substring(0, Math.max(endPos, 0));
                ds = ds.replace(quote, "");
                // The quote's ref div is restyled for the morning prayer layout.
                quote = quote.replace("<div class=\"ref\">", "<div class=\"refMPF\">");

                // Strips the heading div tags from the first line. The remaining text is later the
                // key for a BRFMorningPrayer section. For example, "<div class='heading'>X
                // </div>\n" becomes "X".
                String wordOfGod = heading1.replace("<div class='heading'>", "").replace(" </div>\n", "").replace("</div>\n", "");
                String contributorLine = "";
                startPos = ds.indexOf("<div class=\"ContributorLink\">");
                endPos = 0;
                // The contributor line is moved out of the text, prefixed with "Reflection on" and
                // the quote, and "Reflection by" is shortened to "by".
                if (startPos >= 0) {
                    endPos = ds.indexOf("</div>", startPos) + 6;
                    contributorLine = ds.substring(startPos, endPos);
                    ds = ds.replace(contributorLine, "");
                    contributorLine = contributorLine.replace("<div class=\"ContributorLink\">", "<div class=\"ContributorLink\">" + "Reflection on " + quote + "</br>");
                    contributorLine = contributorLine.replace("Reflection by", "by");
                }
                String wog = morningPrayer.getElement(wordOfGod);
                // Section order: headings, Preparation, the heading-keyed section, Word of God
                // with psalm refs first and other refs after, contributor, reflection, Benedictus,
                // Prayers and Conclusion.
                result.append(heading1);
                result.append(heading2);
                result.append(monthDay);
                result.append("<p class='red right'>Preparation</p>");
                result.append(prep);
                result.append(wog);
                result.append("<p class='red right'>Word of God</p>");
                for (String refDiv : psalmRefDivs)
                {
                    result.append(refDiv);
                }
                result.append(morningPrayer.getElement("Word of God"));
                for (String refDiv : otherRefDivs)
                {
                    result.append(refDiv);
                }

                result.append(contributorLine);
                startPos = ds.indexOf("<div class='ReflectionText'>");
                if (startPos >= 0) {
                    // Only the first reflection text div is switched to the italic class.
                    ds = ds.replaceFirst("<div class='ReflectionText'>", "<div class='ReflectionTextItalic'>");
                }
                String collects = "";
                // Everything from the first Collect div to the end of the text is treated as the
                // collects and moved into the Prayers section.
                startPos = ds.indexOf("<div class='Collect");
                if (startPos >= 0)
                {
                    //get all Collects:
                    collects = ds.substring(startPos);
                    ds = ds.replace(collects, "");
                    collects = collects.replace("class='CollectTitle'", "class='blackbold right'");
                    collects = collects.replace("<div class='CollectText'>", "<div class='CollectTextMP'>");
                }
                result.append(ds);
                result.append("<p class='red right'>Benedictus (The Song of Zechariah)</p>");
                result.append(morningPrayer.getElement("The Benedictus"));

                result.append("<p class='red right'>Prayers</p>");
                result.append(morningPrayer.getElement("Intercessions"));
                result.append(collects);
                result.append(morningPrayer.getElement("The Lords Prayer"));
                result.append("<p class='red right'>Conclusion</p>");
                result.append(morningPrayer.getElement("Grace"));

                s = result.toString();
            } else {
                if (isSUDailyBread) {
                    // The Way In button is added only when this reading is not itself the Way In
                    // page.
                    if (isWayIn() == true) {
                        s = "<div class=dateLine><img src='suLogo_small.png' width='23' height='17'>" + (formattedDate) + "</div>" + theData;
                    } else
                        s = "<div class=dateLine><img src='suLogo_small.png' width='23' height='17'>" + (formattedDate) + "<a href='WayIn'><img src='wayin.png' width='76' height='26' align='right'></a></div>" + theData;
                } else if (isSUEWG) {
                    // The series introduction button is added only when this reading is not itself
                    // a series page.
                    if (isSeries() == true) {
                        s = "<div class=dateLine><img src='suLogo_small.png' width='23' height='17'>" + (formattedDate) + "</div>" + theData;
                    } else
                        s = "<div class=dateLine><img src='suLogo_small.png' width='23' height='17'>" + (formattedDate) + "<div class='SeriesDiv'><a class='SeriesButton' href='Series'>Introduction to " + ref + "</a></div>" + theData;
                } else if (isGuidelines) {
                    if (isSeries() == true) {
                        s = "";
                    } else
                        s = "<div class='SeriesDiv'><a class='SeriesButton' href='Series'>Introduction</a></div>";
                    s = s + theData;
                } else if (isReflections == true || isDayByDay == true || isGuidelines == true || isNewDaylight == true) {
                    s = theData;
                } else {
                    s = "<div class=dateLine>" + (formattedDate) + "</div>" + theData;
                }
            }
        }
        else
        {
            // A prayerTime other than 1, 2 or 3 leaves s as the empty string.
            if(isContemporary) {
                if (prayerTime == 1)
                    s = dailyPrayerData.morningContemporaryHtml;
                if (prayerTime == 2)
                    s = dailyPrayerData.eveningContemporaryHtml;
                if (prayerTime == 3)
                    s = dailyPrayerData.nightContemporaryHtml;
            } else
            {
                if (prayerTime == 1)
                    s = dailyPrayerData.morningTraditionalHtml;
                if (prayerTime == 2)
                    s = dailyPrayerData.eveningTraditionalHtml;
                if (prayerTime == 3)
                    s = dailyPrayerData.nightTraditionalHtml;
            }
            // Rewrites absolute site links and folder paths into the flat local names the page is
            // shown with.
            s = s.replace("<base href=\"http://daily.commonworship.com/bcp/index.html\">", "");
            s = s.replace("http://cwdp.oremus.org/daily.cgi#intro", "#intro");
            s = s.replace("http://cwdp.oremus.org/daily.cgi#responses", "#responses");
            s = s.replace("file:///canticles/", "file://");
            s = s.replace("file:///prayers/", "file://");
            s = s.replace("../prayers/", "");
            s = s.replace("/day/psalmtable.html", "psalmtable.html");
            //strip the morneve path from links
            if(s.contains("morneve")) {
                if (s.contains("https://daily.commonworship.com/morneve"))
                    s = s.replace("https://daily.commonworship.com/morneve", "/morneve");
                s = s.replace("/morneve/", "");
                s = s.replace("morneve/", "");
                Log.d("DAILYPRAYER", "morneve");
            }
            // Time-to-pray pages get a viewport tag and an extra stylesheet inserted just after
            // the common stylesheet link.
            if(isTimeToPray == true)
                s = s.replace("<link href=\"cofeCommon.css\" rel=\"stylesheet\" type=\"text/css\" />", "<link href=\"cofeCommon.css\" rel=\"stylesheet\" type=\"text/css\" />\n<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\" />\n<link href=\"pdtd.css\" type=\"text/css\" rel=\"stylesheet\" media=\"screen\" /> <style> body { font-size:9px; }</style>");
            s = s.replace("../canticles/", "");

            int insertionPoint;
            // The linked prayers page matches the chosen contemporary or traditional variant.
            if(isContemporary == false)
                s = s.replace("prayers.html", "prayers_bcp.html");
            else
                s = s.replace("prayers.html", "prayers_cwdp.html");
            s = s.replace("bcp-desc", " ");

            // Matches each anchor with a double-quoted href up to the next closing tag. The
            // matcher stays bound to the string it was created on, so reassigning s below does not
            // disturb the scan.
            String linkRegex = "<a href=(\"[^\"]*\")[^<]*</a>";
            Pattern linkPattern = Pattern.compile ( linkRegex );
            Matcher linkMatcher = linkPattern.matcher ( s );
            while ( linkMatcher.find () ) {
                String link = linkMatcher.group();
                Log.d( "DAILYPRAYER", link);
                //rewrite canticle links to anchors in the local canticle pages
                insertionPoint = link.indexOf("href=\"/canticles/ntcanticles/");
                if (insertionPoint != -1)
                {
                    String src = link;
                    // This removes every ".html" in the anchor, including any in its visible text.
                    src = src.replace(".html", "");
                    src = src.replace("href=\"/canticles/ntcanticles/", "href=\"ntcanticles.html#");
                    s = s.replace(link, src);
                }
                insertionPoint = link.indexOf("href=\"/canticles/otcanticles/");
                if (insertionPoint != -1)
                {
                    String src = link;
                    src = src.replace(".html", "");
                    src = src.replace("href=\"/canticles/otcanticles/", "href=\"otcanticles.html#");
                    s = s.replace(link, src);
                }
                insertionPoint = link.indexOf("href=\"otcanticles/");
                if (insertionPoint != -1)
                {
                    String src = link;
                    src = src.replace(".html", "");
                    src = src.replace("href=\"otcanticles/", "href=\"otcanticles.html#");
                    s = s.replace(link, src);
                }
                insertionPoint = link.indexOf("href=\"/canticles/othercanticles/");
                if (insertionPoint != -1)
                {
                    String src = link;
                    src = src.replace(".html", "");
                    src = src.replace("href=\"/canticles/othercanticles/", "href=\"othercanticles.html#");
                    s = s.replace(link, src);
                }
                insertionPoint = link.indexOf("href=\"othercanticles/");
                if (insertionPoint != -1)
                {
                    String src = link;
                    src = src.replace(".html", "");
                    src = src.replace("href=\"othercanticles/", "href=\"othercanticles.html#");
                    s = s.replace(link, src);
                }
            }
            if(isNightMode == true) {
                s = s.replace("CW2style.css", "CW2styleNIGHT.css");
                s = s.replace("vlHTML.css", "vlHTMLNIGHT.css");
                s = s.replace("pdtd.css", "pdtdNight.css");
            }

            // Offline users without a valid subscription or hymns subscription get a cut-down
            // page. For Sunday worship, subscription types 1 and 2 do not count as subscribed.
            boolean isConnected = BibleReadingCommon.getInstance().isConnected();
            boolean isSubscribed = false;
            int subType = SecureDatabase.getInstance().getSubType();
            SubscriptionHandling sh = new SubscriptionHandling();
            sh.setContext(context);
            boolean sv = sh.subscriptionValid();
            boolean hsv = sh.hymnsSubscriptionValid();
            isSubscribed = sv;
            if(isSundayWorship && (subType == 1 || subType == 2)) {
                isSubscribed = false;
            }
            if(!isConnected && isSubscribed == false && hsv == false) {
                if (isDailyPrayer == true) {
                    String html = s;
                    //cut the page at the start of the readings and show the upgrade message
                    insertionPoint = html.indexOf("<!-- begin inclusion of introductory material -->");
                    if (insertionPoint == -1)
                        insertionPoint = html.indexOf("Preparation");
                    if (insertionPoint == -1)
                        insertionPoint = html.indexOf("<!-- end inclusion of date and title -->");
                    if (insertionPoint > 0) {
                        Log.d("DAILYPRAYER", "formatted.indexOf(<!-- begin inclusion of introductory material -->" + insertionPoint);
                        s = html.substring(0, insertionPoint);
                        s += "</table><h2>Could not download readings: upgrade to full subscription for offline access</h2></body>";
                    }
                } else if (isSundayWorship || isTimeToPray) {
                    String html = s;
                    // Sunday worship and time-to-pray pages are cut at the opening body tag.
                    insertionPoint = html.indexOf("<body>");
                    if (insertionPoint > 0) {
                        s = html.substring(0, insertionPoint);
                        s += "<h2>Could not download readings: upgrade to full subscription for offline access</h2></body>";
                    }
                }
            }
        }

		if(isDayByDay)
		{
			ds = "</a>";
			int pos = s.indexOf("</h1>");
			if(pos != -1)
			{
				// Inserts a closing anchor before every closing h1, because replace changes all
				// occurrences.
				s = s.replace("</h1>", ds + "</h1>");
			}
		}
		// Double quotes must become single quotes before the http rewrite, so that double-quoted
		// attributes are also given the "web:" scheme.
		s = "<div class=general>" + s + "</div>";
		s = s.replace("\n", "");
		s = s.replace("\r", "");
		s = s.replace("\"", "'");
		s = s.replace("='http://", "='web:");
        s = s.replace("initial-scale=0.7", "initial-scale=1.0");
		return s;
	}
	
	/**
	 * For example, "2 Chronicles 3:1" gives "2 Chronicles" and "John 3:16" gives "John". Psalm and
	 * Song of Songs are checked first because neither fits the one-word or number-plus-word rule.
	 */
	public String getBook(){
		if(this.ref == null || this.ref == "") return "";
		if(this.ref.contains("Psalm")) return "Psalm";
		if(this.ref.contains("Song of Songs")) return "Song of Songs";
		String[] book = this.ref.split("\\s+");
		if(book.length == 0) return this.ref;
		// including books like 2 Chronicles and 3 John - need to work around
		// these here too
		if(book[0].compareTo("1") == 0 || book[0].compareTo("2") == 0
			|| book[0].compareTo("3") == 0 || book[0].compareTo("4") == 0)
		{
            return book[0] + " " + book[1];
        }
		
		return book[0];
	}

	/**
	 * Way In readings are marked by the otherDateInfo prefix.
	 */
	public boolean isWayIn() {
        return otherDateInfo.startsWith("Way in");
	}
	/**
	 * A reading counts as a series introduction when otherDateInfo starts with "Series-" or when
	 * the text opens with a heading1 div.
	 */
	public boolean isSeries() {
		boolean is = otherDateInfo.startsWith("Series-");
        if(is == false) {
            if (theData.startsWith("<div class=\"heading1\">") == true)
                is = true;
        }
        return is;
	}
}
