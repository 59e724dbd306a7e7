/*
 * Base activity for the app's screens: it applies the saved language and dark theme before any
 * view exists, and recreates itself when a theme or language broadcast arrives. It also runs
 * runtime permission requests, the backup-folder picker, the Firebase Remote Config fetch and the
 * AppLovin SDK start-up. A permission request stores the permission in pendingPermission. It also
 * records an entry in MainService.unlockedApps, and onRequestPermissionsResult clears that entry
 * and reports the result. Folder selection goes from openFolderPicker through onActivityResult
 * (code 110) to onBackupFolderSelected, which stores the URI. The static resumedCount and
 * currentActivityName are shared by every instance in the process.
 */
package com.lanlera.easyapplocker;

import app.api.AppPrefs;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.lanlera.easyapplocker.ads.AdManager;
import androidx.documentfile.provider.DocumentFile;

import app.util.AppLog;
import app.util.StorageUtils;
import app.api.NamedTimestamp;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
    /**
     * Set in onCreate, not onResume, so it names the last BaseActivity subclass created in this
     * process.
     */
    public static String currentActivityName;
    /**
     * Static counter shared by all instances: onResume adds one and onPause subtracts one, so it
     * is the number of BaseActivity screens currently resumed.
     */
    public static int resumedCount=0;
    /**
     * The permission that the next onRequestPermissionsResult is compared with, and that chooses
     * the text of the rationale dialog.
     */
    private String pendingPermission;
    protected Context appContext;
    protected boolean isCreated=false;
    protected AppPrefs prefs;
    /**
     * Read at the start of onCreate, so a subclass can only opt out of the dark theme by setting
     * this in a field initializer or constructor.
     */
    protected boolean darkThemeAllowed=true;
    private ChangeThemeReceiver themeReceiver;
    protected String externalStoragePath= Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Starts true and is replaced by the remote "eal_self_pro" value when a fetch succeeds.
     */
    protected boolean selfPro=true;
    protected AdManager adManager;

    /**
     * Both actions are handled the same way, by recreating the activity. The receiver is
     * unregistered in onDestroy.
     */
    private void registerThemeReceiver(){
        themeReceiver=new ChangeThemeReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction("action_change_theme");
        filter.addAction("action_change_language");
        try{
            // From API 33 a runtime receiver must declare whether it is exported; NOT_EXPORTED
            // keeps these actions limited to broadcasts sent from within the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(themeReceiver, filter, RECEIVER_NOT_EXPORTED);
            else registerReceiver(themeReceiver,filter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This is only a check, but it still overwrites pendingPermission. A later rationale dialog
     * therefore refers to the last permission checked. Below API 23 permissions are granted at
     * install, so it returns true.
     */
    public boolean hasPermission(String permission){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)return true;
        pendingPermission=permission;
        return ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when the permission is already held. Otherwise it starts the system dialog
     * with request code 0 and returns false, and the answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean requestPermission(String permission){
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M)return true;
        boolean ret=true;
        pendingPermission=permission;
        if (ContextCompat.checkSelfPermission(appContext, permission) != PackageManager.PERMISSION_GRANTED) {
            ret=false;
            requestPermissions(new String[]{permission}, 0);
            // The permission package is put in MainService.unlockedApps with the current time.
            // onRequestPermissionsResult removes it once a non-empty result arrives.
            MainService.unlockedApps.put(MainApplication.permissionPackage,new NamedTimestamp(MainApplication.permissionPackage, System.currentTimeMillis()));
        }
        return ret;

    }

    /** The media permissions the vault needs on this API level (storage before API 33). */
    public boolean hasStoragePermission(){
        // From API 33 the storage permission is replaced by separate media permissions, and both
        // images and video must be granted.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)return ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        // Before API 33 the choice is READ_EXTERNAL_STORAGE from API 30 and WRITE_EXTERNAL_STORAGE
        // below it.
        String permission=Build.VERSION.SDK_INT>=Build.VERSION_CODES.R?Manifest.permission.READ_EXTERNAL_STORAGE:Manifest.permission.WRITE_EXTERNAL_STORAGE;
        return ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Requests several permissions with code 0; the first one is the pending one the result is matched with. */
    public void requestPendingPermission(String[] permissions){
        pendingPermission=permissions[0];
        requestPermissions(permissions, 0);
        // This is the same unlockedApps entry that requestPermission adds; it is removed when
        // onRequestPermissionsResult gets a non-empty answer.
        MainService.unlockedApps.put(MainApplication.permissionPackage,new NamedTimestamp(MainApplication.permissionPackage, System.currentTimeMillis()));
    }

    protected void onPermissionGranted(String permission){

    }

    /**
     * The message follows pendingPermission: storage, the contacts text for GET_ACCOUNTS or
     * MANAGE_DOCUMENTS, or camera. Any other permission gets a dialog with only the title. OK
     * opens the app's system settings page so the user can grant the permission there.
     */
    private void showPermissionRationale(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        if(pendingPermission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)||pendingPermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))builder.setMessage(getString(R.string.permission_request,getString(R.string.storage_permission)));
        else if(pendingPermission.equals(Manifest.permission.GET_ACCOUNTS)||pendingPermission.equals(Manifest.permission.MANAGE_DOCUMENTS)) {
            builder.setMessage(getString(R.string.permission_request, getString(R.string.contacts_permission)));
        }
        if(pendingPermission.equals(Manifest.permission.CAMERA))builder.setMessage(getString(R.string.permission_request,getString(R.string.camera_permission)));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i){
                openAppSettings();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0 with at least one permission is handled. A cancelled request can
        // arrive with an empty array, and then the unlockedApps entry stays in place.
        if (requestCode == 0 && permissions != null&&permissions.length>0) {
            MainService.unlockedApps.remove(MainApplication.permissionPackage);
            // Only the first permission and result are checked, which matches
            // requestPendingPermission recording permissions[0] as pending.
            if (permissions[0].equals(pendingPermission) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               onPermissionGranted(pendingPermission);
            }else{
                // The custom dialog is shown only when the system says no rationale is due;
                // otherwise the denial is left without a dialog.
                if(!ActivityCompat.shouldShowRequestPermissionRationale(this,pendingPermission))
                    showPermissionRationale();

            }
        }
    }

    protected void hideContainerIfAdsDisabled(ViewGroup container){
        // A null container is skipped. Otherwise the container loses its children and is hidden
        // when the stored prefs say ads should not be shown.
        if(!prefs.shouldShowAds()&&container!=null){
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Expects the remote "gaid_black_list" value to be a JSON object with a string field "gaids".
     * The match is a substring test: for gaids "aaa,bbb" and a local ID "bbb" it returns true. An
     * empty value, an empty local ID or bad JSON gives false.
     */
    private boolean isGaidBlacklisted(FirebaseRemoteConfig config){
        String blackList=config.getString("gaid_black_list");
        AppLog.logDebug("updateRemoteConfig","blackList= "+blackList);
        if(!TextUtils.isEmpty(blackList)){
            try {
                String gaids=new JSONObject(blackList).getString("gaids");
                String localGAID=prefs.getGaid();
                AppLog.logDebug("updateRemoteConfig","gaids= "+gaids);
                AppLog.logDebug("updateRemoteConfig","localGAID= "+localGAID);
                if(!TextUtils.isEmpty(gaids)&&!TextUtils.isEmpty(localGAID)){
                    return gaids.contains(localGAID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    protected void openMarketPage(){
        try{
            Intent intent=new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id="+getPackageName()));
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void onAdSdkInitialized(){

    }

    protected void fetchRemoteConfig() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // The defaults come from the remote_config_defaults XML, so getters return those values
        // until a fetch has been activated.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        firebaseRemoteConfig.getLong("lock_ads_random");
        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            AppLog.logErrorWithCaller( "Fetch remote config Succeeded");

                            // Fetch successful. Parameter values were newly fetched from server.
                            boolean updated = task.getResult();
                            selfPro=firebaseRemoteConfig.getBoolean("eal_self_pro");
                            // These are static AppPrefs fields, so the fetched values are seen by
                            // every screen in the process, not only this activity.
                            AppPrefs.maxAdClicksDaily=firebaseRemoteConfig.getLong("eal_max_ad_clicks_daily");
                            AppPrefs.canUseApp=firebaseRemoteConfig.getBoolean("eal_can_use_app");
                            long vcode=firebaseRemoteConfig.getLong("eal_vcode");
                            prefs.setRemoteVersionCode((int)vcode);
                            // The blacklist is recomputed only when fetchAndActivate reports newly
                            // activated values; otherwise the stored flag is kept.
                            if(updated) {
                                prefs.setGaidBlacklisted(isGaidBlacklisted(firebaseRemoteConfig));
                            }

                        } else {
                           AppLog.logErrorWithCaller( "Fetch remote config failed");
                        }

                    }
                });
    }

    /**
     * Opens this app's page in system settings as a new task. It also records
     * "com.android.settings" in unlockedApps with the current time, the same way permission
     * requests record their package.
     */
    public void openAppSettings(){
        try{
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            MainService.unlockedApps.put("com.android.settings",new NamedTimestamp("com.android.settings", System.currentTimeMillis()));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // From API 17 the locale is set on a configuration context here. Older devices instead
        // call MainApplication.applyLanguage in onCreate.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
            Resources res=base.getResources();
            Configuration config=res.getConfiguration();
            String langIso=AppPrefs.getInstance(base).getLanguage();
            if(TextUtils.isEmpty(langIso)){
                config.setLocale(Resources.getSystem().getConfiguration().locale);
            }else{
                // The stored code is split on "_": "fr" gives Locale("fr") and "pt_BR" gives
                // language "pt" and country "BR". Any parts after the second are ignored.
                if(langIso.split("_").length==1)
                    config.setLocale(new Locale(langIso));
                else
                    config.setLocale(new Locale(langIso.split("_")[0],langIso.split("_")[1]));
            }
            super.attachBaseContext(base.createConfigurationContext(config));
        }else{
            super.attachBaseContext(base);
        }

    }

    protected void onBackupFolderChanged(){

    }

    /** Hook for subclasses that resume a setup step; nothing to do here. */
    protected void onSetupStateRestored(String setupClassName){

    }

    /**
     * The dialog cannot be cancelled, so the user can only leave it through OK, which opens the
     * folder picker.
     */
    protected void showFolderRemindDialog(){
        String msg=getString(R.string.select_folder_remind2)+" "+getString(R.string.select_folder_remind3);
        SpannableStringBuilder s=new SpannableStringBuilder(msg);
        // The span colours the 13 characters of "/sdcard/.ealv" where they appear in the message.
        int start=msg.indexOf("/sdcard/.ealv");
        s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)),start,start+13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog.Builder dialog=new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.vault));
        dialog.setMessage(s);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openFolderPicker();
            }
        });
        dialog.setCancelable(false);
        dialog.create().show();
    }

    /**
     * Null, missing or unwritable folders show the same error toast. A writable folder is stored
     * and triggers onBackupFolderChanged only when its URI differs from the saved one.
     */
    private void onBackupFolderSelected(DocumentFile file){
        if (file == null) {
            Toast.makeText(appContext, R.string.folder_create_error, Toast.LENGTH_SHORT).show();
        }else if(!file.exists()){
            Toast.makeText(appContext, R.string.folder_create_error, Toast.LENGTH_SHORT).show();
        }else if(StorageUtils.canWriteToDirectory(file)) {
            AppLog.logInfo("Settings","setBackupFolderUri="+file.getUri().toString());
            String oldFolder=AppPrefs.getInstance(appContext).getBackupFolderUri("");
            if(!oldFolder.equals(file.getUri().toString())) {
                AppPrefs.getInstance(appContext).setBackupFolderUri(file.getUri().toString());
                onBackupFolderChanged();
            }
        }else{
            Toast.makeText(appContext, R.string.folder_create_error, Toast.LENGTH_SHORT).show();
        }

    }

    protected void openFolderPicker(){
        try{
            // The grant flags, including the persistable one, are needed for the access that
            // onActivityResult keeps. The previous folder is passed as the starting location when
            // one is saved.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            String oldFolder=AppPrefs.getInstance(appContext).getBackupFolderUri("");
            if(!TextUtils.isEmpty(oldFolder)){
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(oldFolder));
            }
            startActivityForResult(intent, 110);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored. Only request code 110, from openFolderPicker,
        // is handled here.
        if(resultCode==RESULT_OK){
            if(requestCode==110) {
                try {
                    Uri uri=data.getData();
                    // Only the read and write bits returned by the picker are kept. These are the
                    // flags takePersistableUriPermission accepts, and taking them keeps access to
                    // the tree after the app restarts.
                    final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    grantUriPermission(getPackageName(),uri,takeFlags);
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    if(StorageUtils.isValidTreeUri(uri)) {
                        DocumentFile folderDocumentFile = DocumentFile.fromTreeUri(appContext, uri);
                        Log.e("Settings", "treeUri = " + uri);
                        onBackupFolderSelected(folderDocumentFile);
                    }else{
                        Toast.makeText(appContext, R.string.folder_create_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(appContext, R.string.folder_create_error, Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * appContext and prefs are assigned first because everything below reads them. The theme is
     * set before super.onCreate and subclasses' setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appContext=getApplicationContext();
        if(darkThemeAllowed&&AppPrefs.getInstance(appContext).isDarkTheme()) {
            // Before super.onCreate, so the window is made dark; screens with their own Toolbar keep it.
            TypedValue actionBar = new TypedValue();
            getTheme().resolveAttribute(R.attr.windowActionBar, actionBar, true);
            // A non-zero windowActionBar means the current theme has an action bar, so the dark
            // variant with an action bar is chosen; otherwise the NoActionBar variant is used.
            setTheme(actionBar.data != 0 ? R.style.AppBaseThemeDark : R.style.AppBaseThemeDark_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        // isCreated is true from here until onDestroy.
        isCreated=true;
        prefs=AppPrefs.getInstance(appContext);
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((MainApplication) getApplication()).applyLanguage();
        }
        AppLog.logInfo("Activity",getClass().getName()+"onCreate ");
        registerThemeReceiver();
        currentActivityName=getClass().getName();
        adManager = AdManager.getInstance(appContext);
        // MAX is set as the mediation provider on every creation. The SDK is started only once per
        // process, so onAdSdkInitialized runs only on the activity that started it.
        AppLovinSdk.getInstance(this).setMediationProvider("max");
        if(!AppLovinSdk.getInstance(this).isInitialized()){
            AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration){
                    onAdSdkInitialized();
                }
            });
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.logInfo("Activity",getClass().getName()+"onDestroy ");
        isCreated=false;
        try{
            // If registration failed, unregistering throws, and the catch keeps onDestroy from
            // failing.
            unregisterReceiver(themeReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logInfo("Activity",getClass().getName()+"onResume ");
        resumedCount++;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.logInfo("Activity",getClass().getName()+"onPause ");
        resumedCount--;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.logInfo("Activity",getClass().getName()+"onStart ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLog.logInfo("Activity",getClass().getName()+"onStop ");
    }

    /**
     * Either broadcast recreates the activity, which runs attachBaseContext and onCreate again so
     * the new language and theme take effect.
     */
    public class ChangeThemeReceiver extends BroadcastReceiver{


        @Override
        public void onReceive(Context context, Intent intent) {
            recreate();
        }
    }
}
