/*
 * Lists the vault's photo and video folders next to their Google Drive counterparts and transfers
 * files between them, one folder at a time. A load task rebuilds the shared folderMap: it groups
 * local vault items by folder, lists the Drive photo and video root folders and their subfolders,
 * and matches files by name into pending uploads (localItems) and pending downloads (remoteItems).
 * The adapter shows folderMap entries in key order, and the sync button on a row starts an
 * UploadFolderTask for that position. That task uploads the folder's pending local files, then
 * downloads its pending Drive files, and reports progress into the row. While any folder's syncing
 * flag is set, refresh, settings and back navigation are held back.
 */
package com.lanlera.easyapplocker.vault.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.api.services.drive.model.File;
import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.db.VaultItem;
import com.lanlera.easyapplocker.vault.cloud.SyncFolder.SyncFileProgress;

import app.api.AnalyticsTracker;
import app.api.AppPrefs;
import app.util.AppLog;
import app.util.BaseFragment;
import app.util.BitmapLoader;
import app.util.SerialAsyncTask;
import app.util.StorageUtils;

import exif.ExifInfo;
import androidx.documentfile.provider.DocumentFile;
import drive.DriveHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Needs a CloudHostActivity host, which supplies the Drive credential and the account request.
 */
public class CloudUploadFragment extends BaseFragment  {

