/*
 * Shows the vault items of one media type and one folder in a three-column grid, where entries
 * with a null path become full-width ad rows, and lets the user delete, export or move a
 * selection. reloadItems reads the list from DBAdapter on every resume and after each task, and
 * VaultAdapter then copies the references into its own list. Selection lives in each VaultItem's
 * selected flag, so the adapter's copy and the fragment's list share it. An action mode started
 * from the edit menu or a long press turns taps into toggles, and the confirmed dialogs run
 * background tasks that walk the fragment's list for selected items, then finish the action mode
 * and reload.
 */
package com.lanlera.easyapplocker.vault;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.MediaVaultActivity;
import app.task.DeleteVaultItemTask;
import app.task.ExportVaultItemTask;
import app.util.StorageUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.db.VaultItem;
import com.lanlera.easyapplocker.ads.AdManager;
import com.lanlera.easyapplocker.views.CheckableImageGridItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * mode, context, bitmapCache, bitmapRefs, loadImage, setDefaultBitmap and ThumbnailViewHolder are
 * used here without being declared in this class, so they come from VaultThumbnailFragment.
 */
public class VaultFragment extends VaultThumbnailFragment {
    protected RecyclerView recyclerView;
    // Paths whose thumbnail is loaded again once instead of being taken from the cache
    public static List<String> skipPaths = new ArrayList();
    /**
     * The fragment's own list, replaced on each reload; the background tasks and countSelected
     * read this list, not the adapter's copy.
     */
    private List<VaultItem> items = new ArrayList();
    /**
     * Non-null exactly while selection mode is shown; binding and the click listeners read it to
     * decide between opening an item and toggling it.
     */
    private ActionMode actionMode;
    private VaultAdapter adapter;
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater mi = mode.getMenuInflater();
            mi.inflate(R.menu.menu_vault_actions, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // reloadItems can leave this field null when the database returns null, so the click
            // is consumed without acting rather than failing in the loops below.
            if (items == null) {
                return true;
            }
            switch (item.getItemId()) {
                case R.id.action_select_all:
                    // The item's checked state tracks whether the last tap selected or cleared
                    // all, and the title is swapped to match.
                    if (!item.isChecked()) {
                        setAllSelected(true);
                        item.setChecked(true);
                        item.setTitle(R.string.vault_action_select_none);
                    } else {
                        setAllSelected(false);
                        item.setChecked(false);
                        item.setTitle(R.string.vault_action_select_all);
                    }
                    // The title is the plain selected count, for example "2" when two of five
                    // items are selected.
                    actionMode.setTitle("" + countSelected());
                    break;
                case R.id.action_unlock:
                    // Each action needs at least one selected item; with none, the tap does
                    // nothing and no dialog opens.
                    if (countSelected() > 0) {
                        showExportConfirm();
                    }
                    break;
                case R.id.action_move_to:
                    if (countSelected() > 0) {
                        showMoveToDialog();
                    }
                    break;
                case R.id.action_delete:
                    if (countSelected() > 0) {
                        showDeleteConfirm();
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field before setAllSelected matters: the rebind it triggers reads
            // actionMode, so the cells come back with choice mode off.
            actionMode = null;
            setAllSelected(false);
        }
    };
    private MediaVaultActivity host;
    private FirebaseRemoteConfig remoteConfig;
    private String folderName;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The settings and defaults are applied asynchronously and nothing here waits for them to
        // finish.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // host stays null for any other activity, and showMessage then shows nothing.
        if (getActivity() instanceof MediaVaultActivity) {
            host = (MediaVaultActivity) getActivity();
        }
        setHasOptionsMenu(true);
        // The fragment must be created with an arguments bundle holding "type"; "folder" falls
        // back to an empty string when absent.
        mode = getArguments().getInt("type");
        folderName = getArguments().getString("folder", "");
        // The cast assumes default_pic resolves to a bitmap drawable; any other drawable type
        // would fail here.
        Drawable d = getResources().getDrawable(R.drawable.default_pic);
        setDefaultBitmap(((BitmapDrawable) d).getBitmap());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // skipPaths is static and shared by every instance, so it is emptied when this view goes
        // away, and forced reloads do not carry over to the next view.
        skipPaths.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit:
                // A second tap while selection is active does nothing; the rebind makes every cell
                // switch into choice mode.
                if (actionMode == null) {
                    actionMode = getActivity().startActionMode(actionModeCallback);
                    adapter.notifyDataSetChanged();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up database changes made while the fragment was paused,
        // such as those from the player screen.
        reloadItems();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // This runs before onResume, so the adapter exists by the time reloadItems uses it.
        recyclerView = view.findViewById(R.id.recyclerView);
        setUpRecyclerView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vault_fragment, container, false);
    }

