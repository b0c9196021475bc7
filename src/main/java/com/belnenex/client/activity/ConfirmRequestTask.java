/*
 * Runnable that holds everything one confirmation request needs, all captured at construction; run
 * passes the address, type and callback on to ConfirmHelper.startRequest, which then calls back as
 * the request completes.
 */
package com.belnenex.client.activity;

import com.belnenex.client.engine.ConfirmHelper;

class ConfirmRequestTask implements Runnable {

	final BaseActivity activity;
	final ConfirmHelper confirmHelper;
	final String ipAddress;
	final int type;
	final ConfirmHelper.Callback callback;

	ConfirmRequestTask(BaseActivity activity, ConfirmHelper confirmHelper, String ipAddress,
					   int type, ConfirmHelper.Callback callback) {
		this.activity = activity;
		this.confirmHelper = confirmHelper;
		this.ipAddress = ipAddress;
		this.type = type;
		this.callback = callback;
	}

	@Override
	public void run() {
		confirmHelper.startRequest(ipAddress, type, callback);
	}
}
