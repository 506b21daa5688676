package com.renvoria.ndatascaniiilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Confirmation dialog for IAVL: Start and Cancel are reported to the host through
 * IavlDialogListener.
 */
public class IavlDialog extends androidx.fragment.app.DialogFragment {

    IavlDialog.IavlDialogListener listener;

    //Interface for passing button click events to container activity
    public interface IavlDialogListener{
        public void onIavlConfirmed(androidx.fragment.app.DialogFragment dialog);
        public void onIavlCancelled(androidx.fragment.app.DialogFragment dialog);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        //Check that the container activity implements the interface
        try{
            // The host must implement IavlDialogListener, or attaching throws ClassCastException.
            listener = (IavlDialog.IavlDialogListener)activity;
        }
        catch(ClassCastException classCastExecption){
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.iavl_instraction)
                .setPositiveButton(R.string.start, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        // Method names that name the dialog keep these callbacks apart from the
                        // other dialogs' callbacks on the same host activity.
                        listener.onIavlConfirmed(IavlDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        listener.onIavlCancelled(IavlDialog.this);
                    }
                });
        return builder.create();
    }
}
