/*
 * Exercises the self-diagnosis and work-support buttons over WiFi. The ElmAdapter subclass records
 * every command it answers into sent, so the tests can check exactly what reached the adapter. The
 * @Before hook clears that list once connected, so it holds only the commands that the test's own
 * buttons cause.
 */
package com.renvoria.ndatascaniiilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import elm.ElmAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DiagnosisTest extends AppTest {
    final List<String> sent = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        connectWifi(new ElmAdapter(VEHICLE) {
            @Override
            public synchronized String answer(String command) {
                sent.add(command);
                return super.answer(command);
            }
        });
        // Drops the commands from connecting and from the 0100 scan.
        sent.clear();
    }

    @Test
    public void retrievedFaultsAreDecoded() throws Exception {
        main.findViewById(R.id.btnRetrieveFaults).performClick();
        waitFor(() -> !text(R.id.textFaultCodes).isEmpty());
        // The decoded codes are joined with a newline, one per line.
        assertEquals("P0133\nP0300", text(R.id.textFaultCodes));
    }

    @Test
    public void clearedFaultsAreGone() throws Exception {
        main.findViewById(R.id.btnClearFaults).performClick();
        waitFor(() -> !text(R.id.textFaultCodes).isEmpty());
        assertEquals("Fault codes cleared", text(R.id.textFaultCodes));
        main.findViewById(R.id.btnRetrieveFaults).performClick();
        waitFor(() -> text(R.id.textFaultCodes).equals("No fault codes"));
    }

    /** Presses button, answers its dialog with which, and waits for the routine's toast. */
    void procedure(int button, String tag, int which) throws Exception {
        ShadowToast.reset();
        main.findViewById(button).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void workSupportRoutinesRunOnStartOnly() throws Exception {
        int[] buttons = {R.id.btnMTneuPos, R.id.btnIAVL, R.id.btnEVTCL};
        String[] tags = {"mtnpl", "iavl", "evtcl"};
        for (int i = 0; i < buttons.length; i++) {
            // Negative first, then positive: the final list holds a single command per routine,
            // which shows that the negative answer sends nothing.
            procedure(buttons[i], tags[i], DialogInterface.BUTTON_NEGATIVE);
            procedure(buttons[i], tags[i], DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> ShadowToast.showedToast("Done"));
        }
        // Clear self-learn has no dialog. Its toast is reset after the click, which only works
        // because "Done" arrives through a later looper run rather than during the click.
        main.findViewById(R.id.btnClearSelfLearn).performClick();
        ShadowToast.reset();
        waitFor(() -> ShadowToast.showedToast("Done"));
        // One 31xx command per routine, in the order pressed: 3102, 3103 and 3104 for the three
        // dialogs, then 3101 for clear self-learn.
        assertEquals(List.of("3102", "3103", "3104", "3101"), sent);
    }
}
