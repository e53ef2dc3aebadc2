/*
 * Forwards the service's own broadcasts and the system phone-state broadcast to the owning
 * RadioService, one handler per action.
 */
package com.dorlerio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class ServiceBroadcastReceiver extends BroadcastReceiver{

	public ServiceBroadcastReceiver(RadioService _owner)
	{
		// The owner is fixed at construction. The service creates and registers this receiver for
		// the four actions dispatched below.
		owner = _owner;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(RadioService.ACTION_ACTIVITYSTATE))
		{
			owner.onActivityState(intent);
		}
		
		if (intent.getAction().equals(RadioService.ACTION_SETSOURCE))
		{
			owner.onSetSource(intent);
		}
		if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
		{
			owner.onPhoneStateChanged();
		}
		
		if (intent.getAction().equals(RadioService.ACTION_STOPSERVICE))
		{
			owner.onStopService();
		}
		
	}
	
	private RadioService owner;
}
