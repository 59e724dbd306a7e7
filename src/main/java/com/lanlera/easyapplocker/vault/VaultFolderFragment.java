/*
 * Shows the vault's photos or videos grouped into folders in a two-column grid, and lets the user
 * open, rename or export a folder. refreshData loads every vault item for the current mode from
 * DBAdapter, keeps the first item seen for each folder name as that folder's representative, and
 * adds one to its folderCount for each item in the folder. FolderAdapter binds only those
 * representatives, drawing thumbnails through the cache inherited from VaultThumbnailFragment. A
 * tap opens VaultFolderActivity, sometimes after an ad. A long press pulses the cell and then
 * offers rename or export, and both finish by calling refreshData again.
 */
package com.lanlera.easyapplocker.vault;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlera.easyapplocker.ads.AdDismissListener;
import com.lanlera.easyapplocker.ads.AdManager;
import app.api.MediaVaultActivity;
import app.task.ExportVaultItemTask;

import com.lanlera.easyapplocker.BaseActivity;
import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.db.VaultItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Grid fragment whose mode field (0 for photos, otherwise videos) is read from the "type" argument
 * in onCreate, so the fragment must be created with arguments.
 */
public class VaultFolderFragment extends VaultThumbnailFragment {
    protected TextView emptyView;
    protected RecyclerView recyclerView;
    private FolderAdapter adapter;
    /**
     * Every vault item of the current mode, in database order; MoveOutTask scans this list to find
     * the items of the folder being exported.
     */
    private List<VaultItem> items = new ArrayList<>();
    /**
     * One representative item per folder, in order of first appearance; this is the adapter's data
     * set.
     */
    private List<VaultItem> folderItems = new ArrayList<>();
    /**
     * Maps a folder name to its representative in folderItems, so items after the first can add to
     * its folderCount.
     */
    private HashMap<String, VaultItem> foldersByName = new HashMap<>();
    /**
     * Set only when the fragment sits in a MediaVaultActivity; it is the target for message
     * dialogs.
     */
    private MediaVaultActivity host;

    /**
     * The layout manager is a two-column grid, and setHasFixedSize tells RecyclerView that data
     * changes will not alter its own size.
     */
    private void initRecyclerView() {
        int columns = 2;
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new FolderAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rename renames the whole folder: the update is keyed by mode and the old folder name, so
     * every item stored under that name moves to the new one.
     */
    private void showRenameDialog(final VaultItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.rename);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The edit text is filled with the current name, and selecting all of it lets the user
        // overwrite it by typing.
        final EditText input = (EditText) inflater.inflate(R.layout.edit_folder_name, null);
        input.setText(item.folderName);
        input.setSelection(0, item.folderName.length());
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String text = input.getText().toString();
                // An empty name is ignored, so the dialog closes with nothing changed and nothing
                // refreshed.
                if (!TextUtils.isEmpty(text)) {
                    DBAdapter.instance(context).updateVaultItem(VaultFolderFragment.this.mode, item.folderName, text);
                    refreshData();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Both ad callbacks are empty, so the dialog only shows the text. Nothing happens if the
     * fragment is detached or host is null.
     */
    private void showMessage(String msg) {
        if (getActivity() != null && host != null) {
            host.showMessageDialog(msg, null, new AdManager.AdLoadedCallback() {
                @Override
                public void onAdLoaded(boolean loaded) {
                }
            }, new AdManager.AdClosedCallback() {
                @Override
                public void onAdClosed() {
                }
            });
        }
    }

    /**
     * An empty folder name is the default folder, so the dialog title uses the default_folder
     * string instead of a blank name.
     */
    private void showItemOptions(final VaultItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (TextUtils.isEmpty(item.folderName)) {
            builder.setTitle(R.string.default_folder);
        } else builder.setTitle(item.folderName);
        builder.setItems(R.array.edit_folder_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Choice 0 in edit_folder_items is rename and choice 1 is export. Any other index
                // does nothing.
                if (which == 0) {
                    showRenameDialog(item);
                } else if (which == 1) {
                    showExportDialog(item);
                }
            }
        });
        builder.create().show();
    }


