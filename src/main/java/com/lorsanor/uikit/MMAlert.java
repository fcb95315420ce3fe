/*
 * Builds and shows at once a dialog with a title, a custom view and one button; it can't be
 * cancelled, so only that button closes it.
 */
package com.lorsanor.uikit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class MMAlert {

	public static AlertDialog showAlert(Context context, View content, int titleRes, int buttonRes,
			DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle(titleRes).setView(content)
				.setPositiveButton(buttonRes, listener).setCancelable(false).show();
	}
}
