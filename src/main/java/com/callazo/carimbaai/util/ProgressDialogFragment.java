package com.callazo.carimbaai.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Progress dialog fragment that cannot be dismissed and spins indeterminately. Its message comes
 * from the arguments and is kept through recreation by saving it in instance state.
 */
public class ProgressDialogFragment extends DialogFragment {
	private String message;
	public static ProgressDialogFragment newInstance(String message) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			// Without arguments, message stays null.
			if (args != null) {
				message = args.getString("message", "");
			}
		} else {
			message = savedInstanceState.getString("message", "");
		}
		// Cancel is blocked on the fragment here and again on the dialog (Back and touches
		// outside), so the dialog stays up until code dismisses it.
		setCancelable(false);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setIndeterminate(true);
		return dialog;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("message", message);
	}
}
