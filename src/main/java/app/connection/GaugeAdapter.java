package app.connection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvoria.ndatascaniiilite.R;

import java.util.List;

/**
 * Rows of the gauge editors: the gauge name, its type where one is given, and a remove button
 * tagged with the row's GaugeItem for removeGaugeOnClickHandler.
 */
public class GaugeAdapter extends ArrayAdapter<GaugeItem> {
    private static final String[] TYPES = {"Digital", "Linear", "Round"};
    private final int resource;

    public GaugeAdapter(Context context, int resource, List<GaugeItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        GaugeItem item = getItem(position);
        ((TextView) row.findViewById(R.id.item_name)).setText(item.getName());
        ((TextView) row.findViewById(R.id.item_type)).setText(item.getType() < 0 ? "" : TYPES[item.getType()]);
        row.findViewById(R.id.item_remove).setTag(item);
        return row;
    }
}
