package com.lanlera.easyapplocker.vault;

import android.os.Bundle;

import com.lanlera.easyapplocker.R;

import app.api.MediaVaultActivity;

public class SelectPicsFolderActivity extends MediaVaultActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appContext is a base-class field, set here to the application context before the layout
        // is inflated.
        appContext = getApplicationContext();

        setContentView(R.layout.select_pics_folder_layout);

        setTitle(R.string.import_photo);
    }
}
