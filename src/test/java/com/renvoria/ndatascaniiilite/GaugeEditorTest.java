/*
 * Tests the gauge and dashboard editors that MainActivity starts from its menu. The helpers play
 * the system's part in passing results: openEditor peeks at the intent main started, close takes
 * that intent and hands the editor's result back to main, and pick does the same between an editor
 * and its picker. pick and classOf are static so that DataLogTest and LinkTest reuse them.
 */
package com.renvoria.ndatascaniiilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import app.connection.DashItem;
import app.connection.Param;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GaugeEditorTest extends AppTest {

    /** Opens the activity that editor started for request, taps row, and hands the result back. */
    static void pick(Activity editor, String row, int type) {
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        Spinner spinner = picker.findViewById(R.id.gauge_type);
        if (spinner != null) spinner.setSelection(type);
        ListView list = picker.findViewById(R.id.param_name);
        int position = 0;
        while (!list.getAdapter().getItem(position).equals(row)) position++;
        // The listener receives a freshly built row view, and its text is what the picker returns.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The intent was taken off the editor's queue above, so passing it back matches the
        // editor's request code.
        shadowOf(editor).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the editor that the menu item starts. */
    Activity openEditor(int item) {
        shadowOf(main).clickMenuItem(item);
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    /** Closes the editor with button and hands its result to MainActivity, which resumes. */
    void close(Activity editor, int button) {
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        editor.findViewById(button).performClick();
        controller.pause();
        shadowOf(main).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        controller.resume();
    }

    ListView dataList() {
        return main.findViewById(R.id.params);
    }

    @Test
    public void gaugesPickedAndSavedShowOnTheDataScreen() {
        Activity gauges = openEditor(R.id.menu_gauges);
        gauges.findViewById(R.id.addReg).performClick();
        pick(gauges, "Register 05", 0);
        gauges.findViewById(R.id.addGPS).performClick();
        pick(gauges, "GPS speed", 0);
        close(gauges, R.id.Save);
        // Both picks count: one register and one GPS gauge.
        assertEquals(2, MainActivity.gaugeCount);
        assertEquals(2, dataList().getAdapter().getCount());
        assertEquals("Register 05", ((Param) dataList().getAdapter().getItem(0)).getName());
        assertEquals("GPS speed", ((Param) dataList().getAdapter().getItem(1)).getName());

        // Cancel keeps the saved list, even after an edit
        gauges = openEditor(R.id.menu_gauges);
        ListView rows = gauges.findViewById(R.id.current_gaugeList);
        // The remove button of row 0 acts on the editor's working list at once, dropping it from
        // two rows to one.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_remove).performClick();
        assertEquals(1, rows.getAdapter().getCount());
        // Cancelling returns no list, so MainActivity keeps its two saved gauges.
        close(gauges, R.id.Cancel);
        assertEquals(2, MainActivity.gaugeIds.size());
        assertEquals(2, dataList().getAdapter().getCount());
    }

    @Test
    public void dashboardGaugesKeepTheirTypes() {
        // As after a 0100 scan that reported engine speed
        MainActivity.params[3].setAvailable(true);
        Activity dash = openEditor(R.id.menu_dashboard);
        dash.findViewById(R.id.addParam).performClick();
        pick(dash, "Engine speed", 0);
        dash.findViewById(R.id.addReg).performClick();
        pick(dash, "Register 00", 1);
        dash.findViewById(R.id.addGPS).performClick();
        pick(dash, "GPS altitude", 2);
        close(dash, R.id.Save);
        assertEquals(3, MainActivity.dashCount);
        // Slots are a parameter's index in params (3), 200 plus the register index (Register 00
        // gives 200), and 300 upward for GPS (GPS altitude gives 301); each type is the spinner
        // index that was picked.
        assertEquals(3, MainActivity.dashGauges.get(0).getSlot());
        assertEquals(0, MainActivity.dashGauges.get(0).getType());
        assertEquals(200, MainActivity.dashGauges.get(1).getSlot());
        assertEquals(1, MainActivity.dashGauges.get(1).getType());
        assertEquals(301, MainActivity.dashGauges.get(2).getSlot());
        assertEquals(2, MainActivity.dashGauges.get(2).getType());

        dash = openEditor(R.id.menu_dashboard);
        ListView rows = dash.findViewById(R.id.current_gaugeList);
        assertEquals(3, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(2, null, rows);
        assertEquals("GPS altitude", ((android.widget.TextView) row.findViewById(R.id.item_name)).getText().toString());
        // Type index 2 is shown as "Round".
        assertEquals("Round", ((android.widget.TextView) row.findViewById(R.id.item_type)).getText().toString());
    }
}