    /**
     * Asks for confirmation before exporting; only OK starts the export.
     */
    private void showExportDialog(final VaultItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.export));
        builder.setMessage(R.string.export_pic_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // executeSerially runs this task after any other serial task, such as a thumbnail
                // task, rather than alongside it.
                new MoveOutTask(VaultFolderFragment.this, item).executeSerially();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Rebuilds the folder list from scratch. Items are reloaded only when the activity has storage
     * permission; without it, the previous list is grouped again.
     */
    public void refreshData() {
        // onResume and task callbacks can run after the fragment is detached, and getActivity and
        // context are needed below.
        if (!isAdded()) return;
        if (((BaseActivity) getActivity()).hasStoragePermission()) {
            items = DBAdapter.instance(context).getAllVaultItems(mode);
        }
        // Clears the data set and notifies the adapter at once, so the RecyclerView never binds
        // positions from the old list while it is rebuilt.
        folderItems.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        foldersByName.clear();
        if (items != null && items.size() > 0) {
            // The first item of each folder represents it and counts its items
            for (VaultItem item : items) {
                if (!foldersByName.containsKey(item.folderName)) {
                    folderItems.add(item);
                    // Each item adds exactly one to its folder's representative. For example,
                    // items in folders A, A and B add two to A's first item and one to B's.
                    item.folderCount += 1;
                    foldersByName.put(item.folderName, item);
                } else {
                    VaultItem folderItem = foldersByName.get(item.folderName);
                    folderItem.folderCount += 1;
                }
            }
            // The empty view is hidden only when at least one item exists. The null checks cover
            // calls made before onViewCreated has found the view.
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // host stays null for other activities, which turns showMessage into a no-op.
        if(getActivity() instanceof MediaVaultActivity){
            host = (MediaVaultActivity) getActivity();
        }
        mode = getArguments().getInt("type");
        // Placeholder bitmap given to the thumbnail base class.
        Bitmap defaultBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_pic)).getBitmap();
        setDefaultBitmap(defaultBitmap);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment returns to the foreground, so renames or exports made in
        // other screens appear.
        refreshData();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        this.recyclerView = view.findViewById(R.id.recyclerView);
        this.emptyView = view.findViewById(R.id.empty);
        // Must run after recyclerView is found and before any refresh can notify the adapter;
        // refreshData checks adapter for null to cover the earlier case.
        initRecyclerView();
        // mode 0 is photos, anything else videos
        if (mode == 0) {
            this.emptyView.setText(R.string.import_photos);
        } else this.emptyView.setText(R.string.import_videos);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vault_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Exports every item of one folder. The folder's item count is passed to the base task, and
     * onPostExecute reports maxProgress in the message.
     */
    private class MoveOutTask extends ExportVaultItemTask {
        String folderName;

        public MoveOutTask(Fragment fragment, VaultItem item) {
            super(fragment, item.folderCount);
            // Stores only the folder name, because doInBackground finds the matching items by
            // name.
            folderName = item.folderName;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // If the fragment has lost its activity, the base post-processing, the refresh and the
            // message are all skipped.
            if (getActivity() != null) {
                super.onPostExecute(aVoid);
                refreshData();
                if (mode == 0) {
                    showMessage(getString(R.string.move_out_photos_msg, maxProgress));
                } else {
                    showMessage(getString(R.string.move_out_videos_msg, maxProgress));
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Cancelling stops the loop before the next item, so items already exported stay
            // exported.
            for (VaultItem item : items) {
                if (isCancelled()) break;
                if (item.folderName.equals(folderName))
                    exportItem(item);
            }
            return null;
        }
    }

    /**
     * Folder to open once the current ad closes; null when no folder is waiting.
     */
    private String pendingFolder;
    private AdDismissListener adListener = new AdDismissListener() {
        @Override
        public void onAdDismissed() {
            // Opens the waiting folder only once: pendingFolder is cleared afterwards, so a later
            // dismiss from the shared AdManager does nothing.
            if (pendingFolder != null && getActivity() != null) {
                startActivity(new Intent(getActivity(), VaultFolderActivity.class)
                        .putExtra("folder", pendingFolder)
                        .putExtra("type", mode));
                pendingFolder = null;

            }
        }

        @Override
        public void onAdFailed() {
            // A failed ad is handled like a dismissed one, so the tapped folder still opens.
            onAdDismissed();
        }
    };

    class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {
            // Photo folders draw their thumbnail from the representative's own file path. Video
            // folders use its separate thumbnail file.
            String itemPath = folderItems.get(position).path;
            if (mode == 0) {
                Bitmap bitmap;
                // Looks up the bitmap in three steps: the strong cache first, then a reference
                // that is still live and not recycled, and only then an asynchronous load into the
                // view.
                if (bitmapCache.get(itemPath) != null) {
                    bitmap = bitmapCache.get(itemPath);
                    holder.thumbnailView.setImageBitmap(bitmap);
                } else if (bitmapRefs.containsKey(itemPath) && bitmapRefs.get(itemPath).get() != null && !bitmapRefs.get(itemPath).get().isRecycled()) {
                    bitmap = bitmapRefs.get(itemPath).get();
                    holder.thumbnailView.setImageBitmap(bitmap);
                } else {
                    loadImage(itemPath, holder.thumbnailView);
                }
            } else {
                String imageFile = folderItems.get(position).thumbnail;
                if (imageFile != null && new File(imageFile).exists()) {
                    Bitmap bitmap;
                    if (bitmapCache.get(imageFile) != null) {
                        bitmap = bitmapCache.get(imageFile);
                        holder.thumbnailView.setImageBitmap(bitmap);
                    } else if (bitmapRefs.containsKey(imageFile) && bitmapRefs.get(imageFile).get() != null && !bitmapRefs.get(imageFile).get().isRecycled()) {
                        bitmap = bitmapRefs.get(imageFile).get();
                        holder.thumbnailView.setImageBitmap(bitmap);
                    } else {
                        loadImage(imageFile, holder.thumbnailView);
                    }
                } else {
                    holder.thumbnailView.setImageDrawable(getResources().getDrawable(R.drawable.default_gray));
                    if (folderItems.get(position).state == 0) {
                        new ThumbnailTask(holder, folderItems.get(position)).executeSerially();
                    }
                }
            }
            // The default folder, with an empty name, shows a fixed label that depends on the
            // mode.
            if (TextUtils.isEmpty(folderItems.get(position).folderName)) {
                if (mode == 0)
                    holder.nameView.setText("My Photos");
                else holder.nameView.setText("My Videos");
            } else holder.nameView.setText(folderItems.get(position).folderName);


            holder.countView.setText("" + folderItems.get(position).folderCount);
            // The click listener reads the folder name back from this tag, so the listener set
            // once per holder always opens the folder currently bound to it.
            holder.itemView.setTag(folderItems.get(position).folderName);
        }

        @NonNull
        @Override
        public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.pic_folder_grid_item, parent, false);

            ImageView imageType = view.findViewById(R.id.imageType);
            // Overlay icon for the cell; a mode other than 0 or 1 keeps whatever the layout sets.
            if (mode == 0) {
                imageType.setImageResource(R.drawable.ic_vault);
            } else if (mode == 1) {
                imageType.setImageResource(R.drawable.play);
            }
            return new FolderViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return folderItems.size();
        }

        public class FolderViewHolder extends ThumbnailViewHolder {


            public TextView nameView;
            public TextView countView;

            public FolderViewHolder(View itemView) {
                super(itemView);
                this.thumbnailView = itemView.findViewById(R.id.image);
                this.nameView = itemView.findViewById(R.id.tvName);
                this.countView = itemView.findViewById(R.id.tvCount);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps do nothing without storage permission.
                        if (((BaseActivity) getActivity()).hasStoragePermission()) {

                            // An ad is shown only when none is already showing and one is loaded.
                            // In that case the folder is opened later by adListener; otherwise it
                            // opens at once.
                            if (!((VaultActivity) getActivity()).adShowing && AdManager.getInstance(context).isAdLoaded()) {
                                pendingFolder = (String) v.getTag();
                                AdManager.getInstance(context).setDismissListener(adListener);
                                AdManager.getInstance(context).showAd(getActivity());
                                ((VaultActivity) getActivity()).adShowing = true;
                            } else {
                                startActivity(new Intent(getActivity(), VaultFolderActivity.class)
                                        .putExtra("folder", (String) v.getTag())
                                        .putExtra("type", mode));

                            }

                        }

                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        // Scales the cell down to 90% and back within the same 400 ms, as a pulse.
                        final ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(itemView, "scaleX", 1.0f, 0.9f, 1.0f);
                        final ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(itemView, "scaleY", 1.0f, 0.9f, 1.0f);
                        final AnimatorSet scaleDown = new AnimatorSet();
                        scaleDown.setDuration(400);
                        scaleDown.playTogether(scaleDownX, scaleDownY);
                        scaleDown.start();
                        scaleDown.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The options dialog waits for the pulse to end, and it uses the
                                // holder's position at that moment rather than the position when
                                // it was pressed.
                                showItemOptions(folderItems.get(getAdapterPosition()));
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        // Returning true consumes the long press, so the tap listener does not
                        // also fire.
                        return true;

                    }
                });

            }
        }
    }

}
