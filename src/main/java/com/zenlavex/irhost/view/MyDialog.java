package com.zenlavex.irhost.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Progress dialog: a plain Dialog holding an indeterminate ProgressBar.
 */
public class MyDialog {

	public static Dialog getMyDialog(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		dialog.setContentView(progressBar);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Shows the dialog unless it is already showing.
	 */
	public static void show(Context context, Dialog dialog) {
		if (dialog == null || dialog.isShowing()) {
			return;
		}
		dialog.show();
	}

	/**
	 * Dismisses the dialog when it is showing; null is ignored.
	 */
	public static void dismiss(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
