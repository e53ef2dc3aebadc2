/*
 * Shows the detail screen for one radio station, and caches the inflated layout in `view` so that
 * widgets and listeners are set up only on the first onCreateView. Later calls only refill the
 * content. That content comes from the activity's selected station when one is set, and otherwise
 * from values stored in the "comghanawebradio.pref" shared preferences: station name, image, phone
 * numbers and article fields. The seek bar reads and writes the music stream volume through
 * AudioManager. onResume resyncs the bar and picks the play/pause icon. Tapping a phone row opens
 * the dialer, and tapping the news title, link or click area opens the stored article URL.
 */
package com.dorlerio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlerio.adapters.PhonesListAdapter;
import com.dorlerio.log.Log;
import com.dorlerio.radiostation.RadioStation;

import java.util.ArrayList;

public class RadioInfoFragment extends Fragment implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener {
	
	
	
	private static final String TAG = "radioinfofragment";
	
	
	
	// UI elements
	private ImageButton playBtn;
	private SeekBar volumeBar;
	/**
	 * Null until the first inflate; after that it is returned as-is, so each later onCreateView
	 * skips the findViewById and listener setup.
	 */
	private View view;
	private WebView webImage;
	private TextView stationText;
	private ListView listView;
	private LinearLayout clickArea;	
	private TextView newsLinkView;
	private TextView newsTitleView;
	private WebView newsImageView;
	
	// Adapters
	
	private PhonesListAdapter adapter;
	
	// Array lists
	
	private ArrayList<String> tempPhonesList;
		
	
	/**
	 * Fetched on every onCreateView, before the null check, so it is set before the seek bar
	 * maximum is read from it.
	 */
	private AudioManager mAMngr;

	/**
	 * Copied from the activity on each onCreateView; null means all content comes from
	 * preferences, and onResume and onItemClick branch on it the same way.
	 */
	private RadioStation station;
		
	
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		

		
		Log.d(TAG, "On Create View");
		
		
		mAMngr = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		
		
		if(view == null) {
			
			view = inflater.inflate(R.layout.radioinfo_layout, container, false);
			
					
			// UI elements
			
			playBtn = (ImageButton)view.findViewById(R.id.play_btn);
			volumeBar = (SeekBar)view.findViewById(R.id.volume_bar);
			webImage = (WebView)view.findViewById(R.id.webview);
			stationText = (TextView)view.findViewById(R.id.station_name);
			listView = (ListView)view.findViewById(R.id.phones_list);
			newsTitleView = (TextView)view.findViewById(R.id.news_title);
			newsImageView = (WebView)view.findViewById(R.id.news_image);
			newsLinkView = (TextView)view.findViewById(R.id.news_link);		
			clickArea = (LinearLayout) view.findViewById(R.id.click_area);
			
			
			// Set listeners here
			playBtn.setOnClickListener(this);
			// Matches the bar's range to the stream's volume steps, so progress is a volume index
			// directly: a maximum of 15 gives progress 0 to 15.
			volumeBar.setMax(mAMngr.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			volumeBar.setOnSeekBarChangeListener(this);
			listView.setOnItemClickListener(this);
			stationText.setTypeface(((MainFragmentActivity)getActivity()).getTypeface2());
			newsTitleView.setOnClickListener(this);
			clickArea.setOnClickListener(this);
			
			
			// Created only alongside the view; the preference branch below clears and refills it
			// on every call.
			tempPhonesList = new ArrayList<String>();
			
			
			
		}
		
		
		station = ((MainFragmentActivity)getActivity()).mSelectedStation;		
		
		SharedPreferences pref = getActivity().getSharedPreferences("comghanawebradio.pref", Context.MODE_PRIVATE);
		
		
		if(station == null) {
			
			
			// Set image
			
			setWebImage(pref.getString("stationimage", ""));
			
			setWebImage(pref.getString("stationimage", ""));
			
			// Get text
			
			stationText.setText(pref.getString("stationname", "Radio Station"));
			
			// get phones list
			
			tempPhonesList.clear();
			// The count says how many "stationphone<i>" keys to read: 3 reads stationphone0 to
			// stationphone2, and an absent count gives 0 and an empty list.
			int num = pref.getInt("stationphonesnumber", 0);
			for(int i = 0; i < num; i++) {
				
				tempPhonesList.add(pref.getString("stationphone" + String.valueOf(i), ""));
				
				
			}
			
			// A new adapter is built on each call, so the list always reflects the list just read.
			adapter = new PhonesListAdapter(getActivity(), R.layout.phone_item_layout,
					tempPhonesList, ((MainFragmentActivity)getActivity()).getTypeface2());
			
			listView.setAdapter(adapter);
			
			
			
			
		}
		else {
			
			// Station is not null here
			
			// Set image
			
			setWebImage(station.getImage());
			setWebImage(station.getImage());
			
			
			// Get text
			
			stationText.setText(station.getName());
			
			// get phones list
						
			adapter = new PhonesListAdapter(getActivity(), R.layout.phone_item_layout,
					station.getPhones(), ((MainFragmentActivity)getActivity()).getTypeface2());
						
			listView.setAdapter(adapter);
			
			
			
			
			
			
		}
		
		
		// Fills the news section from preferences, independently of which station source was used.
		updateArticle();
		
		return view;
	}	
	
