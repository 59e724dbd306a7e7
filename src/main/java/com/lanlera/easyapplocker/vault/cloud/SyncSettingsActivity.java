package com.lanlera.easyapplocker.vault.cloud;

import android.os.Bundle;
import android.widget.TextView;

import com.lanlera.easyapplocker.BaseActivity;
import com.lanlera.easyapplocker.R;

/** Sync settings, opened from the sync list's menu: the Google Drive account the vault syncs with. */
public class SyncSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.vault_menu_settings);
        TextView account = new TextView(this);
        int padding = getResources().getDimensionPixelSize(R.dimen.cloud_settings_padding);
        account.setPadding(padding, padding, padding, padding);
        account.setText(getString(R.string.cloud_sync_account, prefs.getAccountName()));
        setContentView(account);
    }
}
