package com.lanlera.easyapplocker;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import app.api.AppPrefs;

public class HideAppIconActivity extends BaseActivity {

    protected Button tryButton;
    protected SwitchCompat hideIconSwitch;

    private boolean hideIconPending;


    // true disables the SplashActivity launcher entry, which hides the icon
    private void setLauncherIconEnabled(boolean enabled){
       // true sets SplashActivity to DISABLED. DONT_KILL_APP keeps the process running while the
       // state changes.
       if(enabled){
           getPackageManager().setComponentEnabledSetting(new ComponentName(HideAppIconActivity.this, SplashActivity.class),PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);
       }else {
           getPackageManager().setComponentEnabledSetting(new ComponentName(HideAppIconActivity.this, SplashActivity.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
       }
    }

    private boolean isLauncherIconEnabled(){
        // The component is looked up by a name built from the package name, not by class
        // reference.
        int state = getPackageManager().getComponentEnabledSetting(
                 new ComponentName(getPackageName(), getPackageName() + ".SplashActivity"));
        // Returns true only when the component is explicitly DISABLED. The default and enabled
        // states give false, so the switch is checked when the icon is hidden.
        return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }


    protected void openDialer(){
        // Any failure to open the plain dialer falls back to a dialer with preset data. A failure
        // there is ignored.
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            startActivity(intent);
        } catch (Exception e) {
            openDialerFallback();
        }
    }

    protected void openDialerFallback(){
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:#000"));
            startActivity(intent);
        } catch (Exception ex){

        }
    }


    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hide_appicon_layout);

        tryButton = findViewById(R.id.btnTry);
        tryButton.setOnClickListener(this::onTryButtonClicked);

        hideIconSwitch = findViewById(R.id.checkBox);
        // Set before the listener is attached, so the initial state does not trigger the hide
        // dialog.
        hideIconSwitch.setChecked(isLauncherIconEnabled());
        hideIconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking only asks for confirmation. The icon is hidden only when OK is pressed.
                if (isChecked) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(HideAppIconActivity.this);
                    builder.setTitle(R.string.notice);
                    builder.setMessage(R.string.open_app_info);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id) {
                            setLauncherIconEnabled(true);
                            AppPrefs.getInstance(appContext).setHideApp(true);
                            // OutgoingCallReceiver, the way back in from the dialer, needs it.
                            requestPermission(Manifest.permission.PROCESS_OUTGOING_CALLS);
                            try {
                               Intent intent = new Intent(Intent.ACTION_VIEW);
                               intent.setData(Uri.parse("https://launcher.example/open/"));
                               startActivity(intent);
                             }catch (Exception ex){
                            }
                         }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id) {
                            // Unchecking re-enters this listener's else branch, which re-enables
                            // the icon and clears the hide preference.
                            hideIconSwitch.setChecked(false);
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
                        public void onCancel(DialogInterface dialog) {
                            hideIconSwitch.setChecked(false);
                        }
                    });
                    builder.create().show();
                } else{
                    setLauncherIconEnabled(isChecked);
                    AppPrefs.getInstance(HideAppIconActivity.this.appContext).setHideApp(isChecked);
                }
            }
        });

    }

    @Override
    protected void onSetupStateRestored(String setupClassName) {
        super.onSetupStateRestored(setupClassName);

        if (hideIconPending) {
            // If the switch was unchecked, this fires the listener and shows the confirmation
            // dialog again.
            hideIconSwitch.setChecked(true);
        }
    }

    private void onTryButtonClicked(View view) {
        if (requestPermission(Manifest.permission.PROCESS_OUTGOING_CALLS)) {
            openDialer();
        }
    }

}
