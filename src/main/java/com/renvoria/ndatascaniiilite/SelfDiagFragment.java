/*
 * Hosts the self-diagnosis screen, whose two buttons forward clicks to the host activity's
 * onClearFaults and onRetrieveFaults. It also makes the fault-code text view scroll on its own.
 * onAttach casts the host to SelfDiagFragmentListener before the view is built, so the click
 * handlers can call it directly. No state is saved by this fragment.
 */
package com.renvoria.ndatascaniiilite;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SelfDiagFragment extends Fragment {

    SelfDiagFragment.SelfDiagFragmentListener listener; //Used for passing button click event to container activity

    //Interface for passing button click event to container activity
    public interface SelfDiagFragmentListener{
        public void onRetrieveFaults();
        public void onClearFaults();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        //Check that the container activity implements the interface
        try{
            // If the cast fails, a new ClassCastException names the host, so a host that lacks the
            // interface fails at attach time.
            listener = (SelfDiagFragment.SelfDiagFragmentListener)activity;
        }
        catch(ClassCastException classCastExecption){
            throw new ClassCastException(activity.toString() + " must implement OnSelfDiagFrag");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Only delegates; no arguments or saved state are read here.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        //Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.self_diag_frag, container, false);
        //Send button click events to container activity
        ((Button)rootView.findViewById(R.id.btnClearFaults)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // listener was set in onAttach, which runs before onCreateView, so it is already
                // assigned when this button can be pressed.
                listener.onClearFaults();
            }
        });
        ((Button)rootView.findViewById(R.id.btnRetrieveFaults)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // This callback takes no arguments, so the host must find the fault text view
                // itself if it wants to show results there.
                listener.onRetrieveFaults();
            }
        });
        ((TextView)rootView.findViewById(R.id.textFaultCodes)).setMovementMethod(new ScrollingMovementMethod());
        return rootView;
    }
}
