/*
 * Hosts the work-support screen, which has four buttons and one listener method for each. onAttach
 * casts the host activity to WorkSupFragmentListener. onCreateView then wires each button to its
 * method, so the host must implement all four. The buttons pair up as follows: btnClearSelfLearn
 * with onClearSelfLearn, btnIAVL with onIavl, btnEVTCL with onEvtcl, and btnMTneuPos with
 * onMtNeutralPosition.
 */
package com.renvoria.ndatascaniiilite;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class WorkSupFragment extends Fragment {

    WorkSupFragment.WorkSupFragmentListener listener; //Used for passing button click event to container activity

    //Interface for passing button click event to container activity
    public interface WorkSupFragmentListener{
        public void onClearSelfLearn();
        public void onMtNeutralPosition();
        public void onIavl();
        public void onEvtcl();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        //Check that the container activity implements the interface
        try{
            // A host without the interface makes attaching fail at once, with a message naming the
            // host.
            listener = (WorkSupFragment.WorkSupFragmentListener)activity;
        }
        catch(ClassCastException classCastExecption){
            throw new ClassCastException(activity.toString() + " must implement OnWorkSupFrag");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Only delegates; the fragment keeps no state and saves nothing.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        //Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.work_sup_frag, container, false);
        //Send button click events to container activity
        ((Button)rootView.findViewById(R.id.btnClearSelfLearn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Each handler passes no data, so any parameters or confirmation step belong to
                // the host's implementation.
                listener.onClearSelfLearn();
            }
        });
        ((Button)rootView.findViewById(R.id.btnIAVL)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Buttons are wired in layout order, not interface order; adding a button means
                // adding both an interface method and a matching listener here.
                listener.onIavl();
            }
        });
        ((Button)rootView.findViewById(R.id.btnEVTCL)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                listener.onEvtcl();
            }
        });
        ((Button)rootView.findViewById(R.id.btnMTneuPos)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // btnMTneuPos is the one button whose id does not match its method name in form.
                listener.onMtNeutralPosition();
            }
        });
        return rootView;
    }
}
