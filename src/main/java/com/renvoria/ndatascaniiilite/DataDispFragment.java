package com.renvoria.ndatascaniiilite;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.connection.LinearGaugeAdapter;

import java.util.ArrayList;

/**
 * Shows the gauge list and the data log button, and forwards the button click to the host
 * activity.
 */
public class DataDispFragment extends Fragment {
    View rootView; //Used for saving and restoring of state
    DataDispFragmentListener listener; //Used for passing button click event to container activity

    //Interface for passing button click event to container activity
    public interface DataDispFragmentListener{
        public void onDataLogClicked();
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        //Check that the container activity implements the interface
        try{
            // The host must implement DataDispFragmentListener, or attaching throws
            // ClassCastException.
            listener = (DataDispFragmentListener)activity;
        }
        catch(ClassCastException classCastExecption){
            throw new ClassCastException(activity.toString() + " must implement OnDataDispFrag");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        //Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.data_disp_frag, container, false);
        // On recreation the button and text view text come back under the keys written in
        // onSaveInstanceState, so both places must use the same keys.
        Button butDataLog = (Button)rootView.findViewById(R.id.butDatalog);    //Used for populating button text from saved instance state
        //If a saved instance state exists
        if (savedInstanceState != null){
            //Retrieve and set button and text view text from savedInstanceState
            ((TextView)rootView.findViewById(R.id.txtDataLog)).setText(savedInstanceState.getCharSequence("txtDataLog"));
            butDataLog.setText(savedInstanceState.getCharSequence("btnDataLog"));
        }

        // initialize array adapter
        LinearGaugeAdapter regItemAdapter = new LinearGaugeAdapter( getActivity(),
                R.layout.linear_gauge, new ArrayList<>());
        //Set list view adapter
        ((ListView)rootView.findViewById(R.id.params)).setAdapter(regItemAdapter);
        //Send button click event to container activity
        butDataLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){ listener.onDataLogClicked(); }
        });
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Only the two texts are saved; the gauge list is rebuilt empty in onCreateView.
        super.onSaveInstanceState(outState);
        //Put button and text view text into savedInstanceState
        outState.putCharSequence("txtDataLog", ((TextView)rootView.findViewById(R.id.txtDataLog)).getText());
        outState.putCharSequence("btnDataLog", ((Button)rootView.findViewById(R.id.butDatalog)).getText());
    }
}
