/*
 * Forwards two broadcasts to the activity given at construction. The app's audio-state action
 * hands the intent to onAudioState. The system volume-change action calls onVolumeChanged. Other
 * actions are ignored.
 */
package com.dorlerio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorlerio.MainFragmentActivity;

public class ActivityBroadcastReceiver extends BroadcastReceiver {

	private MainFragmentActivity owner;

	public ActivityBroadcastReceiver(MainFragmentActivity that) {
		owner = that;
	}

	public void onReceive(Context context, Intent intent) {
	
		if (intent.getAction().equals("com.dorlerio.broadcastmessage.audiostate")) {
			owner.onAudioState(intent);
		}
		if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
			owner.onVolumeChanged();
		}
	}

}
