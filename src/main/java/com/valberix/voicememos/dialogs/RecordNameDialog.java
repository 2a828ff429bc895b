/*
 * Asks for a recording's name in an alert dialog and hands the result to the hosting activity,
 * which must implement OnRecordNameListener. The field's hint shows a default title, which callers
 * can supply in the fragment arguments, and saving a blank field uses that default. The listener
 * is taken from the activity in onAttach, and detachRecordNameDialog is called on it when the
 * fragment detaches.
 */
package com.valberix.voicememos.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.valberix.voicememos.R;

public class RecordNameDialog extends DialogFragment {

    public static final String DEFAULT_TITLE_KEY = "com.valberix.voicememos.dialogs.DEFAULT_TITLE";
    /**
     * Used when no arguments are given; arguments, when present, replace it with the value stored
     * under DEFAULT_TITLE_KEY.
     */
    private String defaultTitle = "New Record";

    public interface OnRecordNameListener{
        public void setRecordName(String recordName);
        public void detachRecordNameDialog();
    }

    private OnRecordNameListener onRecordNameListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            defaultTitle = bundle.getString(DEFAULT_TITLE_KEY);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a message naming the
            // activity, instead of failing later when the button is pressed.
            onRecordNameListener = (OnRecordNameListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRecordNameListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host is told before the reference is dropped; after detaching, the fragment keeps no
        // link to the activity.
        onRecordNameListener.detachRecordNameDialog();
        onRecordNameListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.record_name_dialog, null);

        final EditText nameEditText = (EditText)dialogView.findViewById(R.id.recordNameEditText);
        // The default shows as a hint only, so the field itself starts empty.
        nameEditText.setHint(defaultTitle);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.record_name);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.save,
                new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               String recordName = nameEditText.getText().toString();
                               // Only the check trims: "   " falls back to the default title, but
                               // " Memo " is passed on with its spaces.
                               if(recordName.trim().isEmpty()){
                                   recordName = defaultTitle;
                               }

                               onRecordNameListener.setRecordName(recordName);
                               dialog.dismiss();
                           }
                       }
               );
        return builder.create();
    }
}
