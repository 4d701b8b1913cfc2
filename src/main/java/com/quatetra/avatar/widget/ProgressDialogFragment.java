/*
 * Builds an indeterminate spinner dialog whose message travels in the fragment's arguments:
 * newInstance stores it under "message" and onCreateDialog reads it back when the dialog is made.
 */
package com.quatetra.avatar.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A spinner with a message, shown and dismissed by the task that owns it.
 */
public class ProgressDialogFragment extends DialogFragment {

	/**
	 * Passing the message through arguments rather than a field means it is restored when the
	 * framework recreates the fragment.
	 */
	public static ProgressDialogFragment newInstance(String message) {
		ProgressDialogFragment f = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		dialog.setMessage(getArguments().getString("message"));
		return dialog;
	}
}
