package com.belnenex.client.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.belnenex.client.R;

/**
 * 对话框工厂：加载对话框、带标题的进度对话框和确认失败提示。
 */
public final class DialogFactory {

	private DialogFactory() { }

	/**
	 * Built but not shown; the caller shows and cancels it.
	 */
	public static ProgressDialog getLoadingDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.dialog_loading));
		return dialog;
	}

	/**
	 * Built but not shown, so the caller can add buttons first.
	 */
	public static ProgressDialog getProgressDialog(Context context, int titleRes, int messageRes) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(titleRes);
		dialog.setMessage(context.getString(messageRes));
		return dialog;
	}

	public static void showConfirmErrorDialog(Context context, int messageRes) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.confirm_error_title)
				.setMessage(messageRes)
				.setPositiveButton(R.string.dialog_ok, null)
				.show();
	}
}