	/**
	 * Loads the URL with JavaScript off. On KitKat and newer, wide viewport and overview mode are
	 * turned on so the page scales to fit; older versions keep wide viewport off. The
	 * single-column layout is applied after loadUrl is issued.
	 */
	@SuppressLint("NewApi")
	private void setWebImage(String url) {
		
		webImage.getSettings().setJavaScriptEnabled(false);
		 webImage.getSettings().setUseWideViewPort(false);
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	            webImage.getSettings().setUseWideViewPort(true);
	            webImage.getSettings().setLoadWithOverviewMode(true);
	        }
		 webImage.loadUrl(url);
		 webImage.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		
		
		
	}
	/**
	 * Runs after onCreateView has set station. With no station, the icon follows whether the
	 * activity reports its service running; otherwise it follows whether this station is the one
	 * playing. Either way the same flag goes to setTextForFragment.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// Picks up volume changes made elsewhere, for example with hardware keys, while the
		// fragment was hidden.
		updateVolumeBar();
		
		// Check radio playing service here to set play/pause button
		
		if(station == null) {
			
		if(((MainFragmentActivity)getActivity()).isServiceRunning()) {
			
			setPlayButtonDrawable(R.drawable.ic_action_pause);
			((MainFragmentActivity)getActivity()).setTextForFragment(MainFragmentActivity.FRAGMENT_RADIOSTATION, true);
			
			
		}
		else {
			
			setPlayButtonDrawable(R.drawable.ic_action_play);
			((MainFragmentActivity)getActivity()).setTextForFragment(MainFragmentActivity.FRAGMENT_RADIOSTATION, false);
		}
		
		}
		else {
			
			if(((MainFragmentActivity)getActivity()).isStationPlayed(station)) {
				
				((MainFragmentActivity)getActivity()).setTextForFragment(MainFragmentActivity.FRAGMENT_RADIOSTATION, true);
				playBtn.setImageResource(R.drawable.ic_action_pause);
			
			}
			else
			{
				
				((MainFragmentActivity)getActivity()).setTextForFragment(MainFragmentActivity.FRAGMENT_RADIOSTATION, false);
				playBtn.setImageResource(R.drawable.ic_action_play);
			}
			
			
		}
		Log.d(TAG, "On Resume");
		
		
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}


	@Override
	public void onClick(View view) {
		
		
		if(playBtn == view) {
		
		// Play radio
		((MainFragmentActivity)getActivity()).onPlayClicked((ImageButton)view);
		}
		// Checked separately from the play button test, so one listener serves all three news
		// views.
		if(newsTitleView == view || clickArea == view || newsLinkView == view) {
			
			// Start browser for url
			// Url is inside preferences
			
			String url = getActivity().getSharedPreferences("comghanawebradio.pref", 
					Context.MODE_PRIVATE).getString("articleurl", "");
			
			
			Log.d(TAG, "Url: "+url);
			
			// The key defaults to "", so nothing is launched until an article URL has been stored.
			if(!url.equals("")) {
				
		      Intent openBrowser = new Intent(Intent.ACTION_VIEW, 
		    		  Uri.parse(url));
		      startActivity(openBrowser);
			
		}
		}
	}

	/**
	 * Public so the activity can change the icon; the null check covers calls made before the view
	 * has been created.
	 */
	public void setPlayButtonDrawable(int resId) {
		
		
		
		if(playBtn != null) {
			
			playBtn.setImageResource(resId);
			
		}
	}

	
	// SeekBar listener methods

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		if(volumeBar == seekBar) {
			
			// Only user drags write the volume. The programmatic setProgress in updateVolumeBar
			// reports fromUser false, so it does not write the value back.
			if(fromUser) {
				
				mAMngr.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBar.getProgress(), 0);
			}
			
		}
		
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	Log.d(TAG, "OnStopTrackingTouch: "+seekBar.getProgress());
		
		if(volumeBar == seekBar) {
			
				// Writes the final position again on release, whatever the source of the last
				// change.
				mAMngr.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBar.getProgress(), 0);
			
			
		}
		
		
	}

	/**
	 * The position indexes the same list the adapter was built from: the station's phones or
	 * tempPhonesList. The number is prefixed with "tel:+" and sent as ACTION_DIAL, which opens the
	 * dialer without placing the call.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		
		// Create an intent to dial number
		
		
		String url = new String("tel:+"+(station != null ? station.getPhones().get(position) : tempPhonesList.get(position)));
		
		
		Intent intent = new Intent(Intent.ACTION_DIAL, 
				
			Uri.parse(url));
		
		startActivity(intent);
		
		
	}
	
	

	/**
	 * Reads the article title, image URL and text from preferences; if reading throws, the news
	 * views are left unchanged. Each view is updated only when its value is non-empty.
	 */
	@SuppressLint("NewApi")
	public void updateArticle() {
		
		// Sets parametres for each view
		
		String articleTitle;
		String imageUrl;		
		String articleText;
		
		
		try{
		
		SharedPreferences pref = getActivity().getSharedPreferences("comghanawebradio.pref", Context.MODE_PRIVATE);
		
	articleTitle = pref.getString("articletitle", "");
	
	 imageUrl = pref.getString("imageurl", "");
	 
	 
	 articleText = pref.getString("articletext", "");
		}
		catch(Exception ex) {
			
			
			return;
		}
	
		// Title
		
		if(newsTitleView != null && !articleTitle.equals("")) {
			
			
			newsTitleView.setText(articleTitle);
			newsTitleView.setTypeface(null, android.graphics.Typeface.BOLD);
			newsTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			newsTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
			
		}
		
		
		
		// Image
		
		if(newsImageView != null && !imageUrl.equals("")) {
			
			newsImageView.getSettings().setJavaScriptEnabled(false);
			 newsImageView.getSettings().setUseWideViewPort(false);
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				 newsImageView.getSettings().setUseWideViewPort(true);
				 newsImageView.getSettings().setLoadWithOverviewMode(true);
		        }
			 newsImageView.loadUrl(imageUrl);
			 newsImageView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			
		}
		
		// Link
		
		if(newsLinkView != null && !articleText.equals("")) {
			
			// Underline the text
			
			SpannableString content = new SpannableString(
					getString(R.string.newslink_text));
			// The link shows the fixed newslink_text resource, underlined across its full length;
			// articleText only decides whether the link appears.
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			newsLinkView.setText(content);
			newsLinkView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			newsLinkView.setGravity(Gravity.FILL_HORIZONTAL);
			newsLinkView.setOnClickListener(this);
			
		}
		
		
		
		
		
	}
	
	/**
	 * Public so it can be called from outside; the null check skips it before the view exists.
	 */
	public void updateVolumeBar() {
		
		// Updates volume bar progress from the current music stream volume.
		
		if(volumeBar != null) {
			
			volumeBar.setProgress(mAMngr.getStreamVolume(AudioManager.STREAM_MUSIC));
			
		}
		
		
	}


	
}