    private void setUpRecyclerView() {
        GridLayoutManager gl = new GridLayoutManager(getActivity(), 3);
        // View type 1, a media item, takes one of the three columns, and type 2, an ad, spans all
        // three; any other type returns -1.
        gl.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (adapter.getItemViewType(position)) {
                    case 1:
                        return 1;
                    case 2:
                        return 3;
                    default:
                        return -1;
                }
            }
        });
        recyclerView.setLayoutManager(gl);
        recyclerView.setHasFixedSize(true);
        adapter = new VaultAdapter();
        recyclerView.setAdapter(adapter);
    }

    class VaultAdapter extends RecyclerView.Adapter<VaultAdapter.VaultViewHolder> {
        /**
         * Holds the same VaultItem objects as the fragment's list, so selection flags set through
         * either list are seen by both.
         */
        private List<VaultItem> items = new ArrayList();

        public VaultAdapter() {
            // On first creation the fragment's list is still empty; it is filled by the reload in
            // onResume.
            items.addAll(VaultFragment.this.items);
        }

        @Override
        public VaultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Ad rows get only a container layout with no thumbnail or check views, and
            // onBindViewHolder leaves them untouched.
            if (viewType == 2) {
                LinearLayout adContainer = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.ad_item_container, parent, false);
                return new VaultViewHolder(true, adContainer);
            }
            CheckableImageGridItem cv = new CheckableImageGridItem(context);
            return new VaultViewHolder(cv);
        }

        @Override
        public void onBindViewHolder(VaultViewHolder holder, int position) {
            if (!holder.isAdContainer) {
                if (items.get(position).path == null) {
                    //ad item
                } else {
                    // Holders are reused, so choice mode and checked state are set on every bind,
                    // from actionMode and the item's flag.
                    holder.checkableView.setChoiceMode(actionMode != null);
                    holder.checkableView.setChecked(items.get(position).selected);
                    String path = items.get(position).path;
                    // In photo mode the thumbnail comes from the item's own path. The order is a
                    // forced reload for paths in skipPaths, then the strong cache, then the
                    // reference map, and only then a fresh load.
                    if (mode == 0) {
                        // The path is removed on its first bind, so the forced load happens once
                        // and later binds use the caches again.
                        boolean reload = skipPaths != null && skipPaths.contains(path);
                        if (reload) {
                            skipPaths.remove(path);
                        }
                        if (reload) {
                            loadImage(path, holder.thumbnailView);
                        } else {
                            if (bitmapCache.get(path) != null) {
                                Bitmap b = bitmapCache.get(path);
                                holder.thumbnailView.setImageBitmap(b);
                            } else if (bitmapRefs.containsKey(path) && bitmapRefs.get(path).get() != null && !bitmapRefs.get(path).get().isRecycled()) {
                                Bitmap b = bitmapRefs.get(path).get();
                                holder.thumbnailView.setImageBitmap(b);
                            } else {
                                loadImage(path, holder.thumbnailView);
                            }
                        }
                    } else {
                        // In video mode a separate thumbnail file is shown; when it is missing, a
                        // gray placeholder appears, and a ThumbnailTask is started only for items
                        // whose state is 0.
                        String thumbnail = items.get(position).thumbnail;
                        if (thumbnail == null || !new File(thumbnail).exists()) {
                            holder.thumbnailView.setImageDrawable(getResources().getDrawable(R.drawable.default_gray));
                            if (items.get(position).state == 0) {
                                new ThumbnailTask(holder, items.get(position)).executeSerially();
                            }

                        } else {
                            if (bitmapCache.get(thumbnail) != null) {
                                Bitmap b = bitmapCache.get(thumbnail);
                                holder.thumbnailView.setImageBitmap(b);
                            } else if (bitmapRefs.containsKey(thumbnail) && bitmapRefs.get(thumbnail).get() != null && !bitmapRefs.get(thumbnail).get().isRecycled()) {
                                Bitmap b = bitmapRefs.get(thumbnail).get();
                                holder.thumbnailView.setImageBitmap(b);
                            } else {
                                loadImage(thumbnail, holder.thumbnailView);
                            }
                            // The duration text is set only when a thumbnail file exists, so
                            // placeholder cells keep whatever text the reused holder had.
                            holder.durationView.setText(StorageUtils.formatDuration(items.get(position).duration));
                        }

                    }
                }
            }
        }

        /**
         * Clears and notifies while the list is empty, then refills it without notifying;
         * reloadItems sends the second notification that shows the new contents, so any other
         * caller must notify too.
         */
        public void refreshItems() {
            items.clear();
            notifyDataSetChanged();
            items.addAll(VaultFragment.this.items);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A null path marks an ad entry; everything else is a media item.
            if (items.get(position).path == null) {
                return 2;//ad
            } else {
                return 1;//item
            }
        }

        public class VaultViewHolder extends ThumbnailViewHolder {
            public CheckableImageGridItem checkableView;
            public boolean isAdContainer;

            public VaultViewHolder(boolean isAdContainer, ViewGroup container) {
                super(container);
                this.isAdContainer = isAdContainer;
            }

            public VaultViewHolder(CheckableImageGridItem v) {
                super(v);
                checkableView = v;
                thumbnailView = v.findViewById(R.id.image);
                durationView = v.findViewById(R.id.tvDuration);
                // Only video mode (mode 1) makes the duration label visible here.
                if (mode == 1) {
                    durationView.setVisibility(View.VISIBLE);
                }
                v.setOnClickListener(clickListener);
                v.setOnLongClickListener(longClickListener);
            }

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckableImageGridItem checkableView = (CheckableImageGridItem) view;
                    // getAdapterPosition can return -1 while the layout is changing, so
                    // out-of-range positions are ignored.
                    int position = getAdapterPosition();
                    if (position >= 0 && position < items.size()) {
                        // Without selection mode a tap opens the photo or video player; with it,
                        // the tap flips the cell and writes the result back to the shared item, so
                        // countSelected sees it.
                        if (actionMode == null) {
                            if (mode == 0) {
                                PlayActivity.startPhoto(getActivity(), items.get(position));
                            } else {
                                PlayActivity.startVideo(getActivity(), items.get(position));
                            }
                        } else {
                            checkableView.setChecked(!checkableView.isChecked());
                            items.get(position).selected = checkableView.isChecked();
                            actionMode.setTitle("" + countSelected());
                        }
                    }
                }
            };
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    CheckableImageGridItem checkableView = (CheckableImageGridItem) view;
                    int position = getAdapterPosition();
                    if (position >= 0 && position < items.size()) {
                        VaultItem item = items.get(position);
                        // A long press starts selection mode with the pressed item already
                        // selected, giving a title of "1". When the mode is already active it
                        // returns false and the press is not consumed.
                        if (actionMode == null) {
                            actionMode = getActivity().startActionMode(actionModeCallback);
                            checkableView.setChecked(true);
                            item.selected = true;
                            actionMode.setTitle("" + countSelected());
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    return false;
                }
            };
        }
    }

    /**
     * Runs the delete over the fragment's list; count is the number selected when the user
     * confirmed.
     */
    private class DeleteTask extends DeleteVaultItemTask {
        public DeleteTask(Fragment fragment, int count) {
            super(fragment, count);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // If the fragment is no longer attached, it returns before the base handling and
            // before any UI work.
            if (getActivity() == null) {
                return;
            }
            super.onPostExecute(aVoid);
            // Finishing the action mode also clears all selections through onDestroyActionMode.
            // Guarded because the action mode can already be gone when this task ends.
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            reloadItems();
            // The result message uses maxProgress from the base task.
            showMessage(getString(R.string.delete_result, maxProgress));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Checking isCancelled before each item stops the loop early; items already deleted
            // stay deleted.
            for (VaultItem item: items) {
                if (isCancelled()) {
                    break;
                }
                if (item.selected) {
                    deleteItem(item);
                }
            }
            return null;
        }
    }

    /**
     * Reuses the delete task base but only rewrites each selected item's folderName in the
     * database; no file is touched here.
     */
    private class MoveToFolderTask extends DeleteVaultItemTask {
        public String targetFolder;

        public MoveToFolderTask(Fragment fragment, int count, String targetFolder) {
            super(fragment, count);
            this.targetFolder = targetFolder;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (getActivity() == null) {
                return;
            }
            super.onPostExecute(aVoid);
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            reloadItems();
            showMessage(getString(R.string.move_to_result, maxProgress, targetFolder));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for (VaultItem item: items) {
                if (isCancelled()) {
                    break;
                }
                if (item.selected) {
                    // The in-memory item is changed before it is written, so the reload that
                    // follows reads the new folder from the database.
                    item.folderName = targetFolder;
                    DBAdapter.instance(context).updateVaultItem(item);
                }
            }
            return null;
        }
    }

    /**
     * Exports each selected item through the base task's exportItem, then reports with a photo or
     * video message depending on mode.
     */
    private class MoveOutTask extends ExportVaultItemTask {
        public MoveOutTask(Fragment fragment, int count) {
            super(fragment, count);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (getActivity() == null) {
                return;
            }
            super.onPostExecute(aVoid);
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            reloadItems();
            // Mode 0 uses the photos message and any other mode uses the videos message.
            if (mode == 0) {
                showMessage(getString(R.string.move_out_photos_msg, maxProgress));
            } else {
                showMessage(getString(R.string.move_out_videos_msg, maxProgress));
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            for (VaultItem item: items) {
                if (isCancelled()) {
                    break;
                }
                if (item.selected) {
                    exportItem(item);
                }
            }
            return null;
        }
    }

    /**
     * Walks the fragment's list each time, so the result always reflects the current flags; an
     * empty list gives 0.
     */
    private int countSelected() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * Also rebinds the grid so every cell's check state matches the flags.
     */
    private void setAllSelected(boolean select) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = select;
        }
        adapter.notifyDataSetChanged();
    }

    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_pic_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The count is taken when OK is pressed, after any toggles made while the dialog
                // was open.
                new DeleteTask(VaultFragment.this, countSelected()).executeSerially();
            }
        });
        builder.create().show();
    }

    private void showNewFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.new_folder);
        final EditText input = (EditText) getActivity().getLayoutInflater().inflate(R.layout.edit_folder_name, null);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String targetFolder  = input.getText().toString();
                // An empty name closes the dialog without moving anything; any other text is used
                // as the folder name as typed.
                if (!TextUtils.isEmpty(targetFolder)) {
                    new MoveToFolderTask(VaultFragment.this, countSelected(), targetFolder).executeSerially();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    private int selectedFolderIndex;
    private void showMoveToDialog() {
        // Folders for this media type, with the current folder and entries with an empty name
        // removed. For example, folders "A" and "B" viewed from "A" leave only "B".
        List<VaultItem> folders = DBAdapter.instance(context).getFolderNames(mode);
        // Removing through the iterator avoids a ConcurrentModificationException while the list is
        // being walked.
        for (Iterator<VaultItem> it = folders.listIterator(); it.hasNext();) {
            VaultItem item = it.next();
            if (item.folderName.equals(folderName) || TextUtils.isEmpty(item.folderName)) {
                it.remove();
            }
        }
        // When no other folder remains, the user goes straight to naming a new one.
        if (folders.size() == 0) {
            showNewFolderDialog();
        } else {
            String[] folderNames = new String[folders.size()];
            for (int i = 0; i < folders.size(); i++) {
                folderNames[i] = folders.get(i).folderName;
            }
            // Reset on each show so that pressing OK without choosing picks the first folder.
            selectedFolderIndex = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.move_to);
            builder.setSingleChoiceItems(folderNames,
                    selectedFolderIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedFolderIndex = which;
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setNeutralButton(R.string.new_folder, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showNewFolderDialog();
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String targetFolder = folderNames[selectedFolderIndex];
                    new MoveToFolderTask(VaultFragment.this, countSelected(), targetFolder).executeSerially();
                }
            });
            builder.create().show();
        }
    }

    private void showExportConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.export);
        builder.setMessage(R.string.export_pic_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new MoveOutTask(VaultFragment.this, countSelected()).executeSerially();
            }
        });
        builder.create().show();
    }

    private void showMessage(String msg) {
        // Nothing is shown when the fragment is detached or the host is not a MediaVaultActivity;
        // the ad callbacks passed below do nothing.
        if (getActivity() == null || host == null) {
            return;
        }
        host.showMessageDialog(msg, null,
                new AdManager.AdLoadedCallback() {
                    @Override
                    public void onAdLoaded(boolean nativeAd) {
                    }
                },
                new AdManager.AdClosedCallback() {
                    @Override
                    public void onAdClosed() {
                    }
                });
    }

    public void reloadItems() {
        // A null result leaves the field null and the adapter untouched, so the grid keeps showing
        // the previous items. The adapter must already exist, which holds for calls from onResume
        // and from the tasks.
        items = DBAdapter.instance(context).getAllVaultItems(mode, folderName);
        if (items == null) {
            return;
        }
        adapter.refreshItems();
        adapter.notifyDataSetChanged();
    }
}
