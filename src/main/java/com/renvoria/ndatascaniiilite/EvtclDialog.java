package com.renvoria.ndatascaniiilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Confirmation dialog for EVTCL: Start and Cancel are reported to the host through
 * EvtclDialogListener.
 */
public class EvtclDialog extends androidx.fragment.app.DialogFragment {
    EvtclDialog.EvtclDialogListener listener;

    //Interface for passing button click events to container activity
    public interface EvtclDialogListener{
        public void onEvtclConfirmed(androidx.fragment.app.DialogFragment dialog);
        public void onEvtclCancelled(androidx.fragment.app.DialogFragment dialog);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        //Check that the container activity implements the interface
        try{
            // The host must implement EvtclDialogListener, or attaching throws ClassCastException.
            listener = (EvtclDialog.EvtclDialogListener)activity;
        }
        catch(ClassCastException classCastExecption){
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.evtcl_instraction)
                .setPositiveButton(R.string.start, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        // Method names that name the dialog let one activity implement this and
                        // the other dialog listeners side by side with a separate handler for each.
                        listener.onEvtclConfirmed(EvtclDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        listener.onEvtclCancelled(EvtclDialog.this);
                    }
                });
        return builder.create();
    }
}
