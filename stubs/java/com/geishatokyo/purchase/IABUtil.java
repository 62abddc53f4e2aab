/*
 * Stand-in for the in-app billing library's helper. It never starts a purchase, so it handles no
 * activity result.
 */
package com.geishatokyo.purchase;

import android.app.Activity;
import android.content.Intent;

public class IABUtil {
	private Activity activity;

	IABUtil(Activity activity) {
		this.activity = activity;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		activity = null;
	}
}
