/*
 * Alert dialog fragment whose title, message, request id, modal flag and button scheme travel in
 * its arguments and are restored from saved state when it is recreated. Button presses and
 * dismissal are forwarded, tagged with the request id, to the host activity when it implements
 * AlertDialogListener. show is overridden to commit allowing state loss, so it can be called after
 * the host has saved its state.
 */
package com.callazo.carimbaai.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import java.lang.reflect.Field;

public class AlertDialogFragment extends DialogFragment {
	public static AlertDialogFragment newInstanceFromResources(Context context, int titleId,
	                                                           int messageId, int requestId) {
		return newInstanceBasic(context.getString(titleId), context.getString(messageId), requestId);
	}
	/**
	 * Non-modal with button scheme 0, a single OK button.
	 */
	public static AlertDialogFragment newInstanceBasic(String title, String message, int requestId) {
		return newInstanceFull(title, message, requestId, false, 0);
	}
	public static AlertDialogFragment newInstanceFull(String title, String message, int requestId,
	                                                  boolean modal,
	                                                  int buttonsScheme) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putInt("id", requestId);
		args.putBoolean("modal", modal);
		args.putInt("buttons_scheme", buttonsScheme);
		fragment.setArguments(args);
		return fragment;
	}
	private String title = "";
	private String message = "";
	private boolean modal;
	private int requestId;
	private int buttonsScheme;
	/**
	 * Writes a private DialogFragment field by reflection; any failure, such as a missing field,
	 * is silently ignored.
	 */
	private void setSuperField(String fieldName, Object value) {
		try {
			Field field = DialogFragment.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(this, value);
		} catch (Exception ignored) {}
	}
	/**
	 * Callbacks are delivered only when the object returned by getActivity() implements AlertDialogListener.
	 * Otherwise they are dropped.
	 */
	private void notifyDismissed() {
		FragmentActivity activity = getActivity();
		if (activity instanceof AlertDialogListener) {
			((AlertDialogListener)activity).onAlertDismissed(requestId);
		}
	}
	private void notifyPositive() {
		FragmentActivity activity = getActivity();
		if (activity instanceof AlertDialogListener) {
			((AlertDialogListener)activity).onAlertPositive(requestId);
		}
	}
	private void notifyNegative() {
		FragmentActivity activity = getActivity();
		if (activity instanceof AlertDialogListener) {
			((AlertDialogListener)activity).onAlertNegative(requestId);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On first creation values come from the arguments; on recreation they come from the state
		// saved in onSaveInstanceState under the same keys.
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			if (args != null) {
				title = args.getString("title", "");
				message = args.getString("message", "");
				requestId = args.getInt("id", 0);
				modal = args.getBoolean("modal", false);
				buttonsScheme = args.getInt("buttons_scheme", 0);
			}
		} else {
			title = savedInstanceState.getString("title", "");
			message = savedInstanceState.getString("message", "");
			requestId = savedInstanceState.getInt("id", 0);
			modal = savedInstanceState.getBoolean("modal", false);
			buttonsScheme = savedInstanceState.getInt("buttons_scheme", 0);
		}
		// A modal dialog cannot be cancelled with Back or by touching outside it.
		setCancelable(!modal);
	}
	// Shows the dialog through a transaction, setting the base class state by reflection
	@Override
	public void show(FragmentManager manager, String tag) {
		// Sets the same two flags the base show() would set, then commitAllowingStateLoss so
		// showing after onSaveInstanceState does not throw IllegalStateException.
		setSuperField("mDismissed", false);
		setSuperField("mShownByMe", true);
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				                  .setTitle(title)
				                  .setMessage(message)
				                  .setCancelable(!modal)
				                  .setIcon(android.R.drawable.ic_dialog_alert)
				                  .setOnDismissListener(new DialogInterface.OnDismissListener() {
					                     @Override
					                     public void onDismiss(DialogInterface dialog) {
						                     notifyDismissed();
					                     }
				                     });
		// Scheme 0 is a neutral OK button that reports positive, 2 is a neutral Cancel button that
		// reports negative, and 1 is OK plus Cancel. Any other value adds no buttons.
		if (buttonsScheme == 0) {
			builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notifyPositive();
					// Dismissing also fires the dismiss listener, so a press reports positive or
					// negative first and then dismissed.
					dialog.dismiss();
				}
			});
		} else if (buttonsScheme == 2) {
			builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notifyNegative();
					dialog.dismiss();
				}
			});
		} else if (buttonsScheme == 1) {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notifyPositive();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notifyNegative();
					dialog.dismiss();
				}
			});
		}
		return builder.create();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("message", message);
		outState.putInt("id", requestId);
		outState.putBoolean("modal", modal);
		outState.putInt("buttons_scheme", buttonsScheme);
	}
	public interface AlertDialogListener {
		void onAlertDismissed(int requestId);
		void onAlertPositive(int requestId);
		void onAlertNegative(int requestId);
	}
}
