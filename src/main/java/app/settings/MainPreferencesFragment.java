/*
 * Builds the main settings screen from preferences_main and keeps its entries in step with
 * AppPrefs, the launcher component state, the camera and usage-access permissions, and the
 * break-in database. onCreatePreferences finds the entries, attaches click and change listeners,
 * and registers for shared-preference changes; onDestroy unregisters. onResume re-reads state each
 * time the screen returns, because several switches hand the change to another activity and reject
 * it here. Quick lock sends commands 10 and 11 to MainService and depends on usage-stats
 * permission. A pending flag carries an enable request across the trip to the permission screen.
 */
package app.settings;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import app.api.AppPrefs;
import app.api.UsageAccessGuide;
import app.util.StorageUtils;

import com.lanlera.easyapplocker.AppWatcher;
import com.lanlera.easyapplocker.BaseActivity;
import com.lanlera.easyapplocker.HideAppIconActivity;
import com.lanlera.easyapplocker.MainService;
import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.SplashActivity;
import com.lanlera.easyapplocker.breakin.BreakInAlertActivity;
import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.settings.BackgroundsActivity;
import com.lanlera.easyapplocker.settings.LockSettingsActivity;
import com.lanlera.easyapplocker.settings.cover.CoverFcActivity;

import java.util.Arrays;
import java.util.List;

