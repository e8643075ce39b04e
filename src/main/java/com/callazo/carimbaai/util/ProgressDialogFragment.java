package com.callazo.carimbaai.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.t;

/**
 * Indeterminate progress dialog. Back presses and outside touches never cancel it, so it stays up
 * until code dismisses it.
 */
public class ProgressDialogFragment extends t {
	private String message;
	public static ProgressDialogFragment newInstance(String message) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		fragment.g(args);
		return fragment;
	}
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		// Arguments are read only on first creation. After recreation the saved message is used
		// instead.
		if (savedInstanceState == null) {
			Bundle args = j();
			if (args != null) {
				message = args.getString("message", "");
			}
		} else {
			message = savedInstanceState.getString("message", "");
		}
		b(false);
	}
	@Override
	public Dialog c(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(m());
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setIndeterminate(true);
		return dialog;
	}
	@Override
	public void e(Bundle outState) {
		super.e(outState);
		outState.putString("message", message);
	}
}
