package com.fennobex.svegliaparlante;

import android.widget.Toast;

/**
 * Keeps the toast being shown, so that a new one cancels the one before.
 */
public class ToastMaster {

	private static Toast sToast = null;

	public static void setToast(Toast toast) {
		if (sToast != null) {
			sToast.cancel();
		}
		sToast = toast;
	}
}