public class MainPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SwitchPreferenceCompat breakInPreference;
    private SwitchPreferenceCompat fakeCoverPreference;
    private Preference unlockModePreference;
    private Preference emailPreference;
    private Preference questionPreference;

    private SwitchPreferenceCompat hideAppPreference;
    private SwitchPreferenceCompat quickLockPreference;
    private ListPreference shortExitPreference;
    private AppPrefs prefs;
    /**
     * Set when the user tries to enable quick lock without usage access. onResume checks the
     * permission on return and then clears the flag.
     */
    private boolean quickLockPending = false;

    /**
     * Maps a stored value to its display name by index across two parallel arrays, so both arrays
     * must list entries in the same order. Because the test is pos > 0, both an unknown value (-1)
     * and the first entry (index 0) return null. For example, the value at index 2 gives the name
     * at index 2, while the value at index 0 gives null and the title shows the base text only.
     */
    private String getShortExitLabel(String value) {
        List<String> valueList = Arrays.asList(getResources().getStringArray(R.array.short_exit_time_value));
        List<String> nameList = Arrays.asList(getResources().getStringArray(R.array.short_exit_time_name));
        int pos = valueList.indexOf(value);
        if (pos > 0) {
            return nameList.get(pos);
        }
        return null;
    }


    private boolean isAppIconHidden() {
        // The icon counts as hidden only when the SplashActivity component is explicitly disabled.
        // The default or enabled state counts as shown.
        int state = getContext().getPackageManager().getComponentEnabledSetting(new ComponentName(getContext(), SplashActivity.class));

        return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * With a label, the title is the base text plus the brief-time phrase, parsed as HTML.
     * Without one it falls back to the base text alone.
     */
    private void updateShortExitTitle(String value) {
        String label = getShortExitLabel(value);
        if (label != null) {
            // The label is formatted into brief_time, and the whole title is parsed as HTML so
            // that any markup in the string resources renders.
            Spanned newSummary = Html.fromHtml(getString(R.string.allow_short_exit) + " "+getString(R.string.brief_time, label));
            shortExitPreference.setTitle(newSummary);
        }
        else {
            shortExitPreference.setTitle(getString(R.string.allow_short_exit));
        }
    }

    private void showEmailDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.security_email);
        // Captured before editing, so the click handler can tell whether the address actually
        // changed.
        final String oldEmail = prefs.getSecurityEmail();
        View view = getActivity().getLayoutInflater().inflate(R.layout.edit_email, null);
        final EditText editText = view.findViewById(R.id.editText);
        builder.setView(view);
        editText.setText(oldEmail);
        // 设置光标位置
        editText.setSelection(editText.length());
        // 确定按钮的事件将会在稍后被关联，以避免在email无效的情况对话框被关闭。
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog inputDialog = builder.create();
        inputDialog.show();
        // 重新为确定按钮设置监听器，以便自己处理关闭对话框
        inputDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String email = editText.getText().toString();
                if (StorageUtils.isValidEmail(email)) {
                    prefs.setSecurityEmail(email);
                    // Changing the address empties the stored reset code. Saving the same address
                    // again keeps the code.
                    if (!email.equals(oldEmail)) {
                        prefs.setResetCode("");
                    }
                    emailPreference.setSummary(email);
                    Toast.makeText(getActivity(), R.string.security_email_saved, Toast.LENGTH_SHORT).show();
                    inputDialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Saves only when both the question and the answer are non-empty. TextUtils.isEmpty checks
     * length only, so text that is all spaces is accepted.
     */
    private void showQuestionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.security_question);
        View view = getActivity().getLayoutInflater().inflate(R.layout.security_question, null);
        builder.setView(view);
        final EditText questionText = view.findViewById(R.id.editText);
        String oldQuestion = prefs.getSecurityQuestion();
        questionText.setText(oldQuestion);
        // 设置光标
        questionText.setSelection(questionText.length());
        final EditText answerText = view.findViewById(R.id.editText1);
        String oldAnswer = prefs.getSecurityQuestionAnswer();
        answerText.setText(oldAnswer);
        // 设置光标
        answerText.setSelection(answerText.length());
        // 确定按钮的事件将会在稍后被关联，以避免在输入为空的情况对话框被关闭。
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog inputDialog = builder.create();
        inputDialog.show();
        // 重新为确定按钮设置监听器，以便自己处理关闭对话框
        inputDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String question = questionText.getText().toString();
                String answer = answerText.getText().toString();
                if (!TextUtils.isEmpty(question) && !TextUtils.isEmpty(answer)) {
                    prefs.setSecurityQuestion(question);
                    prefs.setSecurityQuestionAnswer(answer);
                    questionPreference.setSummary(question);
                    Toast.makeText(getActivity(), R.string.security_question_saved, Toast.LENGTH_SHORT).show();
                    inputDialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), R.string.security_question_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void promptUsageAccessPermission() {
        new UsageAccessGuide(getActivity()).start();
    }

    /**
     * Empty values leave the summary that the XML defines. Called from onResume and from the
     * shared-preference listener.
     */
    private void refreshSecuritySummaries() {
        String securityEmail = prefs.getSecurityEmail();
        if (!TextUtils.isEmpty(securityEmail)) {
            emailPreference.setSummary(securityEmail);
        }
        String securityQuestion = prefs.getSecurityQuestion();
        if (!TextUtils.isEmpty(securityQuestion)) {
            questionPreference.setSummary(securityQuestion);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked.
        setHasOptionsMenu(true);
        // PreferenceFragmentCompat runs onCreatePreferences inside super.onCreate, so prefs is
        // assigned after the listeners are attached. Those listeners reach prefs only on a later
        // click, when it is already set.
        prefs = AppPrefs.getInstance(getContext());
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_more, menu);
        AppPrefs prefs = AppPrefs.getInstance(getContext());
        // When checkIm() is true, the remove-ads item is dropped from the inflated menu.
        if (prefs.checkIm()) {
            menu.removeItem(R.id.menu_remove_ads);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Without camera permission, break-in alerts are switched off before the switch is
        // refreshed, so the switch never shows as on without that permission. The cast requires
        // the host to be a BaseActivity.
        if (!((BaseActivity) getActivity()).hasPermission(Manifest.permission.CAMERA)) {
            prefs.setBreakInAlerts(false);
        }
        hideAppPreference.setChecked(isAppIconHidden());
        breakInPreference.setChecked(prefs.isBreakInAlerts());
        fakeCoverPreference.setChecked(prefs.isFakeCover());

        updateShortExitTitle(prefs.getShortExitTime());

        // "2" maps to PIN and "1" to gesture. Any other value shows the pattern lock summary.
        String unlockMode = prefs.getUnlockMode();
        if (unlockMode.equals("2")) {
            unlockModePreference.setSummary(getString(R.string.pin_code_lock));
        } else if (unlockMode.equals("1")) {
            unlockModePreference.setSummary(getString(R.string.gesture_lock));
        } else {
            unlockModePreference.setSummary(getString(R.string.pattern_lock));
        }

        refreshSecuritySummaries();

        // On return from the usage-access screen, a granted permission sends command 10 and checks
        // the switch. The flag is cleared either way, so a denied request is not retried on the
        // next resume.
        if (quickLockPending) {
            if (AppWatcher.hasUsageStatsPermission(getContext())) {
                getActivity().startService(MainService.commandIntent(getContext(), 10));
                quickLockPreference.setChecked(true);
            }
        }
        quickLockPending = false;
        //检查当前是否允许快速上锁，但监控权限没了的话，就改本地设置。
        if (quickLockPreference.isChecked() && !AppWatcher.hasUsageStatsPermission(getContext())) {
            getActivity().startService(MainService.commandIntent(getContext(), 11));
            quickLockPreference.setChecked(false);
        }

        // 如果有未读的新闯入记录，就在标题后边带上个小红点
        if (DBAdapter.instance(getContext()).getNewBreakInItemCount() > 0) {
            // The image span covers index 1 to 2 and replaces the second space. The first space
            // keeps a gap between the title and the dot.
            SpannableString spannableText = new SpannableString("  ");
            Drawable drawable = getResources().getDrawable(R.drawable.red_circle);
            // ImageSpan draws the drawable within its bounds. Without setBounds the bounds stay
            // empty and nothing is drawn.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
            //用小红点替换第二个空格
            spannableText.setSpan(imageSpan, 1, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(getString(R.string.break_in));
            ssb.append(spannableText);
            breakInPreference.setTitle(ssb);
        } else {
            breakInPreference.setTitle(R.string.break_in);
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the email and question keys refresh the summaries. Other keys are ignored.
        if (key.equals("security_email") || key.equals("security_question")) {
            refreshSecuritySummaries();
        }
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_main);
        // These keys must match those in preferences_main. Any key that is missing makes
        // findPreference return null, and the listener setup below would then fail.
        unlockModePreference = findPreference("unlock_mode");
        breakInPreference = findPreference("break_in_alerts");
        hideAppPreference = findPreference("pref_key_hide_app");
        fakeCoverPreference = findPreference("pref_key_fake_cover");
        emailPreference = findPreference("security_email");
        shortExitPreference = findPreference("short_exit_time");
        quickLockPreference = findPreference("pref_quick_lock");

        //Android12及以上移除快速上锁选项
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The switch is only taken off the screen. Its listeners are still attached below, and
            // onResume still reads its state.
            getPreferenceScreen().removePreference(quickLockPreference);
        }

        emailPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showEmailDialog();
                return false;
            }
        });
        unlockModePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getActivity().startActivity(new Intent(getActivity(), LockSettingsActivity.class));
                return false;
            }
        });

        questionPreference = findPreference("security_question");
        quickLockPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            //需要监控权限，不具备监控权限的话，不允许勾选！
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning the switch off sends command 11 and accepts the change. Turning it on
                // with permission sends command 10 and accepts. Turning it on without permission
                // opens the guide, marks the request pending, and returns false, so the switch
                // stays off until onResume confirms the permission.
                boolean enable = (Boolean) newValue;
                if (!enable) {
                    getActivity().startService(MainService.commandIntent(getContext(), 11));
                }
                //如果打开但没有权限，返回false，否则让调用者改成true
                else if (AppWatcher.hasUsageStatsPermission(getContext())) {
                    getActivity().startService(MainService.commandIntent(getContext(), 10));
                } else {
                    promptUsageAccessPermission();
                    //需要于onResume中修改
                    quickLockPending = true;
                    return false;
                }
                return true;
            }

        });

        questionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showQuestionDialog();
                return false;
            }
        });

        breakInPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preferences, Object newValue) {
                // Always returns false, so the switch value never changes here.
                // BreakInAlertActivity handles the setting, and onResume re-reads
                // prefs.isBreakInAlerts().
                startActivity(new Intent(getActivity(), BreakInAlertActivity.class));
                // 不更新此Perference的value，自己处理！
                return false;
            }
        });
        hideAppPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preferences, Object newValue) {
                // The value is never stored here. onResume reflects the real launcher component
                // state through isAppIconHidden().
                startActivity(new Intent(getActivity(), HideAppIconActivity.class));
                // 不更新此Perference的value，自己处理！
                return false;
            }
        });


        fakeCoverPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preferences, Object newValue) {
                // Turning the switch on is handed to CoverFcActivity and rejected here, and
                // onResume later shows prefs.isFakeCover(). Turning it off is accepted directly.
                boolean on = (Boolean) newValue;
                if (on) {
                    startActivity(new Intent(getActivity(), CoverFcActivity.class));
                    return false;
                }
                return true;
            }
        });

        // Updates the title and the service's relock delay straight away instead of waiting for
        // onResume. Values are whole seconds, so "30" becomes a 30000 ms delay.
        shortExitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preferences, Object newValue) {
                String shortTime = (String) newValue;
                updateShortExitTitle(shortTime);
                MainService.relockDelayMs = 1000 * Long.parseLong(shortTime);
                return true;
            }
        });

        // Opens BackgroundsActivity. Like the other entries above, the click listener returns
        // false.
        findPreference("set_background").setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getActivity(), BackgroundsActivity.class));
            // 不更新此Perference的value，自己处理！
            return false;
        });

        // Paired with the unregister call in onDestroy. Keys from this file are matched against
        // "security_email" and "security_question".
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        super.onDisplayPreferenceDialog(preference);

    }

}
