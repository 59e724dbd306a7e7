/*
 * Shows one vault folder in a VaultFragment, whose arguments carry the "type" and "folder" extras.
 * The fragment is created only on a fresh start; after recreation, the restored fragment is found
 * by its container id. The title is the folder name, or a photos or videos label chosen by type
 * when the name is empty. The screen closes at once when storage permission is missing.
 */
package com.lanlera.easyapplocker.vault;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.api.MediaVaultActivity;

import com.lanlera.easyapplocker.R;

public class VaultFolderActivity extends MediaVaultActivity {

    private VaultFragment folderFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vault_folder);

        Intent intent = getIntent();
        String folder = intent.getStringExtra("folder");
        int type = intent.getIntExtra("type", 0);

        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            folderFragment = new VaultFragment();
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putString("folder", folder);
            folderFragment.setArguments(args);
            ft.replace(R.id.fragment, folderFragment);
            ft.commit();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            folderFragment = (VaultFragment) fm.findFragmentById(R.id.fragment);
        }

        if (!TextUtils.isEmpty(folder)) {
            setTitle(folder);
        } else {
            if (type == 0) {
                setTitle("My Photos");
            } else {
                setTitle("My Videos");
            }
        }

        if (!hasStoragePermission()) {
            finish();
        }
    }

    @Override
    protected void onPermissionGranted(String permission) {
        // A granted permission reloads the fragment's items; if no fragment reference exists yet,
        // nothing happens.
        if (folderFragment != null) {
            folderFragment.reloadItems();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }
}
