/*
 * Exports vault items back to shared storage as a serial background task with a progress dialog.
 * For each item, exportItem copies the stored file through StorageUtils.copyXorContent into a new
 * MediaStore entry on Android R and later, or into a fresh file under DCIM/EasyAppLock on older
 * versions, and only after a successful copy deletes the vault row and stored file. Each success
 * publishes a path that onProgressUpdate hands to the media scanner and then advances the dialog.
 * onPreExecute must run first to create the dialog that onPostExecute dismisses.
 */
package app.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.db.VaultItem;

import java.io.File;

import app.util.ProgressDialogFragment;
import app.util.SerialAsyncTask;
import app.util.StorageUtils;
import androidx.documentfile.provider.DocumentFile;

public abstract class ExportVaultItemTask extends SerialAsyncTask<Void, String,Void> {


    private final Context context;

    private final Fragment fragment;

    public int maxProgress;


    public ExportVaultItemTask(Fragment fragment, int count) {
        this.fragment = fragment;
        this.context = fragment.getContext();
        this.maxProgress = count;
    }


    /**
     * Picks a free file path in DCIM/EasyAppLock for the item's file name and stores it in
     * item.originalPath.
     */
    private void prepareOriginalPath(VaultItem item){
        File vItemFile = new File(item.path);
        String targetDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/EasyAppLock";
        File targetDirectory = new File(targetDirectoryPath);
        if(!targetDirectory.exists()){
            // mkdir creates only this last folder level, and its result is not checked.
            targetDirectory.mkdir();
        }
        String targetName = vItemFile.getName();
        File originalFile = new File(targetDirectory,targetName);
        // A taken name gets (n) before its extension, so no file in the folder is overwritten.
        int dot = targetName.lastIndexOf('.') < 0 ? targetName.length() : targetName.lastIndexOf('.');
        // Example: for photo.jpg with photo.jpg and photo(1).jpg present, the loop ends at
        // photo(2).jpg; a name with no dot such as clip gets clip(1).
        for (int i = 1; originalFile.exists(); i++) {
            originalFile = new File(targetDirectory, targetName.substring(0, dot) + "(" + i + ")" + targetName.substring(dot));
        }
        item.originalPath = originalFile.getPath();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        try{
            progressDialog.dismiss();
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }




    @Override
    protected void onProgressUpdate(String... values) {
        // An empty string marks a MediaStore export that needs no scan; every publishProgress call
        // here passes one value, so values[0] exists.
        if(!TextUtils.isEmpty(values[0])){
            MediaScannerConnection.scanFile(context, new String[]{values[0]}, null, null);
        }
        // The null check guards updates arriving when no dialog was created.
        if(progressDialog!=null) {
            progressDialog.incrementProgressBy(1);
        }

    }


    protected void exportItem(VaultItem item) {
        Uri target;
        String decryptedPath = null;
        try{
            DocumentFile docFile = StorageUtils.resolveDocumentFile(context,item.path,false);

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
                ContentValues values = new ContentValues();
                // The display name is the stored name after stripAppSuffix; its extension is
                // lowercased before the MIME lookup, and an unknown extension leaves mimType null.
                String displayName = StorageUtils.stripAppSuffix(docFile.getName());
                String extension = MimeTypeMap.getFileExtensionFromUrl(displayName);
                String mimType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                Uri uri;
                // Only VAULT_TYPE_IMG goes to the images collection; every other type is inserted
                // as video, each with a wildcard MIME type as fallback.
                if(item.type == VaultItem.VAULT_TYPE_IMG){
                    if(mimType==null){
                        mimType = "image/*";
                    }
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, mimType);
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/EasyAppLock");
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else{
                    if(mimType==null){
                        mimType = "video/*";
                    }

                    values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
                    values.put(MediaStore.Video.Media.MIME_TYPE, mimType);
                    values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/EasyAppLock");
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

                }
                // insert creates the MediaStore row and returns the content Uri that the copy
                // writes into.
                target = context.getContentResolver().insert(uri,values);
            }
            else{
                // A previously chosen originalPath is reused; only items without one get a fresh
                // path here.
                if(item.originalPath==null){
                    prepareOriginalPath(item);
                }
                File targetFile = new File(item.originalPath);
                if(!targetFile.getParentFile().exists()){
                    targetFile.getParentFile().mkdirs();
                }
                boolean created = false;
                try {
                    // createNewFile returns false when the file already exists; an exception is
                    // logged and also leaves created false.
                    created = targetFile.createNewFile();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                if(!created){
                    // When the file could not be created, a new unique path is chosen to avoid
                    // writing over an existing file.
                    prepareOriginalPath(item);
                    targetFile = new File(item.originalPath);
                }
                // Only the pre-R branch sets decryptedPath, which is later sent to the media
                // scanner.
                decryptedPath = targetFile.getAbsolutePath();
                target = Uri.fromFile(targetFile);
            }


            // The vault row and stored file are removed only after the copy reports success; a
            // failed copy leaves the item in the vault and publishes no progress.
            if(StorageUtils.copyXorContent(context,docFile.getUri(),target)){
                DBAdapter.instance(context).deleteVaultItem(item.id);
                docFile.delete();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    publishProgress("");
                }
                else{
                    publishProgress(decryptedPath);
                }

            }
        }
        catch (Exception e){
            // Any exception skips this item after logging, so the progress bar is not advanced for
            // it.
            e.printStackTrace();
        }

    }

    /**
     * Set in onPreExecute; onPostExecute and onProgressUpdate read it afterwards.
     */
    private ProgressDialogFragment progressDialog;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialogFragment();
        progressDialog.setMessage(context.getString(R.string.export));
        progressDialog.setMax(maxProgress);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(true);
        progressDialog.show(fragment.getFragmentManager(), "ProgressDialog");
        // Either closing action on the dialog requests cancellation of the task with false as the
        // argument.
        progressDialog.onCancel(new DialogInterface() {
            @Override
            public void cancel() {
                ExportVaultItemTask.this.cancel(false);
            }

            @Override
            public void dismiss() {
                ExportVaultItemTask.this.cancel(false);
            }
        });
    }
}
