package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.breakin.BreakInDetailsActivity;
import com.lanlera.easyapplocker.db.BreakInItem;
import com.lanlera.easyapplocker.db.DBAdapter;

import java.util.List;

import app.util.TimeFormat;

/**
 * The break-in records, newest first; a tap opens the record's details. Showing the list marks
 * every record read, which clears the red dot of the main settings.
 */
public class BreakInAlertFragment extends Fragment {
    private ListView listView;
    private TextView emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.break_in_list, container, false);
        listView = view.findViewById(R.id.listView);
        emptyText = view.findViewById(R.id.tvEmpty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                BreakInItem item = (BreakInItem) parent.getItemAtPosition(position);
                startActivity(new Intent(getActivity(), BreakInDetailsActivity.class).putExtra("BreakInItem", item));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        DBAdapter db = DBAdapter.instance(getContext());
        List<BreakInItem> items = db.getAllBreakInItems();
        if (items == null) {
            return;
        }
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setAdapter(new ArrayAdapter<BreakInItem>(getContext(), R.layout.break_in_list_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.break_in_list_item, parent, false);
                BreakInItem item = getItem(position);
                TextView app = row.findViewById(R.id.tvApp);
                app.setText(item.appName);
                app.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.unlock == 1 ? R.drawable.green_circle : R.drawable.red_circle, 0);
                ((TextView) row.findViewById(R.id.tvStartTime)).setText(TimeFormat.formatTime(getContext(), item.startTime));
                return row;
            }
        });
        db.setAllBreakInItemsRead(1);
    }
}
