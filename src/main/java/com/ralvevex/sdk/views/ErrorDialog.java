/*
 * The message travels in the fragment's argument bundle. newInstance writes it and onCreateDialog
 * reads it back, so the text is still there when the system recreates the fragment. The single OK
 * button finishes the hosting activity.
 */
package com.ralvevex.sdk.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows an error message; OK closes the activity.
 */
public class ErrorDialog extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    /**
     * Use this factory and not the bare constructor, because onCreateDialog reads getArguments()
     * and needs the bundle set here.
     */
    public static ErrorDialog newInstance(String message) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured when the dialog is built, so OK finishes that activity.
        final Activity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.finish();
                    }
                })
                .create();
    }
}
