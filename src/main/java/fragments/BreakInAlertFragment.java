/*
 * Lists the break-in records from DBAdapter and lets the user open or delete them. showItems
 * rebuilds the list on every resume and after each delete. Each row shows the app name, a dot for
 * the unlock result and the formatted start time, and after filling the list showItems marks every
 * record read. Deleting removes the photo files a record names before its database row.
 */
package fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.breakin.BreakInDetailsActivity;
import com.lanlera.easyapplocker.db.BreakInItem;
import com.lanlera.easyapplocker.db.DBAdapter;

import java.io.File;
import java.util.List;

import app.util.TimeFormat;

/**
 * The break-in records, newest first; a tap opens the record's details, a long press offers to
 * delete it. Showing the list marks every record read, which clears the red dot of the main
 * settings.
 */
public class BreakInAlertFragment extends Fragment {
    /**
     * Both views are found in onCreateView. showItems uses them and runs only from onResume or a
     * dialog button, which both come after the view exists.
     */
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
                // The adapter holds BreakInItem objects, so the clicked row's item is the record
                // itself. It is passed whole to the details screen under the "BreakInItem" extra.
                BreakInItem item = (BreakInItem) parent.getItemAtPosition(position);
                startActivity(new Intent(getActivity(), BreakInDetailsActivity.class).putExtra("BreakInItem", item));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                confirmDelete((BreakInItem) parent.getItemAtPosition(position));
                // Returning true consumes the long press, so the same touch does not also fire the
                // tap that opens the details.
                return true;
            }
        });
        return view;
    }

    /** Deletes the record, or all of them, with the photo files they name in the files folder. */
    private void confirmDelete(final BreakInItem item) {
        // The DBAdapter instance is looked up once and captured by both button listeners below.
        final DBAdapter db = DBAdapter.instance(getContext());
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.delete_break_in_message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The photos are deleted first, while the record still names them. Then
                        // the row is deleted and the list is rebuilt from the database.
                        deletePhotos(item);
                        db.deleteBreakInItem(item.id);
                        showItems();
                    }
                })
                .setNeutralButton(R.string.delete_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The photos of each record are deleted before deleteAllBreakInItems
                        // removes the rows that list them. The other order would leave the files
                        // with nothing naming them.
                        for (BreakInItem each : db.getAllBreakInItems()) {
                            deletePhotos(each);
                        }
                        db.deleteAllBreakInItems();
                        showItems();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * picFile holds ';'-separated names relative to the app's files folder: "gone1.jpg;gone2.jpg"
     * deletes two files. A null picFile deletes nothing, and the result of each delete is ignored.
     */
    private void deletePhotos(BreakInItem item) {
        if (item.picFile != null) {
            for (String name : item.picFile.split(";")) {
                new File(getContext().getFilesDir(), name).delete();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up records written while this screen was away, and marks
        // them read.
        showItems();
    }

    private void showItems() {
        DBAdapter db = DBAdapter.instance(getContext());
        List<BreakInItem> items = db.getAllBreakInItems();
        // With no list from the database, the views are left as they were and nothing is marked
        // read.
        if (items == null) {
            return;
        }
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter is set on each call instead of updating the old one, so deleted records
        // disappear at once.
        listView.setAdapter(new ArrayAdapter<BreakInItem>(getContext(), R.layout.break_in_list_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The recycled row is reused when the list offers one. Otherwise getView inflates
                // its own row, so the layout given to the constructor is not used for rows.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.break_in_list_item, parent, false);
                BreakInItem item = getItem(position);
                TextView app = row.findViewById(R.id.tvApp);
                app.setText(item.appName);
                // unlock 1 (the attempt ended in a correct unlock) puts a green dot at the end of
                // the app name; any other value puts a red one.
                app.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.unlock == 1 ? R.drawable.green_circle : R.drawable.red_circle, 0);
                ((TextView) row.findViewById(R.id.tvStartTime)).setText(TimeFormat.formatTime(getContext(), item.startTime));
                return row;
            }
        });
        // Runs after the list is filled. This is what brings getNewBreakInItemCount down to 0.
        db.setAllBreakInItemsRead(1);
    }
}
