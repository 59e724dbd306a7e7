/*
 * Shows how much space the app's data directory uses and offers to wipe all app data. onCreate
 * totals the files under the parent of getFilesDir with folderSize and formats the result with
 * formatSize. The clear row opens a confirm dialog that calls clearApplicationUserData.
 */
package com.lanlera.easyapplocker;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.text.DecimalFormat;

public class ManagerSpaceActivity extends BaseActivity {
    protected TextView dataSizeView;

    /**
     * Adds file lengths, recursing into subdirectories; entries that are neither file nor
     * directory add nothing.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file != null && file.isDirectory()) {
                length += folderSize(file);
            } else if (file != null && file.isFile()) {
                length += file.length();
            }
        }
        return length;
    }

    /**
     * Below 1024 shows bytes, below 1048576 (1024 squared) shows KB with one decimal, and anything
     * larger shows MB; 512 gives "512B" and 1536 gives "1.5KB".
     */
    public static String formatSize(long bytes) {//convert to M,K
        DecimalFormat df = new DecimalFormat("#.0");
        String fileSizeString = "";
        if (bytes < 1024) {
            fileSizeString = bytes + "B";
        } else if (bytes >= 1024 && bytes < 1048576) {
            fileSizeString = df.format((double) bytes / 1024) + "KB";
        } else {
            fileSizeString = df.format((double) bytes / 1048576) + "MB";
        }
        return fileSizeString;
    }

    protected void showClearDataDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.clear_data_dlg_title)
                .setMessage(R.string.clear_data_dlg_text).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        // Wipes all of this app's data and the system then kills the process.
                        am.clearApplicationUserData();
                        finish();
                    }
                }).setNegativeButton(android.R.string.cancel, null).create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_space);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dataSizeView = findViewById(R.id.tvData);
        // The parent of the files directory is the app's data directory, so the total covers its
        // other subfolders too.
        dataSizeView.setText(getString(R.string.data_size_label, formatSize(folderSize(getFilesDir().getParentFile()))));
        findViewById(R.id.llClear).setOnClickListener(view -> onClearDataClicked(view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void onClearDataClicked(View view) {
        showClearDataDialog();
    }
}
