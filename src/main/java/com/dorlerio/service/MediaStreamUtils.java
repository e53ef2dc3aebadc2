/*
 * Static helpers that check and resolve radio stream addresses before playback. One helper matches
 * a URL against known host fragments, and another probes a stream by opening it. Two fetch a
 * playlist or an mms address over HTTP with a one-second timeout and pull a playable http URL out
 * of the reply. The last rewrites a tune-in link into a host:port URL. The methods share no state
 * apart from the constant timeout, and they can be called in any order.
 */
package com.dorlerio.service;

import android.content.Context;

import com.dorlerio.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MediaStreamUtils {

	private static final String TAG = "checkmediastream";
	/**
	 * Connection and socket timeout in milliseconds, used by both HTTP fetches.
	 */
	private static final int timeout = 1000;

	private static String[] exception_matches = { "primcast.com",
			"serverroom.us", "makeavoice.com/shoutcast/" };

	public static boolean checkUrlForException(String url) {

		boolean foundException = false;
		for (String item : exception_matches) {
			if (url.contains(item) && !url.startsWith("mms")) {
				foundException = true;
				break;
			}
		}

		return foundException;
	}

	/**
	 * Treats the stream as live only if bytes are buffered right after opening. Any exception,
	 * including a malformed URL, leaves the result false.
	 */
	public static boolean checkStream(String streamUrl) {
		boolean response = false;
		try {
			URL url;
			url = new URL(streamUrl);

			InputStream stream = url.openStream();
			// available() counts only the bytes readable without blocking at this moment, so the
			// result depends on how much data has arrived when the stream is opened.
			int buff = stream.available();
			stream.close();
			Log.d(TAG, "Available: " + buff);
			if (buff > 0) {
				response = true;
			} else {
				response = false;
			}

		} catch (Exception e) {
			Log.d(TAG, "Exception: " + e);
		}

		Log.d(TAG, "Result: " + response);

		return response;
	}

	// Saves the ASX playlist to a local file and returns the href of its first <ref> element
	public static String parseAsxUrl(Context context, String streamUrl) {
		BufferedReader reader = null;
		InputStream stream = null;
		FileOutputStream fos = null;
		OutputStreamWriter outwriter = null;
		int totalLines = 0;
		int res = 0;
		
		// The copy is kept in the app's private files directory under a fixed name, so each call
		// replaces the previous playlist.
		File dir = context.getFilesDir();
		
		File file = null;
		Document doc = null;

		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(streamUrl);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			stream = entity.getContent();

			reader = new BufferedReader(new InputStreamReader(stream));
			String str = null;

			file = new File(dir, "plist.asx");
			if (file.exists()) {
				file.delete();
			}
			
			fos = new FileOutputStream(file);
			outwriter = new OutputStreamWriter(fos);
			// readLine strips line breaks and none are written back, so the saved file is this
			// declaration followed by all the lines joined into one line.
			String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			outwriter.write(header);
			
			while ((str = reader.readLine()) != null) {
				outwriter.write(str);
				totalLines++;
				Log.d(TAG, str);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			Log.e(TAG, "Code: " + res);
			// Marks the failure so that the finally block returns null after closing whatever was
			// opened.
			res = -1;

		} finally {
			// Each close is guarded separately, so a null or failing resource does not stop the
			// others from closing. Resources are null when the request fails before they are
			// created.
			try {
				outwriter.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (res < 0) {
				return null;
			}
		}

		Log.d(TAG, "Total lines: " + totalLines);
		
				
		try {			
			// Jsoup's HTML parser lowercases tag and attribute names, so "<REF HREF=...>" is still
			// found by the "ref" selector and by attr("href").
			doc = Jsoup.parse(file, "UTF-8");

		} catch (Exception e) {
			Log.e(TAG, "Can't load file:\n" + e);
		}
		
		Log.d(TAG, "Document:\n" + doc.text());
		
		// first() gives null when the playlist has no ref element, and the method then returns
		// null.
		Element topic = doc.select("ref").first();
		if (null == topic) {
			return null;
		}
		return new String( topic.attr("href"));
	}

	public static String parseMmsUrl(Context context, String streamUrl) {
		BufferedReader reader = null;
		InputStream stream = null;
		int res = 0;

		String response = new String(streamUrl);

		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(streamUrl.replaceFirst("mms", "http"));
			HttpResponse response2 = httpclient.execute(httpget);
			HttpEntity entity = response2.getEntity();
			stream = entity.getContent();

			reader = new BufferedReader(new InputStreamReader(stream));
			String str = null;
			while ((str = reader.readLine()) != null) {
				Log.d(TAG, str);

				if (str.toLowerCase(Locale.ENGLISH).contains("http://")) {
					response = str.substring(str.toLowerCase(Locale.ENGLISH).indexOf("http://"));
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			Log.e(TAG, "Code: " + res);
			res = -1;

		} finally {
			try {
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (res < 0) {
				return null;
			}
		}

		return response;
	}

	public static String extractShoutcastUrl(String s) {

		if (s.contains("http://www.makeavoice.com/shoutcast/tuneinlinks.php")) {
			String response = "";
			String host = s.substring(s.indexOf("&host=") + 6,
					s.indexOf("&port="));
			String port = s.substring(s.indexOf("&port=") + 6);
			response = new String("http://" + host + ":" + port);
			s = response;
		}

		return s;
	}

}
