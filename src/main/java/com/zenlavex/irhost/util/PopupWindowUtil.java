package com.zenlavex.irhost.util;

import android.graphics.drawable.Drawable;
import android.widget.PopupWindow;

public class PopupWindowUtil {

	/**
	 * Sets the background, makes the popup focusable and touchable outside, and applies
	 * inputMethodMode (a PopupWindow.INPUT_METHOD_* value; 2 = not needed).
	 */
	public static void initPopup(PopupWindow popup, Drawable background, int inputMethodMode) {
		popup.setBackgroundDrawable(background);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setInputMethodMode(inputMethodMode);
	}

	/**
	 * Dismisses the popup when it is showing; null is ignored.
	 */
	public static void disPopup(PopupWindow popup) {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}
}
