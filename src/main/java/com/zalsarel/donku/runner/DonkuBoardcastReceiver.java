/*
 * Starts DonkuService on any broadcast this receiver gets; if the service is already running, it
 * only gets another start command.
 */
package com.zalsarel.donku.runner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DonkuBoardcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, DonkuService.class);
		context.startService(i);
	}

}
