/*
 * Loads the station list on a background thread. It first parses the copy saved in the app's files
 * directory, then, unless asked for local data only, downloads a fresh copy, saves it and parses
 * again. Each parse builds RadioStation objects from the station elements and reads the lead
 * article's title, URL and image. Results go back to MainFragmentActivity on the UI thread, where
 * stations are sorted featured first and header rows are inserted. The context must be a
 * MainFragmentActivity, since every callback casts it to one.
 */
package com.dorlerio.radiostation;

import android.content.Context;

import com.dorlerio.MainFragmentActivity;
import com.dorlerio.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RadioListLoader {
	private static final String TAG = "radiolistloader";
	private Context context;
	/**
	 * Worker for the latest request; a new request interrupts it before starting another.
	 */
	private Thread gettinListThread;
	/**
	 * In milliseconds, used for both the connection timeout and the socket read timeout.
	 */
	private static final int timeout = 5000;
	/**
	 * The saved list; a download goes to tempfilename first and is renamed over this file only on
	 * success, so a failed download keeps the last good copy.
	 */
	private static final String filename = "radiolist.html";
	private static final String tempfilename = "temp.html";

	private static final String TAGNAME_LEADARTICLE = "leadarticle";
	private static final String TAGNAME_TITLE = "title";
	private static final String TAGNAME_ARTICLEURL = "url";
	private static final String TAGNAME_ARTICLEIMAGE = "flag";
	
	private static final String TAGNAME_IMAGEWIDTH = "image_width";
	private static final String TAGNAME_IMAGEHEIGHT = "image_height";

	/**
	 * Backend address, which can be overridden through the com.dorlerio.backend system property.
	 */
	private final String urlString = System.getProperty("com.dorlerio.backend", "http://www.radio.ghanaweb.com/backend.app.php");

	/**
	 * Stays true until the list has been shown once in the current request, so the download pass
	 * shows the list only when the local pass could not.
	 */
	private boolean stationsListWasNotShown;
	private ArrayList<RadioStation> stations;
	/**
	 * Written by requestStationsList and cleared by parseStationsList when there is no usable
	 * file.
	 */
	private boolean local;

	public RadioListLoader(Context context) {
		Log.d(TAG, "Constructor");

		this.context = context;
		stations = new ArrayList<RadioStation>();
	}

	/**
	 * Pass true to use only the saved file, or false to also refresh it from the backend.
	 */
	public void requestStationsList(boolean local) {
		this.local = local;

		if (gettinListThread != null) {
			gettinListThread.interrupt();
		}
		gettinListThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Reset for each request before the first parse, which shows the list if the saved
				// file parses.
				stationsListWasNotShown = true;
				parseStationsList(false);
				if (!RadioListLoader.this.local) {
					downloadStationsList();
					parseStationsList(true);
				}

			}
		});
		gettinListThread.start();
	}

	/**
	 * Streams the backend response into the temp file, then replaces the saved list with it.
	 * Returns -1 on any failure, otherwise the last progress code, 13. code records how far the
	 * try block got, so the error log shows which step failed.
	 */
	private int downloadStationsList() {
		Log.d(TAG, "Downaloading stations list");

		int countLines = 0;
		int code = 0;
		InputStream is = null;
		BufferedReader bufferedReader = null;
		FileOutputStream fos = null;
		OutputStreamWriter oStreamWriter = null;
		File temp =null;
		File extStore = context.getFilesDir();
		try {
			try {
				String line = null;

				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeout);
				HttpConnectionParams.setSoTimeout(httpParameters, timeout);
				code = 1;
				HttpClient client = new DefaultHttpClient(httpParameters);

				code = 2;
				HttpGet getRequest = new HttpGet(urlString);

				code = 3;
				HttpResponse getResponse = client.execute(getRequest);
				// an error page is not a list, and must not replace the stored one
				if (HttpStatus.SC_OK != getResponse.getStatusLine().getStatusCode()) {
					throw new IOException(getResponse.getStatusLine().toString());
				}

				code = 4;
				HttpEntity httpEntity = getResponse.getEntity();
				is = httpEntity.getContent();

				code = 5;
				bufferedReader = new BufferedReader(new InputStreamReader(is));

				code = 7;
				temp = new File(extStore, tempfilename);
				code = 9;
				if (temp.exists()) {
					temp.delete();
				}
				code = 10;
				fos = new FileOutputStream(temp);
				code = 11;
				oStreamWriter = new OutputStreamWriter(fos);

				code = 12;
				while (true) {
					line = bufferedReader.readLine();
					if (line == null) {
						break;
					}
					// Renames image elements to flag, the tag both parsers read for images; lines
					// are written without separators, because readLine strips them.
					line = line.replace("<image>", "<flag>");
					line = line.replace("</image>", "</flag>");
					oStreamWriter.write(line);

					countLines++;

				}
				code = 13;
			} catch (Exception ex) {
				Log.e(TAG, "Exception on back end checking: " + ex.getMessage());
				Log.e(TAG, "Code: " + code);
				code = -1;
			}

		} finally {
			try { oStreamWriter.close();} catch (Exception ex) {ex.printStackTrace();}
			try { fos.close();} catch (Exception ex) {ex.printStackTrace();}
			try { bufferedReader.close();} catch (Exception ex) {ex.printStackTrace();}
			try { is.close();} catch (Exception ex) {ex.printStackTrace();} 
		}

		// On failure the saved list is left untouched.
		if (code < 0) {
			return code;
		}

		Log.d(TAG, "Total lines: " + countLines);

		
		File listFile = new File(extStore, RadioListLoader.filename);
		if (listFile.exists()) {
			listFile.delete();
		}
		// The old file is deleted first, since File.renameTo does not replace an existing target
		// on every platform.
		temp.renameTo(listFile);

		return code;
	}

	/**
	 * Reads the saved list into stations and posts the result to the UI thread. Returns -1 when
	 * the file is missing or cannot be parsed, otherwise 0. afterDownloading decides which
	 * callbacks fire and whether the article page is fetched.
	 */
	private int parseStationsList(boolean afterDownloading) {
		Log.d(TAG, "Parsing stations list: " + afterDownloading);

		int code = 0;

		File extStore = context.getFilesDir();
		File listFile = new File(extStore, RadioListLoader.filename);

		Document doc;

		if (!listFile.exists()) {
			// With no saved file, the first pass shows the loading dialog and the pass after
			// downloading reports the list as unavailable.
			local = false;
			((MainFragmentActivity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (afterDownloading) {
						((MainFragmentActivity) context).onStationsListNotAvailable();
						return;
					}
					((MainFragmentActivity) context)
							.showDialog(MainFragmentActivity.IDD_GETTINGSTATIONSLIST);
				}
			});

			code = -1;
			return code;
		}

		String articleTitle = null;
		String articleUrl = null;
		String articleImage = null;
		try {
			doc = Jsoup.parse(listFile, "UTF-8");
			// Cleared before refilling, so it holds only the latest parse; this same list object
			// is later handed to the activity.
			stations.clear();
			Element leadarticleElement = doc.getElementsByTag(
					RadioListLoader.TAGNAME_LEADARTICLE).first();
			// If there is no leadarticle element, no article fields are read and the title, URL
			// and image stay null.
			Elements elementsOfLeadArticle = (null == leadarticleElement) ? new Elements()
					: leadarticleElement.getAllElements();
			for (Element elementInArticle : elementsOfLeadArticle) {
				if (elementInArticle.tagName().equals(
						RadioListLoader.TAGNAME_TITLE)) {
					articleTitle = new String(elementInArticle.text());
				}
				if (elementInArticle.tagName().equals(
						RadioListLoader.TAGNAME_ARTICLEURL)) {
					articleUrl = new String(elementInArticle.text());
				}
				if (elementInArticle.tagName().equals(
						RadioListLoader.TAGNAME_ARTICLEIMAGE)) {
					articleImage = new String(elementInArticle.text());
				}
			}

			Elements stationElements = doc
					.getElementsByTag(RadioStation.TAGNAME_STATTION);
			for (Element element : stationElements) {
				RadioStation rs = new RadioStation(element);
				// Entries without an id, name or url are dropped.
				if (rs.isComplete()) {
					stations.add(rs);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			local = false;
			code = -1;
			return code;
		}

		Document artdoc;
		String articleText = "";

		// The article is fetched only after a download; any failure, such as a null URL or a
		// marker that is not found, leaves the text empty.
		if (afterDownloading) {
			try {

				artdoc = Jsoup.connect(articleUrl).get();
				Log.d(TAG, "Article URL:" + articleUrl);

				String htmldoc = artdoc.html();

				// Takes the page from the article's img tag up to the navigation div, skips to the
				// end of the img tag and removes br tags; "<img src=\"a.jpg\">Hello<br />world<div
				// class=\"navigation\">" gives "Helloworld".
				int index_start = htmldoc.indexOf("<img src=\"" + articleImage);
				int index_stop = htmldoc
						.indexOf("<div class=\"navigation\">");

				String firstPosStr = htmldoc.substring(index_start, index_stop);
				int index = firstPosStr.indexOf(">");
				String secondPosStr = firstPosStr.substring(index + 1);
				secondPosStr = secondPosStr.replaceAll("<br />", "");
				articleText = secondPosStr;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Final copies so the anonymous Runnable below can read them.
		final String _articleTitle = articleTitle;
		final String _articleText = new String(articleText);
		final String _articleUrl = articleUrl;
		final String _articleImage = articleImage;

		((MainFragmentActivity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// featured stations first, otherwise keep the order
				Comparator objComparator = new Comparator() {
					public int compare(Object objLeft, Object objRight) {
						RadioStation rs1 = (RadioStation) objLeft;
						RadioStation rs2 = (RadioStation) objRight;

						boolean frs1 = rs1.isFeatured();
						boolean frs2 = rs2.isFeatured();

						String s1 = rs1.getName();
						String s2 = rs2.getName();

						if (frs1 && !frs2)
							return -1;
						else if (!frs1 && frs2)
							return 1;
						else
							return 0;

					}

				};
				
				
				
				// The comparator returns 0 when the featured flags match, and Collections.sort is
				// stable, so stations keep their file order within each group.
				Collections.sort(stations, objComparator);

				// insert rows for header like Featured stations, Other
				// stations
				stations.add(0, new RadioStation(context,
						RadioStation.FEATUREAD_STATIONS_HEADER));
				// The featured header now sits at index 0, and this loop puts the other-stations
				// header before the first non-featured entry: [F1, F2, P1] becomes [featured
				// header, F1, F2, other header, P1], and with no plain stations no second header
				// is added.
				for (int i = 1; i < stations.size(); i++) {
					if (!stations.get(i).isFeatured()) {
						stations.add(i, new RadioStation(context,
								RadioStation.OTHER_STATIONS_HEADER));
						break;
					}
				}

				// The local pass always shows the list; the download pass shows it only if the
				// local pass found no file.
				if (!afterDownloading || stationsListWasNotShown) {
					stationsListWasNotShown = false;
					((MainFragmentActivity) context)
							.showRadioStationsList(stations);
				}
				// After a download the article is always shown, even if fetching it failed, with
				// whatever fields were found.
				if (afterDownloading) {
					 ((MainFragmentActivity) context).showArticle(
							_articleTitle, _articleImage, _articleText,
							_articleUrl);
				}

			}
		});
		return code;
	}

}
