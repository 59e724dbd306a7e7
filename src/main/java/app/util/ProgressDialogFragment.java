/*
 * Keeps message, maximum and progress in fields and mirrors each change onto the ProgressDialog
 * once it exists. onCreateDialog builds the dialog from those fields, so values set before it
 * shows still appear.
 */
package app.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A horizontal progress dialog kept across rotation: message, maximum and progress may be set
 * before or after it shows.
 */
public class ProgressDialogFragment extends DialogFragment {
    private String message;
    private int max;
    private int progress;
    /**
     * Null until onCreateDialog runs; until then each setter only stores its value.
     */
    private ProgressDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(message);
        dialog.setMax(max);
        dialog.setProgress(progress);
        return dialog;
    }

    public void setMessage(String message) {
        this.message = message;
        if (dialog != null) dialog.setMessage(message);
    }

    public void setMax(int max) {
        this.max = max;
        if (dialog != null) dialog.setMax(max);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (dialog != null) dialog.setProgress(progress);
    }

    /**
     * Goes through setProgress so the field and the visible bar stay in step; for example,
     * progress 3 with diff 2 gives 5.
     */
    public void incrementProgressBy(int diff) {
        setProgress(progress + diff);
    }
}
