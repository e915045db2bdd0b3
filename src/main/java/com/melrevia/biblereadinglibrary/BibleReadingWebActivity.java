/*
 * Shows reading pages in a WebView, picking the source from the launching intent's extras: a ready
 * HTML string, a local asset page read and restyled with the saved font size, or a remote Bible
 * page fetched in the background and cut down before display. Dark mode swaps in a NIGHT variant
 * of an asset page when one exists, and sets a black background. Link taps go through the custom
 * client. It loads asset pages the same way, turns mailto and support links into a send-email
 * intent carrying device and subscription details, and sends other web links to outside apps or
 * handles going back.
 */
package com.melrevia.biblereadinglibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrevia.biblereadinglibrary.model.DatabaseControl;
import com.melrevia.biblereadinglibrary.model.SecureDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("SimpleDateFormat")
public class BibleReadingWebActivity extends BibleReadingBaseActivity {

	/**
	 * Full URL including its anchor, kept so the delayed reload on older platform versions can
	 * load the page again with the anchor.
	 */
	String fullUrl;
	/**
	 * Font size passed in the extras. loadWebHTML adds 4 for Bible text and 8 for the heading, so
	 * a value of 14 gives 18px and 22px.
	 */
	int mBaseFontSize = 0;
	WebView myWebView;

