package com.callazo.carimbaai.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ad;
import android.support.v4.app.s;
import android.support.v4.app.v;
import android.support.v4.app.z;

import java.lang.reflect.Field;

/**
 * Alert dialog whose title, message, request id, modality and button scheme survive recreation.
 * Callbacks carry the request id so one listener can tell dialogs apart.
 */
public class AlertDialogFragment extends s {
	public static AlertDialogFragment newInstanceFromResources(Context context, int titleId,
	                                                           int messageId, int requestId) {
		return newInstanceBasic(context.getString(titleId), context.getString(messageId), requestId);
	}
	public static AlertDialogFragment newInstanceBasic(String title, String message, int requestId) {
		return newInstanceFull(title, message, requestId, false, 0);
	}
	/**
	 * buttonsScheme 0 shows OK, 1 shows two buttons and 2 shows Cancel. Any other value shows no
	 * buttons.
	 */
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
		fragment.g(args);
		return fragment;
	}
	private String title = "";
	private String message = "";
	private boolean modal;
	private int requestId;
	private int buttonsScheme;
	/**
	 * Sets a private base class field by name. Any failure is ignored and the field keeps its
	 * value.
	 */
	private void setSuperField(String fieldName, Object value) {
		try {
			Field field = s.class.getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(this, value);
		} catch (Exception ignored) {}
	}
	/**
	 * Callbacks are delivered only when the object returned by m() implements AlertDialogListener.
	 * Otherwise they are dropped.
	 */
	private void notifyDismissed() {
		v activity = m();
		if (activity instanceof AlertDialogListener) {
			((AlertDialogListener)activity).onAlertDismissed(requestId);
		}
	}
	private void notifyPositive() {
		v activity = m();
		if (activity instanceof AlertDialogListener) {
			((AlertDialogListener)activity).onAlertPositive(requestId);
		}
	}
	private void notifyNegative() {
		v activity = m();
		if (activity instanceof AlertDialogListener) {
			((AlertDialogListener)activity).onAlertNegative(requestId);
		}
	}
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		// Arguments are read only on first creation. After recreation the saved state takes over,
		// and missing keys fall back to empty strings, 0 or false.
		if (savedInstanceState == null) {
			Bundle args = j();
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
		b(!modal);
	}
	// Shows the dialog through a transaction, setting the base class state by reflection
	@Override
	public void a(z manager, String tag) {
		// Both flags are written before the transaction is committed.
		setSuperField("mDismissed", false);
		setSuperField("mShownByMe", true);
		ad ft = manager.a();
		ft.a(this, tag);
		ft.c();
	}
	@Override
	public Dialog c(Bundle savedInstanceState) {
		android.support.v7.app.b_2.a_2 builder = new android.support.v7.app.b_2.a_2(m())
				                  .a(title)
				                  .b(message)
				                  .a(!modal)
				                  .a(android.R.drawable.ic_dialog_alert)
				                  .a(new DialogInterface.OnDismissListener() {
					                     @Override
					                     public void onDismiss(DialogInterface dialog) {
						                     // Button handlers dismiss the dialog too, so a button
						                     // tap is followed by this dismissed callback.
						                     notifyDismissed();
					                     }
				                     });
		if (buttonsScheme == 0) {
			builder.c(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notifyPositive();
					dialog.dismiss();
				}
			});
		} else if (buttonsScheme == 2) {
			builder.c(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notifyNegative();
					dialog.dismiss();
				}
			});
		} else if (buttonsScheme == 1) {
			builder.a(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notifyNegative();
					dialog.dismiss();
				}
			});
			builder.b(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notifyPositive();
					dialog.dismiss();
				}
			});
		}
		return builder.c();
	}
	@Override
	public void e(Bundle outState) {
		super.e(outState);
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