	/**
	 * Children of the Drive photo root, set by LoadFilesTask; loadRemoteFolders reads only the
	 * entries that are folders.
	 */
	private List<File> photoFolderFiles;
	private List<File> videoFolderFiles;
	/**
	 * Account name used by the last load; onResume starts a new sync only when the stored name
	 * differs from it.
	 */
	private String lastAccount;
	private DriveHelper driveHelper;
	private AppPrefs prefs;
	protected RecyclerView recyclerView;
	private ProgressDialog progressDialog;
	private FolderAdapter adapter;
	private CloudHostActivity host;
	private Context context;
	protected LinearLayout emptyContainer;
	protected RelativeLayout adContainer;
	/**
	 * loadDrawable applies EXIF rotation to decoded thumbnails only when this is 0.
	 */
	private int thumbnailMode = 0;
	/**
	 * Keys are "p_" or "v_" plus the folder name. Insertion order fixes adapter positions, and
	 * both FolderAdapter and UploadFolderTask map a position to a folder through
	 * keySet().toArray()[position].
	 */
	private LinkedHashMap<String, SyncFolder> folderMap = new LinkedHashMap<String, SyncFolder>();
	private List<File> allFiles = new ArrayList<>();
	/**
	 * Once set, collectUploadCandidates returns at once, so late background listings no longer
	 * change any folder.
	 */
	private boolean destroyed = false;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Kept for background tasks and helpers that run when getActivity() may already be null.
		context = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the context saved in onAttach, which runs before onCreate.
		prefs = AppPrefs.getInstance(context);
		setHasOptionsMenu(true);
		host = (CloudHostActivity) getActivity();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_refresh, menu);
		// UploadFolderTask invalidates the options menu at its start and end, so these items are
		// re-enabled once no folder is syncing.
		if(hasSyncing()) {
			menu.findItem(R.id.menu_refresh).setEnabled(false);
			menu.findItem(R.id.menu_settings).setEnabled(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// Upload and download loops check driveHelper != null, so nulling it stops a running
		// UploadFolderTask after its current file.
		driveHelper = null;
		if(loadTask != null)
			loadTask.cancel(true);
		clearFiles();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			// Consumed only when a sync is running and the exit confirmation was shown; otherwise
			// handling falls through to super.
			if(handleBackPressed())
				return true;
			break;
			case R.id.menu_refresh:
				if(hasSyncing())
					break;
				// With no signed-in account, one is asked for as at the start; the sync follows it.
				if(host.getDriveCredential() == null)
					requestAccount();
				else
					startSync();
			break;
			case R.id.menu_settings:
				if(hasSyncing())
					break;
				Intent intent = new Intent(getActivity(), SyncSettingsActivity.class);
				startActivity(intent);
			break;
		}
		// Refresh and settings also reach this line, so the value from super is what gets returned
		// for them.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onViewCreated records lastAccount before the first onResume, so an unchanged account
		// does not start a second load. Example: lastAccount "a", stored "b", so the files are
		// cleared and a new load starts.
		if(!TextUtils.isEmpty(prefs.getAccountName())
				&& !prefs.getAccountName().equals(lastAccount)) {
			lastAccount = prefs.getAccountName();
			clearFiles();
			startSync();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		emptyContainer = view.findViewById(R.id.llContainer);
		recyclerView = view.findViewById(R.id.recyclerView);
		adContainer = view.findViewById(R.id.adContainer);
		setupRecyclerView();
		lastAccount = prefs.getAccountName();
		// Asks for Drive access on every view creation; the account check decides whether the
		// intro dialog comes first.
		requestAccount();
	}

	private void requestAccount() {
		// With no stored account name the intro is shown first; both its OK button and cancelling
		// it lead to requestDriveAccess.
		if(TextUtils.isEmpty(prefs.getAccountName()))
			showDriveIntro();
		else
			host.requestDriveAccess();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.upload_fragment, container, false);
	}

	private void dismissProgress() {
		if(progressDialog != null)
			progressDialog.dismiss();
	}

	// Groups local vault items into folders keyed by type prefix ("p_" photos, "v_" videos) and folder name.
	private void groupVaultItems() {
		List<VaultItem> photoList;
		List<VaultItem> videoList;
		// Cleared first so a refresh rebuilds from the database; Drive-only folders are added back
		// later by loadRemoteFolders.
		folderMap.clear();
		photoList = DBAdapter.instance(context).getAllVaultItems(0);
		for(VaultItem item : photoList) {
			// Assigning the default name changes the VaultItem itself. Example: photos in "A", "A"
			// and "" give p_A with count 2 and p_My Photos with count 1.
			if(TextUtils.isEmpty(item.folderName))
				item.folderName = "My Photos";
			if(!folderMap.containsKey("p_" + item.folderName)) {
				SyncFolder folder = new SyncFolder();
				folder.folderName = item.folderName;
				folder.localItems.add(item);
				// Photo folders use the first item's own file as the thumbnail, which loadDrawable
				// decodes.
				folder.thumbnail = item.path;
				folder.type = 0;
				folderMap.put("p_" + item.folderName, folder);
				folder.count++;
			}
			else {
				folderMap.get("p_" + item.folderName).count++;
				folderMap.get("p_" + item.folderName).localItems.add(item);
			}
		}
		videoList = DBAdapter.instance(context).getAllVaultItems(1);
		for(VaultItem item : videoList) {
			if(TextUtils.isEmpty(item.folderName))
				item.folderName = "My Videos";
			if(!folderMap.containsKey("v_" + item.folderName)) {
				SyncFolder folder = new SyncFolder();
				folder.folderName = item.folderName;
				folder.localItems.add(item);
				// Video folders use the item's stored thumbnail path instead of the video file.
				folder.thumbnail = item.thumbnail;
				folder.type = 1;
				folderMap.put("v_" + item.folderName, folder);
				folder.count++;
			}
			else {
				folderMap.get("v_" + item.folderName).count++;
				folderMap.get("v_" + item.folderName).localItems.add(item);
			}
		}
	}

	private void setupRecyclerView() {
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		adapter = new FolderAdapter();
		recyclerView.setAdapter(adapter);
	}

	// Local items that already exist in Drive are dropped from the upload list;
	// Drive files without a local counterpart are queued for download.
	private void collectUploadCandidates(List<File> files, SyncFolder folder) {
		// Called from both the load task and UploadFolderTask. Entries that are subfolders are
		// skipped.
		if(files == null || destroyed)
			return;
		allFiles.addAll(files);
		for(int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			if(DriveHelper.isFolder(file))
				continue;
			String fileName = file.getName();
			AppLog.logError("GoogleDrive", "fileName = " + fileName);
			int index = -1;
			for(int j = 0; j < folder.localItems.size(); j++) {
				VaultItem vaultItem = folder.localItems.get(j);
				String localName = new java.io.File(vaultItem.path).getName();
				// A Drive name matches a local file whether or not the local name carries the app
				// suffix. The loop does not stop early, so the last matching local item is the one
				// removed. Example: Drive "a.jpg" with local ["x.jpg", "a.jpg"] gives index 1.
				if(fileName.equals(localName) || fileName.equals(StorageUtils.stripAppSuffix(localName))) {
					index = j;
				}
			}
			// A name already matched, uploaded or downloaded is on both sides, so listing the
			// folder again does not queue it for download.
			if(index >= 0) {
				folder.localItems.remove(index);
				folder.syncedNames.add(fileName);
			} else if(!folder.syncedNames.contains(fileName))
				folder.remoteItems.add(file);
		}
	}

	/**
	 * Requires both root listings set by LoadFilesTask; it runs inside that task's try block, so
	 * any exception here ends the load with the folders built so far.
	 */
	private void loadRemoteFolders() throws IOException {
		int i;
		for(i = 0; i < photoFolderFiles.size(); i++) {
			File file = photoFolderFiles.get(i);
			if(DriveHelper.isFolder(file)) {
				String folderName = file.getName();
				String folderId = file.getId();
				// A folder that exists locally keeps remoteFolderId unset here, so
				// UploadFolderTask resolves it with getOrCreateFolder before transferring.
				SyncFolder folder = folderMap.get("p_" + folderName);
				if(folder == null) {
					folder = new SyncFolder();
					folder.folderName = folderName;
					folder.remoteFolderId = folderId;
					folder.type = 0;
					folderMap.put("p_" + folderName, folder);
				}
				// One network listing per Drive subfolder, made on the load task's background
				// thread.
				List<File> fileList = driveHelper.listFiles(folderId);
				collectUploadCandidates(fileList, folder);
			}
		}
		for(i = 0; i < videoFolderFiles.size(); i++) {
			File file = videoFolderFiles.get(i);
			if(DriveHelper.isFolder(file)) {
				String folderName = file.getName();
				String folderId = file.getId();
				SyncFolder folder = folderMap.get("v_" + folderName);
				if(folder == null) {
					folder = new SyncFolder();
					folder.type = 1;
					folder.folderName = folderName;
					folder.remoteFolderId = folderId;
					folderMap.put("v_" + folderName, folder);
				}
				List<File> fileList = driveHelper.listFiles(folderId);
				collectUploadCandidates(fileList, folder);
			}
		}
	}

	private void clearFiles() {
		if(allFiles != null)
			allFiles.clear();
	}

	private void showExitConfirm() {
		androidx.appcompat.app.AlertDialog.Builder build = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
		build.setTitle(R.string.notice);
		build.setMessage(R.string.exit_sync_remind);
		// The negative button carries the confirm label and finishes the activity; the positive
		// one, labelled cancel, only closes the dialog.
		build.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}

		});
		build.setPositiveButton(R.string.cancel, null);
		build.show();
	}

	private void showDriveIntro() {
		androidx.appcompat.app.AlertDialog.Builder build = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
		build.setIcon(R.drawable.ic_drive);
		build.setTitle(R.string.google_drive);
		build.setMessage(R.string.google_drive_desc);
		build.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				host.requestDriveAccess();
			}
			
		});
		// Dismissing the intro with back still requests Drive access, just as OK does.
		build.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				host.requestDriveAccess();
			}

		});
		build.create().show();
	}

	/**
	 * Returns true, after showing the exit confirmation, only while some folder syncs; false
	 * leaves the back press to the caller.
	 */
	public boolean handleBackPressed() {
		if(hasSyncing()) {
			showExitConfirm();
			return true;
		}
		return false;
	}

	public boolean hasSyncing() {
		// An empty map, as before the first load or after an empty one, reports no sync.
		if(folderMap.size() > 0) {
			for(String key : folderMap.keySet()) {
				boolean syncing = folderMap.get(key).syncing;
				if(syncing)
					return true;
			}
		}
		return false;
	}

	public void startSync() {
		// The event is logged even when the fragment has no activity and the method returns
		// without loading.
		AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.EVENT_SYNC_INFO);
		if(getActivity() == null)
			return;
		CloudHostActivity act = (CloudHostActivity) getActivity();
		// A new helper is built for each load so that it uses the current credential.
		driveHelper = new DriveHelper(context, act.getDriveCredential());
		showLoading();
		loadTask = new LoadFilesTask();
		loadTask.executeSerially();
	}

	/**
	 * Transfers one folder. Each file is published as a SyncFileProgress with state 1 while
	 * running, 0 on success and -1 on failure; direction 1 marks a download.
	 */
	private class UploadFolderTask extends SerialAsyncTask<Void, SyncFileProgress, Void> {
		private int folderPosition;
		private SyncFolder folder;
		private SyncFileProgress currentProgress;
		// The last finished file counted in done; a file published twice is counted once.
		private SyncFileProgress countedProgress;
		private String folderName;
		
		// Receives transferred byte counts from the Drive helper while a file is in progress.
		private Handler uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(currentProgress == null)
					return;
				currentProgress.bytesDone = (Long) msg.obj;
				if(isAdded())
					updateItem(currentProgress);
			}
		};

		public UploadFolderTask(int position) {
			this.folderPosition = position;
			// Runs on the main thread from the click handler, so syncing is set before the task
			// starts and hasSyncing sees it at once.
			folder = folderMap.get(folderMap.keySet().toArray()[position]);
			folder.syncing = true;
			folder.done = 0;
			this.folderName = folder.folderName;
			folder.total = folder.getTotalCount();
		}

		private void updateItem(SyncFileProgress file) {
			// The holder is null when the row is scrolled off; the folder still keeps its state,
			// and onBindViewHolder redraws from it.
			RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(folderPosition);
			if(holder != null) {
				FolderAdapter.FolderViewHolder hold = (FolderAdapter.FolderViewHolder) holder;
				bindFileProgress(file, hold);
				// Downloads raise folder.count while the task runs, so the count is refreshed with
				// each byte update.
				hold.countView.setText(folder.count + "");
			}
		}

		private void showItemProgress() {
			RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(folderPosition);
			if(holder != null) {
				FolderAdapter.FolderViewHolder hold = (FolderAdapter.FolderViewHolder) holder;
				ProgressBar bar = hold.syncProgress;
				bar.setVisibility(View.VISIBLE);
				bar.setProgress(folder.done);
				bar.setMax(folder.total);
				// Shows finished files out of the total, for example "3/10".
				hold.progressText.setText(folder.done + "/" + folder.total);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			String remoteFolderId = folder.remoteFolderId;
			// A failed lookup or creation leaves the id null and the task returns with nothing
			// transferred; onPostExecute still clears syncing. The resolved id is not stored back
			// in the folder.
			if(remoteFolderId == null) {
				try {
					if(folder.type == 1) {
						remoteFolderId = driveHelper.getOrCreateFolder(driveHelper.getVideoFolderId(), folderName);
					} else {
						remoteFolderId = driveHelper.getOrCreateFolder(driveHelper.getPhotoFolderId(), folderName);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			if(remoteFolderId == null)
				return null;
			try {

				// remoteItems is rebuilt from a fresh listing; syncedNames keeps files moved
				// earlier in this session from being queued for download again.
				folder.remoteItems.clear();
				collectUploadCandidates(driveHelper.listFiles(remoteFolderId), folder);

				// Upload: local items missing in Drive
				ArrayList<VaultItem> localItems = new ArrayList<>(folder.localItems);
				for(int i = 0; i < localItems.size() && !isCancelled()
						&& driveHelper != null; i++) {
					java.io.File localFile = new java.io.File(localItems.get(i).path);
					SyncFileProgress fileProgress = new SyncFileProgress();
					folder.currentProgress = fileProgress;
					fileProgress.fileName = StorageUtils.stripAppSuffix(localFile.getName());
					fileProgress.fileSize = localFile.length();
					fileProgress.state = 1;
					publishProgress(fileProgress);
					DocumentFile vaultFile = StorageUtils.resolveDocumentFile(context, localItems.get(i).path, false);
					File remoteFile = driveHelper.uploadFile(remoteFolderId, vaultFile, uiHandler);
					// A null result counts as a failure. The item then stays in localItems and is
					// offered again on the next sync.
					if(remoteFile != null) {
						fileProgress.state = 0;
						// Removing the item updates the row's pending-upload count. Recording the
						// Drive name stops a later listing from queuing the file for download.
						folder.localItems.remove(localItems.get(i));
						folder.syncedNames.add(remoteFile.getName());
						this.publishProgress(fileProgress);
					} else {
						fileProgress.state = -1;
						publishProgress(fileProgress);
					}
				}

				// Download: Drive files missing in vault
				ArrayList<File> remoteOnly = new ArrayList<>(folder.remoteItems);
				for(int i = 0; i < remoteOnly.size() && !isCancelled()
						&& driveHelper != null; i++) {
					File remoteFile = remoteOnly.get(i);
					String fileId = remoteFile.getId();
					// The output location and vault path are fixed before the download; the
					// database row is inserted only if the download succeeds.
					Uri uri = StorageUtils.createOutputUri(context, remoteFile.getName());
					VaultItem item = new VaultItem();
					item.path = StorageUtils.getRealPathFromUri(context, uri);
					item.type = folder.type;
					item.folderName = folder.folderName;
					// DateTime.getValue gives milliseconds since the epoch.
					item.createTime = remoteFile.getCreatedTime().getValue();
					SyncFileProgress fileProgress = new SyncFileProgress();
					folder.currentProgress = fileProgress;
					fileProgress.fileName = remoteFile.getName();
					fileProgress.fileSize = remoteFile.getSize();
					fileProgress.state = 1;
					fileProgress.direction = 1;
					publishProgress(fileProgress);
					boolean downloaded = driveHelper.downloadFile(fileId, uri, uiHandler);
					if(downloaded) {
						DBAdapter.instance(context).insertVaultItem(item);
						folder.remoteItems.remove(remoteFile);
						folder.syncedNames.add(remoteFile.getName());
						folder.count++;
						fileProgress.state = 0;
						publishProgress(fileProgress);
					} else {
						fileProgress.state = -1;
						publishProgress(fileProgress);
					}
				}

			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Cleared before the isAdded check, so hasSyncing turns false even when the view is
			// gone.
			folder.syncing = false;
			if(isAdded()) {
				RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(folderPosition);
				if(holder != null) {
					FolderAdapter.FolderViewHolder viewHolder = (FolderAdapter.FolderViewHolder) holder;
					viewHolder.detailsLayout.setVisibility(View.GONE);
					viewHolder.syncView.setVisibility(View.VISIBLE);
					bindFolderThumbnail(viewHolder, folder);
				}
				// Rebinds every row, so the summaries show the new pending counts.
				adapter.notifyDataSetChanged();
			}
			if(getActivity() != null)
				androidx.core.app.ActivityCompat.invalidateOptionsMenu(getActivity());
		}

		@Override
		protected void onProgressUpdate(SyncFileProgress... values) {
			super.onProgressUpdate(values);
			SyncFileProgress file = values[0];
			// Progress values arrive on the main thread; the handler reads this field to attach
			// byte counts.
			currentProgress = file;
			if(isAdded()) {
				// A running file shows its detail line. A finished or failed file raises done once
				// and redraws the bar. done only advances while the fragment is added.
				if(file.state > 0)
					updateItem(file);
				else if(file != countedProgress) {
					countedProgress = file;
					folder.done ++;
					showItemProgress();
				}
			}
			if(file.state == 0)
				AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.EVENT_SYNC_SUCCESS);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the bar before any network work starts, then disables the menu items through
			// hasSyncing.
			showItemProgress();
			androidx.core.app.ActivityCompat.invalidateOptionsMenu(getActivity());
		}

	}
	
	@Override
	public Drawable loadDrawable(String path) {
		VaultItem item = new VaultItem();
		item.path = path;
		// exitTasksEarly is checked before and after decoding, so no drawable is returned once it is
		// set.
		if(exitTasksEarly)
			return null;
		DocumentFile file = StorageUtils.resolveDocumentFile(context, path, false);
		if(file == null)
			return null;
		// Decoded at the size of a list thumbnail, not at full resolution.
		Bitmap bitmap = BitmapLoader.decodeVaultItemBitmap(context, item, file,
				getResources().getDimensionPixelOffset(R.dimen.vault_pic_list_width),
				getResources().getDimensionPixelOffset(R.dimen.vault_pic_list_height));
		if(bitmap != null && thumbnailMode == 0) {
			try {
				// The file is read through XorInputStream to get its EXIF data; if reading fails,
				// the unrotated bitmap is kept.
				InputStream stream = new StorageUtils.XorInputStream(context.getContentResolver().openInputStream(file.getUri()));
				ExifInfo exif = new ExifInfo();
				try {
					exif.readExif(stream);
				} finally {
					stream.close();
				}
				item.exifInterface = exif;
				Integer orientation = exif.getTagIntValue(ExifInfo.TAG_ORIENTATION);
				if(orientation != null) {
				    int degrees = ExifInfo.getRotationForOrientationValue(orientation.shortValue());
					bitmap = BitmapLoader.rotateBitmap(degrees, bitmap);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(bitmap != null && !exitTasksEarly)
			return new BitmapDrawable(getResources(), bitmap);
		return null;
	}


	/**
	 * Builds folderMap in the background and checks for cancellation between the network calls.
	 */
	private class LoadFilesTask extends SerialAsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			groupVaultItems();
			try {
				driveHelper.refreshFolderIds();
				if(isCancelled())
					return null;
				if(driveHelper.getPhotoFolderId() != null) {
					photoFolderFiles = driveHelper.listFiles(driveHelper.getPhotoFolderId());
					allFiles.addAll(photoFolderFiles);
				}
				if(isCancelled())
					return null;
				if(driveHelper.getVideoFolderId() != null) {
					videoFolderFiles = driveHelper.listFiles(driveHelper.getVideoFolderId());
					allFiles.addAll(videoFolderFiles);
				}
				if(isCancelled())
					return null;
				loadRemoteFolders();
				Set<String> folderKeys = folderMap.keySet();
				// Walks a copy of the keys so entries can be removed without a
				// ConcurrentModificationException. Folders whose total count is 0 are dropped from
				// the list.
				for(String key : folderKeys.toArray(new String[0])) {
					SyncFolder folder = folderMap.get(key);
					if(folder.getTotalCount() == 0)
						folderMap.remove(key);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			adapter.notifyDataSetChanged();
			// The empty view appears only when no folder is left; the loading dialog is dismissed
			// either way.
			if(folderMap.size() == 0) {
				emptyContainer.setVisibility(View.VISIBLE);
				dismissProgress();
			} else {
				dismissProgress();
				emptyContainer.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	private LoadFilesTask loadTask;
	
	private void showLoading() {
		// One dialog is made and reused. Cancelling it with back finishes the whole activity,
		// since the screen has nothing to show without a load.
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(context.getString(R.string.loading));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					getActivity().finish();
				}
				
			});
		}
		progressDialog.show();
	}

	private void bindFolderSummary(FolderAdapter.FolderViewHolder holder, SyncFolder folder) {
		// localCount is the number of pending uploads and driveCount the number of pending
		// downloads. Example: 2 and 3 choose sync_info with both values; 0 and 3 choose
		// sync_info_download.
		int localCount = folder.localItems != null ? folder.localItems.size() : 0;
		int driveCount = folder.remoteItems != null ? folder.remoteItems.size() : 0;
		holder.countView.setText("" + folder.count);
		if(localCount > 0 && driveCount > 0) {
			holder.syncView.setText(getString(R.string.sync_info, localCount, driveCount));
		} else if(localCount > 0) {
			holder.syncView.setText(getString(R.string.sync_info_upload, localCount));
		} else if(driveCount > 0) {
			holder.syncView.setText(getString(R.string.sync_info_download, driveCount));
		} else {
			holder.syncView.setText(getString(R.string.all_synchronize));
		}
		// With nothing pending, the sync button and spinner are hidden together.
		if(localCount == 0 && driveCount == 0)
			holder.syncFrame.setVisibility(View.GONE);
		else {
			holder.syncFrame.setVisibility(View.VISIBLE);
			if(folder.syncing) {
				holder.syncButton.setVisibility(View.GONE);
				holder.loadingBar.setVisibility(View.VISIBLE);
			} else {
				holder.syncButton.setVisibility(View.VISIBLE);
				holder.loadingBar.setVisibility(View.GONE);
			}
		}
	}

	private void bindFolderThumbnail(FolderAdapter.FolderViewHolder holder, SyncFolder folder) {
		// The summary is rebound first, then the thumbnail is resolved from the folder's type.
		bindFolderSummary(holder, folder);
		if(folder.type == 0) {
			if(folder.thumbnail == null)
				holder.thumbnail.setImageResource(R.drawable.ic_drive);
			else {
				// Lookup order is bitmapCache, then bitmapRefs if its bitmap is still referenced
				// and not recycled, then an asynchronous load.
				if(bitmapCache.get(folder.thumbnail) != null) {
					Bitmap bitmap = bitmapCache.get(folder.thumbnail);
					holder.thumbnail.setImageBitmap(bitmap);
				} else if(bitmapRefs.containsKey(folder.thumbnail)
						&& bitmapRefs.get(folder.thumbnail).get() != null
						&& !bitmapRefs.get(folder.thumbnail).get().isRecycled()) {
					Bitmap bitmap = bitmapRefs.get(folder.thumbnail).get();
					holder.thumbnail.setImageBitmap(bitmap);
				} else {
					loadImage(folder.thumbnail, holder.thumbnail);
				}
			}
		} else {
			// Video folders use the same cache lookup as photos; a folder with no thumbnail shows
			// the Drive icon.
			if(folder.thumbnail != null) {
				if(bitmapCache.get(folder.thumbnail) != null) {
					Bitmap bitmap = bitmapCache.get(folder.thumbnail);
					holder.thumbnail.setImageBitmap(bitmap);
				} else if(bitmapRefs.containsKey(folder.thumbnail)
						&& bitmapRefs.get(folder.thumbnail).get() != null
						&& !bitmapRefs.get(folder.thumbnail).get().isRecycled()) {
					Bitmap bitmap = bitmapRefs.get(folder.thumbnail).get();
					holder.thumbnail.setImageBitmap(bitmap);
				} else {
					loadImage(folder.thumbnail, holder.thumbnail);
				}
			} else
				holder.thumbnail.setImageResource(R.drawable.ic_drive);
		}
	}

	/**
	 * With a null file the detail line is made visible but keeps its previous text, for example
	 * before the first file of a sync is published.
	 */
	private void bindFileProgress(SyncFileProgress file, FolderAdapter.FolderViewHolder holder) {
		if(holder == null)
			return;
		holder.detailsLayout.setVisibility(View.VISIBLE);
		holder.syncView.setVisibility(View.GONE);
		if(file != null) {
			holder.fileNameView.setText(file.fileName);
			if(file.direction == 1)
				holder.indicatorView.setImageResource(R.drawable.ic_indicator_download);
			else
				holder.indicatorView.setImageResource(R.drawable.ic_indicator_upload);
			// Shown as bytes done out of file size, both formatted by StorageUtils.
			holder.sizeView.setText(StorageUtils.formatFileSize(file.bytesDone)
					+ "/" + StorageUtils.formatFileSize(file.fileSize));
		}
	}

	/**
	 * One row per folderMap entry, in key order.
	 */
	public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

		@Override
		public void onBindViewHolder(FolderViewHolder holder, int position) {
			SyncFolder folder = folderMap.get(folderMap.keySet().toArray()[position]);
			if(folder.type == 0)
				holder.typeIcon.setImageResource(R.drawable.ic_vault);
			else if(folder.type == 1)
				holder.typeIcon.setImageResource(R.drawable.play);
			holder.titleView.setText(folder.folderName);
			// A row that is syncing restores its current file and count from the folder, so
			// scrolling back shows live progress. This line uses getTotalCount rather than
			// folder.total.
			if(folder.syncing) {
				bindFileProgress(folder.currentProgress, holder);
				holder.progressText.setText(folder.done + "/" + folder.getTotalCount());
			}
			else {
				holder.detailsLayout.setVisibility(View.GONE);
				holder.syncView.setVisibility(View.VISIBLE);
			}
			bindFolderThumbnail(holder, folder);
			// The bound position is stored in the tag and read back on click; a new listener is
			// attached on each bind.
			holder.syncButton.setTag(position);
			holder.syncButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Swaps the button for the spinner before the task starts, so the row responds
					// at once.
					holder.syncButton.setVisibility(View.GONE);
					holder.loadingBar.setVisibility(View.VISIBLE);
					AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.EVENT_SYNC_FOLDER);
					new UploadFolderTask((Integer) v.getTag()).executeSerially();
				}

			});
		}

		@Override
		public FolderViewHolder onCreateViewHolder(ViewGroup parent, int position) {
			View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.upload_folder_item, parent, false);
			return new FolderViewHolder(rootView);
		}

		@Override
		public int getItemCount() {
			return folderMap.size();
		}
		
		/**
		 * Holds the row's views, looked up once when the row is inflated.
		 */
		public class FolderViewHolder extends RecyclerView.ViewHolder {
			public ImageView thumbnail;
			public TextView titleView;
			public TextView countView;
			public TextView syncView;
			public Button syncButton;
			public ProgressBar syncProgress;
			public TextView fileNameView;
			public RelativeLayout detailsLayout;
			public ImageView indicatorView;
			public ImageView typeIcon;
			public TextView sizeView;
			public ProgressBar loadingBar;
			public FrameLayout syncFrame;
			public TextView progressText;
			
			public FolderViewHolder(View itemView) {
				super(itemView);
				thumbnail = itemView.findViewById(R.id.image);
				titleView = itemView.findViewById(R.id.tvTitle);
				countView = itemView.findViewById(R.id.tvCount);
				syncView = itemView.findViewById(R.id.tvSync);
				syncButton = itemView.findViewById(R.id.imgSync);
				syncProgress = itemView.findViewById(R.id.llProgress);
				fileNameView = itemView.findViewById(R.id.tvFileName);
				detailsLayout = itemView.findViewById(R.id.llDetails);
				indicatorView = itemView.findViewById(R.id.imgIndicator);
				typeIcon = itemView.findViewById(R.id.imageType);
				sizeView = itemView.findViewById(R.id.tvSize);
				loadingBar = itemView.findViewById(R.id.pbLoading);
				syncFrame = itemView.findViewById(R.id.frameSync);
				progressText = itemView.findViewById(R.id.tvProgress);
			}
		}
	}

}