	String oremusReply;
	/**
	 * Reads the extras, starts any remote fetch, configures the WebView, then loads one of the
	 * three sources. The extras must be present, and unless an HTML extra is given a URL must be
	 * supplied too.
	 */
	@SuppressLint("SetJavaScriptEnabled")   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_bible_reading);

		final Bundle extras = getIntent().getExtras();
		// May be cleared later if no night asset exists, so that the background stays white.
		boolean darkMode = extras.getBoolean("DarkMode",false);
		String url = extras.getString("URL");
		mBaseFontSize = extras.getInt("baseFontSize",0);
		

		if (url != null) {

			// Remote page: the URL is patched (a book-name spelling, a literal "(null)", and
			// spaces turned to %20) and then fetched off the UI thread. When the task completes,
			// the fetched page replaces whatever the WebView shows at that moment.
			if (url.contains("oremus")) {
				url = url.replace("Cinthians", "Corinthians");
				url = url.replace("(null)","");
				url = url.replace(" ","%20");
				new RequestTask().execute(url);
			}
		}

		final WebView web = (WebView) findViewById(R.id.webView);
		final BRFWebViewClient client = new BRFWebViewClient();
		web.setWebViewClient(client);
		web.getSettings().setJavaScriptEnabled(true);
		// Partner pages get zoom turned off, script-opened windows allowed and DOM storage
		// enabled.
		if (url != null)
			if (url.contains("https://appmaker.example/client/partner-app/")) {
				
				web.getSettings().setBuiltInZoomControls(false);
				web.getSettings().setSupportZoom(false);
				web.getSettings().setJavaScriptEnabled(true);
				web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				web.getSettings().setDomStorageEnabled(true);
			}
		// Wide viewport and overview mode apply to every source loaded below.
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setLoadWithOverviewMode(true);

		// Ready-made HTML, as sent by showContributor. The font marker becomes a bare CSS rule
		// with no style tag, so the marker must already sit inside a style block to take effect.
		// The size defaults to 17 when none is saved under the package name plus "fontSize".
		if(extras.containsKey("HTML")) {
			String html = extras.getString("HTML");
			String packageName = getPackageName();
			SharedPreferences settings = this.getSharedPreferences(packageName, Context.MODE_PRIVATE);
			int textSize = settings.getInt(packageName+"fontSize", 17);
			html = html.replace("/* Replace Font Size */","body {font-size:"+textSize+"px}");
			// The asset base URL makes relative links, images and stylesheets in the string
			// resolve against the app's assets.
			web.loadDataWithBaseURL("file:///android_asset/", html, null, "UTF-8", null);
			web.getSettings().setBuiltInZoomControls(false);
			web.getSettings().setSupportZoom(false);
			web.getSettings().setJavaScriptEnabled(true);
			web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			web.getSettings().setDomStorageEnabled(true);
		} else {
			//Delay if on lower SDK so double load can work round loading anchors for web browsers
			if(url.contains("#")){
				Log.d("BRF","android.os.Build.VERSION.SDK_INT="+android.os.Build.VERSION.SDK_INT);
				// On API 15 and older the anchor is split off and the page is first loaded without
				// it. 550 ms later the full URL is loaded again. The timer runs on a background
				// thread, so the reload is posted to the UI thread.
				if(android.os.Build.VERSION.SDK_INT<=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					fullUrl=url;
					client.anchor = url.substring(url.indexOf("#"));
					// From here on the URL has no anchor, so the rest of onCreate works on the
					// bare page.
					url = url.substring(0, url.indexOf("#"));
					Timer t = new Timer();
					t.schedule(new TimerTask() {

						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									web.loadUrl(fullUrl);
								}
							});
						}
					},
             		550);
				}
			}

			if  (url.contains("")) {
				boolean nightFile = false;
				//Check so if night prayer and night file exists load night one
				if(darkMode){

					if(url.contains("file://")) {
						nightFile = true;

						String checkUrl = url;
						checkUrl = checkUrl.replace(".html", "NIGHT.html");
						//Remove anchor for file check.
						if (checkUrl.contains("#"))
							checkUrl = checkUrl.split("#")[0];

						int lastSlashIndex = checkUrl.lastIndexOf("/");

						checkUrl = checkUrl.substring(lastSlashIndex + 1);

						AssetManager am = getResources().getAssets();
						try {
							am.open(checkUrl).close();
							nightFile = true;
						} catch (IOException e) {
							e.printStackTrace();
							nightFile = false;
							darkMode = false;
						}

						if(nightFile){
							url = url.replace(".html", "NIGHT.html");
						}
					}
				}


				String page_html = "";
				// Turns the file URL into an asset-relative path. The psalmcanticles folder maps
				// to Canticles, and one psalm URL maps to a root-level file.
				String loadPath = url.replace("file:///android_asset/","");
				if(loadPath.contains("psalmcanticles/")){
					loadPath = loadPath.replace("psalmcanticles/","Canticles/");
				}

				if(loadPath.contains("file:///psalms/8.2.html")){
					loadPath = loadPath.replace("file:///psalms/8.2.html","8.2.html");
				}
				String anchor = "";
				// Splits off the anchor, for example "psalms/23.html#v4" gives path
				// "psalms/23.html" and anchor "v4".
				if(loadPath.contains("#")){
					anchor = loadPath.split("\\#")[1];
					loadPath = loadPath.split("\\#")[0];
				}
				try {
					// Reads the whole asset. If it can't be opened, page_html stays empty and the
					// code falls back to letting the WebView load the URL.
					InputStream is = getAssets().open(loadPath);
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close();
					page_html = new String(buffer);
				} catch (IOException e) {
					Log.d("BRF",e.toString());
				}




				//Add font size
				if (!(page_html.equals(""))) {
					// Asset found. The font marker becomes a style block with the saved size, and
					// the fixed-width viewport tag is replaced by one that pins scale at 1.0 and
					// turns off user zoom.
					String packageName = getPackageName();

					SharedPreferences settings = getSharedPreferences(packageName, Context.MODE_PRIVATE);
					int textSize = settings.getInt(packageName + "fontSize", 17);
					page_html = page_html.replace("/* Replace Font Size */", "<style> body {font-size:" + textSize + "px}</style>");
					page_html = page_html.replace("<meta name=\"viewport\" content=\"width=device-width;\" />","<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\">");
					// Content loaded as data ignores the anchor, so scrolling to it is done
					// separately below.
					web.loadDataWithBaseURL("file:///android_asset/", page_html, "text/html", "UTF-8", null);
					// After 250 ms, on the UI thread, scrolls the element whose id is the anchor
					// into view, then 10px back up so it isn't flush with the top.
					if(!anchor.equals("")) {
						final String finalAnchor = anchor;
						Timer t = new Timer();
						t.schedule(new TimerTask() {

									   @Override
									   public void run() {
										   runOnUiThread(new Runnable() {
											   @Override
											   public void run() {
												   web.loadUrl("javascript:document.getElementById(\"" + finalAnchor + "\").scrollIntoView();window.scrollBy(0, -10);");
											   }
										   });
									   }
								   },
								/*Set how long before
								 * to start calling the TimerTask (in milliseconds)
								 */
								250);
					}
				}
				else {

					// Fallback for a missing asset: the WebView loads the URL itself, with the
					// NIGHT name if one was chosen.
					web.loadUrl(url);
				}

			}
		}

		// Reflects darkMode after the night check, so dark mode with no night asset still gives
		// white.
		if(darkMode)
			web.setBackgroundColor(Color.BLACK);
		else
			web.setBackgroundColor(Color.WHITE);
	}

	/**
	 * Fetches a page by HTTP GET on a background thread and hands the body to loadWebHTML on the
	 * UI thread.
	 */
	private class RequestTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			String responseString = null;
			try {
				response = httpclient.execute(new HttpGet(uri[0]));
				StatusLine statusLine = response.getStatusLine();
				// Only status 200 is accepted. Any other status closes the content and throws,
				// which is caught below and leaves the result null.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					// Decodes the body with the platform default charset.
					responseString = out.toString();
				} else {
					//Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				// Leave the result empty; onPostExecute shows an error page.
			} catch (IOException e) {
				// Leave the result empty; onPostExecute shows an error page.
			}
			// Null on any failure, which onPostExecute turns into the error page.
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null or empty body shows a fixed network-problem page instead.
			if(result == null || result.length() == 0)
				result = "<body style=\"font-size:2em;margin:2em;\"><h1>Network Problem</h1><h2>Could not comunicate with bible.oremus.org server please check your network settings</h2></body>";
			loadWebHTML(result);
		}
	}

	/**
	 * Handles link taps inside the WebView, deciding which links are loaded here, which go to
	 * other apps and which the WebView loads itself.
	 */
	public class BRFWebViewClient extends WebViewClient {

		private String anchor;

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {

			final WebView webView1 = view;
			// Branch order matters. mailto links and any link containing SupportEmail build an
			// email intent. Everything else is handled below; file links are loaded here and not
			// by the WebView.
			if (!newUrl.startsWith("mailto:") && !newUrl.contains("SupportEmail")) {
				// Contributor links: the query with %20 turned into spaces is the name looked up,
				// so "?A%20B" looks up "A B". It returns true even when the URL can't be parsed,
				// so the link is never loaded.
				if(newUrl.contains("AIMER-Internal-Contributor")) {
					try {
						URL uri = new URL(newUrl);
						String query = uri.getQuery();
						query = query.replace("%20", " ");
						showContributor(query);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					return true;
				}
				if(newUrl.startsWith("file:")) {
					boolean night = false;
					// Dark mode is read again from the activity's intent, as the client keeps no
					// copy of it.
					boolean darkMode = getIntent().getExtras().getBoolean("DarkMode",false);
					if(darkMode)
					{
						// Same night-variant check as in onCreate. Here a missing night asset only
						// leaves night false and does not change the background.
						if(newUrl.contains("file://")) {
							night = true;

							String checkUrl = newUrl;
							checkUrl = checkUrl.replace(".html", "NIGHT.html");
							//Remove anchor for file check.
							if (checkUrl.contains("#"))
								checkUrl = checkUrl.split("#")[0];

							int lastSlashIndex = checkUrl.lastIndexOf("/");

							checkUrl = checkUrl.substring(lastSlashIndex + 1);

							AssetManager am = getResources().getAssets();
							try {
								am.open(checkUrl).close();
								night = true;
							} catch (IOException e) {
								e.printStackTrace();
								night = false;
							}
						}
					}
					if(night)
					{
						newUrl = newUrl.replace(".html","NIGHT.html");
					}

					String loadPath = newUrl.substring(newUrl.lastIndexOf('/') + 1);
					String anchor = "";
					if(loadPath.contains("#")){
						anchor = loadPath.split("\\#")[1];
						loadPath = loadPath.split("\\#")[0];
					}

					String page_html = "";
					try
					{
						InputStream is = getAssets().open(loadPath);

						// We guarantee that the available method returns the total
						// size of the asset...  of course, this does something
						// distinctly different on streams.
						int size = is.available();

						byte[] buffer = new byte[size];
						is.read(buffer);
						is.close();

						page_html = new String(buffer);
					}
					catch (IOException e)
					{
						Log.d("BRF",e.toString());
					}


					if (!(page_html.equals(""))) {
						String packageName = getPackageName();
						SharedPreferences settings = getSharedPreferences(packageName, Context.MODE_PRIVATE);
						int textSize = settings.getInt(packageName + "fontSize", 17);
						page_html = page_html.replace("/* Replace Font Size */", "<style> body {font-size:" + textSize + "px}</style>");

						page_html = page_html.replace("<meta name=\"viewport\" content=\"width=device-width;\" />","<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\">");

						// Scripts are turned back on because loadWebHTML turns them off for remote
						// pages, and the scroll calls below need them.
						view.getSettings().setJavaScriptEnabled(true);
						view.loadDataWithBaseURL("file:///android_asset/", page_html, "text/html", "UTF-8", null);
						// Immediate scroll try, made before the new content may have loaded. The
						// timed call below retries after 250 ms and also shifts up 10px.
						webView1.loadUrl("javascript:document.getElementById(\"" + anchor + "\").scrollIntoView()");
						if(!anchor.equals("")) {
							final String finalAnchor = anchor;
							Timer t = new Timer();
							t.schedule(new TimerTask() {

										   @Override
										   public void run() {
											   runOnUiThread(new Runnable() {
												   @Override
												   public void run() {
													   webView1.loadUrl("javascript:document.getElementById(\"" + finalAnchor + "\").scrollIntoView();window.scrollBy(0, -10);");
												   }
											   });
										   }
									   },
									/*Set how long before
									 * to start calling the TimerTask (in milliseconds)
									 */
									250);
						}
					}
					else {
						
						// Asset not readable, so the WebView loads the link itself.
						view.loadUrl(newUrl);
						
					}
					// Returning true stops the WebView loading the link, since it was handled
					// above.
					return true;
				}
			} else {
				// Keeps the untouched link so the SupportEmail checks still work after the prefix
				// is stripped.
				String oldUrl = newUrl;
				try {
					List<String> to = new ArrayList<String>();
					String subject = null;
					String body = null;
					// The address part ends at the first '?' or '&'. For example,
					// "mailto:a@x,b@x?subject=Hi%20there" gives recipients [a@x, b@x] and subject
					// "Hi there".
					newUrl = newUrl.replaceFirst("mailto:", "");
					String[] parts = newUrl.split("[?&]");
					if (parts.length >= 2) {
						to.addAll(Arrays.asList(parts[0].split(",")));
						for (int i = 1; i < parts.length; i++) {
							// A field with no "=" or more than one is skipped. Only subject and
							// body are kept, with URL-decoded values.
							String[] field = parts[i].split("=");
							if (field.length == 2) {
								String name = field[0];
								String value = URLDecoder.decode(field[1], "UTF-8");
								if (name.equals("subject"))
									subject = value;
								else if (name.equals("body"))
									body = value;
							}
						}
					} else {
						//Check in case they have just supplied an address
						if(oldUrl.contains("SupportEmail")) {
								// Support link with no query: the subject uses the app name, and
								// the address is built from the app name with spaces removed. Any
								// other bare link is a comma-separated list of recipients.
								subject = getApplicationName()+" Support";
								to.add(getApplicationName().replace(" ", "")+"support@appmaker.example");
						}else
							to.addAll(Arrays.asList(newUrl.split(",")));
					}

					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					// The message/rfc822 type makes email apps the handlers for the intent.
					i.setType("message/rfc822");
					i.putExtra(android.content.Intent.EXTRA_EMAIL, to.toArray(new String[0]));
					if (subject != null)
						i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);



					// Support mail: the body is rebuilt with device and account details, replacing
					// any body given in the link.
					if(oldUrl.contains("SupportEmail")) {
						//This sets up an email for the FAQ support.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

						// Stored times are turned from seconds into milliseconds and shifted by a
						// fixed offset before they are formatted as dates.
						long fromDate = (SecureDatabase.getInstance().getFrom() * 1000L + 978307200000L);
						long toDate = (SecureDatabase.getInstance().getSubTo() * 1000L + 978307200000L);

						PackageInfo pInfo = null;
						// If the package lookup fails, the version is shown as UNKNOWN.
						try {
							pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}


						int androidOsVersionInt = android.os.Build.VERSION.SDK_INT;
						String hardwareManufacturer = android.os.Build.BRAND;
						String hardwareModel = android.os.Build.DEVICE + " " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";


						String androidId = android.provider.Settings.Secure.getString(view.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

						body = "<p>" +
								"Type your query here" + "</p>" + "<br/>" +
								"<p>" + "<strong>" +
								"App Information" + "</strong>" + "<br/>" +
								"App version:" + ((pInfo != null) ? pInfo.versionName : "UNKNOWN") + "<br/>" +
								"App name: " + getApplicationName() + "<br/>" +
								"Android OS version: " + androidOsVersionInt + "<br/>" +
								"Android OS hardware: " + hardwareManufacturer + " " + hardwareModel + "<br/>" +
								"SecureUDID: " + androidId + "<br/>";

								// Subscription lines are added only when this isn't the Psalms
								// app. Hymn login lines are added when that login is offered.
								if(!BibleReadingCommon.getInstance().IsPsalms()) {
									body += "Subscription start: " + dateFormat.format(fromDate) + "<br/>" +
											"Subscription expires: " + dateFormat.format(toDate) + "<br/>" +
											"Sub Type: " + SecureDatabase.getInstance().getSubType() + "<br/>" +
											"Subscription ID: " + SecureDatabase.getInstance().getSubscriptionId();

								}
								if(BibleReadingCommon.getInstance().offerHymnsLogin())
									body += "<br/>" +
											"Hymns Email:" + SecureDatabase.getInstance().getHymnsEmail() + "<br/>" +
											"Hymns Token:" + SecureDatabase.getInstance().getHymnsToken() + "<br/>" +
											"Hymns AdditionAppInfo:" + SecureDatabase.getInstance().getHymnsAdditionAppInfo() + "<br/>" +
											"Hymns ID:" + SecureDatabase.getInstance().getHymnsID();

							// Store-specific subscription values are read from the "MyPreferences"
							// file. Missing keys give false, 0 or an empty string.
							if (BibleReadingCommon.getInstance().IsAmazonApp(getApplicationContext())) {
								SharedPreferences defaults = getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
								Boolean amazonSubscriptionValid = defaults.getBoolean("AmazonSubscriptionValid", false);
								Boolean hasHadAmazonSubscription = defaults.getBoolean("HasHadAmazonSubscription", false);
								Long amazonSubscriptionCancelDate = defaults.getLong("AmazonSubscriptionCancelDate", 0L);
								Long amazonSubscriptionPurchaseDate = defaults.getLong("AmazonSubscriptionPurchaseDate", 0L);
								String amazonSubscriptionReceiptID = defaults.getString("AmazonSubscriptionReceiptID", "");
								String amazonSubscriptionSKU = defaults.getString("AmazonSubscriptionSKU", "");
								int amazonSubscriptionReceiptCount = defaults.getInt("AmazonSubscriptionReceiptCount", 0);

								if (amazonSubscriptionValid)
									body += "<br/>Amazon Subscription valid: yes";
								else
									body += "<br/>Amazon Subscription valid: no";

								if (hasHadAmazonSubscription)
									body += "<br/>Has had Amazon Subscription: yes";
								else
									body += "<br/>Has had Amazon Subscription: no";

								// A zero date is reported as "none". Any other value is millis,
								// shown day-month-year.
								if (amazonSubscriptionCancelDate != 0) {
									dateFormat = new SimpleDateFormat("dd-MM-yyyy");
									body += "<br/>Amazon Cancelled/expired date: " + dateFormat.format(new Date(amazonSubscriptionCancelDate));
								} else
									body += "<br/>Amazon Cancelled/expired date: none";

								if (amazonSubscriptionPurchaseDate != 0) {
									dateFormat = new SimpleDateFormat("dd-MM-yyyy");
									body += "<br/>Amazon Purchased date: " + dateFormat.format(new Date(amazonSubscriptionPurchaseDate));
								} else
									body += "<br/>Amazon Purchased date: none";

								body += "<br/>Amazon ReceiptID: " + amazonSubscriptionReceiptID;
								body += "<br/>Amazon SKU: " + amazonSubscriptionSKU;
								body += "<br/>Amazon receipt count: " + amazonSubscriptionReceiptCount;

							}

					}
					if(body!=null){
						// The HTML body is turned into styled text so email apps show the line
						// breaks and bold heading.
						i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
					}
					// Started from the view's context, and true stops the WebView loading the
					// mailto link.
					view.getContext().startActivity(i);
					return true;
				} catch (UnsupportedEncodingException e) {
					// Carry on and treat the address like any other link.
				}
			}
			// These links are the only web links the WebView loads itself.
			if (newUrl.startsWith("https://www.biblegateway.com")) {
				return false;
			}
			// FAQ and shop links all open one fixed shop page in an outside app.
			if(newUrl.startsWith("http://appmaker.example/app-support-and-faq/") || newUrl.contains("readingshop")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
				    i.setData(Uri.parse("https://www.readingshop.example/collections/apps"));
				    startActivity(i);
				    return true;
			}
			// Any other http or https link opens the fixed privacy-policy page outside the app,
			// whatever its target.
			if (newUrl.startsWith("http:") ||
					newUrl.startsWith("https:")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
				    i.setData(Uri.parse("https://appmaker.example/privacy-policy/"));
				    startActivity(i);
				    return true;
			}
			// The "onbackpressed" scheme acts like the back key.
			if (newUrl.startsWith("onbackpressed")) {
				onBackPressed();
				return true;
			}
			// Any other scheme is left for the WebView to load.
			return false;

		}// shouldoverride

		@Override
		public void onPageFinished(WebView view, String url) {

			Log.d("BRF", "onPageFinished");

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("BRF", "onPageStarted");
			if (url.contains("file:///canticles/")) {
				url = url.replace("file:///canticles/", "file:///android_asset/");
				view.loadUrl(url);
			}
			if (url.contains("file:///prayers/")) {
				url = url.replace("file:///prayers/", "file:///android_asset/");
				view.loadUrl(url);
			}
			if (url.contains("file:///morneve/")) {
				url = url.replace("file:///morneve/", "file:///android_asset/");
				view.loadUrl(url);
			}
			if (url.contains("http://bible.oremus.org/?&passages=")){
			}
		}
	}


	/**
	 * The label shown for the app, used in support mail subjects, addresses and bodies.
	 */
	private String getApplicationName() {
		return getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
		}

	/**
	 * Cuts the fetched page down for display and loads it against the asset base URL with scripts
	 * off. Any exception is printed and nothing is loaded.
	 */
	private void loadWebHTML(String result) {

		final WebView webView1 = (WebView) findViewById(R.id.webView);
		try {

			// Swaps the fixed-scale viewport tag back to the plain width tag, the opposite of the
			// swap used for asset pages.
			result = result.replace("<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;\" />", "<meta name=\"viewport\" content=\"width=device-width;\" />");

			if(result.contains("oremus Bible Browser")){

				// The root-relative stylesheet path becomes relative, so it resolves against the
				// asset base URL. The banner image gets a 320px max width in place of its fixed
				// size.
				result = result.replace("/bible.css", "bible.css");
				String top="<img src=\"obb.gif\" alt=\"oremus Bible Browser\" border=\"0\" width=\"435\" height=\"59\">";
				String topWithStyles="<img src=\"obb.gif\" alt=\"oremus Bible Browser\" style=\"max-width:320px\">";
				result = result.replace(top, topWithStyles);

			}

			int bibleFontSize = mBaseFontSize+4;
			// Every div whose class starts with "bible " gets the enlarged font size and 15px
			// padding.
			result = result.replace("<div class=\"bible ", "<div style=\"font-size:" + bibleFontSize + "px; padding:15px;\" class=\"bible ");

			result = result.replace("<script language=\"JavaScript\" src=\"overlib_mini.js\"><!-- overLIB (c) Sam Placeholder --></script>","");


			// Lazy match from "<p" to the nearest "</p>". The matcher scans the original string,
			// so removals made through replace, which drop every identical copy, do not disturb
			// the scan.
			Pattern p = Pattern.compile("<p[\\s\\S]+?</p>");
			Matcher m = p.matcher(result);

			while (m.find()) {
				String nextMatch = m.group();
				Log.d("BRF",nextMatch);
				if(nextMatch.indexOf("Dark mode:") != -1){
					result = result.replace(nextMatch,"");
				}


			}
			// Removes every script element that has attributes.
			Pattern p1 = Pattern.compile("<script [\\s\\S]+?</script>");
			Matcher m1 = p1.matcher(result);
			while (m1.find()) {
				String nextMatch = m1.group();
				Log.d("BRF",nextMatch);
				result = result.replace(nextMatch,"");

			}
			Pattern p2 = Pattern.compile("<h1[\\s\\S]+?</h1>");
			Matcher m2 = p2.matcher(result);
			while (m2.find()) {
				String nextMatch = m2.group();
				Log.d("BRF",nextMatch);
				// Each h1 becomes a centred red title paragraph 8px larger than the base size.
				result = result.replace(nextMatch,"<p class=\"obb\" style=\"text-align: center; font-size:"+(mBaseFontSize+8)+"px; color: #D00\">oremus Bible Browser</p>");

			}

			webView1.getSettings().setJavaScriptEnabled(false);
			webView1.loadDataWithBaseURL("file:///android_asset/", result, "text/html", "UTF-8", "");


		} catch (Exception e) {
			e.printStackTrace();
		}
	}





	/**
	 * Grabs the contributor from the DB and launches the contributor in a WebView
	 * @param query contributor to look up
	 */
	private void showContributor(String query) {
		String page_html;	
		// Only when rows exist: column 5 becomes the heading and column 4 the body. Both are
		// placed before the closing body tag of the CSS template asset and shown in a new instance
		// of this activity. The cursor is closed either way.
		Cursor contributor = DatabaseControl.getInstance().getContributor(query);
        if(contributor.getCount()>0){				
			Intent contributorIntent = new Intent(this, BibleReadingWebActivity.class);

			// Newlines are stripped from the template before the contributor text is inserted.
			page_html = readTxt(BibleReadingCommon.getInstance().CSSName()).replace("\n", "");
			page_html = page_html.replace("</body>","<p class='contributor'>"+contributor.getString(5)+"</p>\n" +
					"<div class='text0c'>"+contributor.getString(4)+"</div>\n" +
							"</body>");
			
			contributorIntent.putExtra("HTML", page_html);
			startActivity(contributorIntent);
		}
		contributor.close();
	}
	
	/**
	 * Reads an asset byte by byte into memory and decodes it with the default charset. If the read
	 * fails, it returns whatever was read so far, or an empty string.
	 */
	private String readTxt(String fileName){
		ByteArrayOutputStream output = new ByteArrayOutputStream(); 


		InputStream inputStream;
		try {
			inputStream = getAssets().open(fileName);

			int i = inputStream.read(); while(i != -1) 
			{ output.write(i); i = inputStream.read(); } inputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return output.toString();
	}

}
