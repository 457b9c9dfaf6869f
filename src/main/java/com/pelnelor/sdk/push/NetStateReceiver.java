/*
 * Network-change receiver that adds nothing to ConnectReceiver; every broadcast is handled by the
 * superclass.
 */
package com.pelnelor.sdk.push;

import android.content.Context;
import android.content.Intent;

import com.pelnelor.io.connect.android.ConnectReceiver;

public class NetStateReceiver extends ConnectReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
}
