/*
 * Runs deletion of vault items as a serial background task with a progress dialog. onPreExecute
 * builds and shows a dialog sized to the item count, deleteItem removes one item's database row
 * and then its stored file and publishes one progress step, onProgressUpdate advances the bar, and
 * onPostExecute dismisses the dialog. The dialog field is set only in onPreExecute, so the other
 * callbacks depend on it running first.
 */
package app.task;

import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.db.VaultItem;

import java.io.File;

import app.util.ProgressDialogFragment;
import app.util.SerialAsyncTask;
import app.util.StorageUtils;

public class DeleteVaultItemTask extends SerialAsyncTask<Void, Void,Void> {


    private final Context context;

    private final Fragment fragment;

    public int maxProgress;


    public DeleteVaultItemTask(Fragment fragment, int count) {
        this.fragment = fragment;
        this.context = fragment.getContext();
        this.maxProgress = count;
    }


    /**
     * The row is deleted before the file; any exception from either step is logged and no progress
     * is published, so the bar ends short of its maximum by one per failed item.
     */
    protected void deleteItem(VaultItem item) {
        try{
            DBAdapter.instance(context).deleteVaultItem(item.id);
            StorageUtils.resolveDocumentFile(context, item.path, false).delete();
            publishProgress();
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Created in onPreExecute and read by onProgressUpdate and onPostExecute.
     */
    private ProgressDialogFragment progressDialog;


    @Override
    protected void onPostExecute(Void aVoid) {
        // Any exception from dismissing is logged rather than thrown from the callback.
        try{
            progressDialog.dismiss();
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialogFragment();
        progressDialog.setMessage(context.getString(R.string.export));
        progressDialog.setMax(maxProgress);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(true);
        progressDialog.show(fragment.getFragmentManager(), "ProgressDialog");
        // Cancelling or dismissing the dialog both request cancellation of the task with false as
        // the argument.
        progressDialog.onCancel(new DialogInterface() {
            @Override
            public void cancel() {
                DeleteVaultItemTask.this.cancel(false);
            }

            @Override
            public void dismiss() {
                DeleteVaultItemTask.this.cancel(false);
            }
        });
    }


    @Override
    protected void onProgressUpdate(Void... values) {
        // One published progress step advances the bar by exactly one, matching one deleted item.
        progressDialog.incrementProgressBy(1);

    }




    // Not implemented in this class.
    protected Void doInBackground(Void... params) {
        throw new AbstractMethodError();
    }


}
