/*
 * Gives the platform's AlertDialog.Builder the app's own name, adding nothing to it.
 */
package com.daltalia.alert;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's list dialog.
 */
public class Alert {

	public static class Builder extends AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}
