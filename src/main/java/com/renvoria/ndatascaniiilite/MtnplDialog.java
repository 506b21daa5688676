/*
 * Shows a confirmation dialog with the mtnpl_instraction message and two buttons, and passes the
 * user's choice to the host activity. onAttach casts the host to MtnplDialogListener and keeps it
 * in the listener field. onCreateDialog then wires the positive button to onMtnplConfirmed and the
 * negative button to onMtnplCancelled, so onAttach must run before any click arrives.
 */
package com.renvoria.ndatascaniiilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class MtnplDialog extends androidx.fragment.app.DialogFragment {
    MtnplDialog.MtnplDialogListener listener;

    //Interface for passing button click events to container activity
    public interface MtnplDialogListener{
        public void onMtnplConfirmed(androidx.fragment.app.DialogFragment dialog);
        public void onMtnplCancelled(androidx.fragment.app.DialogFragment dialog);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        //Check that the container activity implements the interface
        try{
            // A host that lacks the interface fails here, while the dialog is being attached,
            // rather than later on the first button press.
            listener = (MtnplDialog.MtnplDialogListener)activity;
        }
        catch(ClassCastException classCastExecption){
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.mtnpl_instraction)
                .setPositiveButton(R.string.start, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        // Hands the host this fragment itself rather than the DialogInterface that
                        // the click supplies.
                        listener.onMtnplConfirmed(MtnplDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        listener.onMtnplCancelled(MtnplDialog.this);
                    }
                });
        return builder.create();
    }

}
