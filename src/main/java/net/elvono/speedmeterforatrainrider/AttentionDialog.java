/*
 * Shows a one-button warning dialog: show stores the title and text in the fragment's argument
 * Bundle under fixed keys, and onCreateDialog reads them back to build an AlertDialog with the
 * alert icon. Arguments survive the fragment being recreated, which plain fields would not.
 */
package net.elvono.speedmeterforatrainrider;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class AttentionDialog extends DialogFragment {

    public static void show(Activity activity, String title, String text) {
        AttentionDialog dialog = new AttentionDialog();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Text", text);
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), "MessageDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setIcon(android.R.drawable.ic_dialog_alert);
        adb.setTitle(getArguments().getString("Title"));
        adb.setMessage(getArguments().getString("Text"));
        // A null listener lets OK simply dismiss the dialog.
        adb.setPositiveButton("OK", null);
        return adb.create();
    }
}
