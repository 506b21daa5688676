package app.connection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvoria.ndatascaniiilite.R;

import java.util.List;

/**
 * Rows of the Data screen: each gauge's name, its value with the unit and a bar.
 */
public class LinearGaugeAdapter extends ArrayAdapter<Param> {
    private final int resource;

    public LinearGaugeAdapter(Context context, int resource, List<Param> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        Param param = getItem(position);
        ((TextView) row.findViewById(R.id.gauge_name)).setText(param.getName());
        ((TextView) row.findViewById(R.id.gauge_value)).setText(param.toString());
        ((ProgressBar) row.findViewById(R.id.gauge_bar)).setProgress(param.getPercent());
        return row;
    }
}
