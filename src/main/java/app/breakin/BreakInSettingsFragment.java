package app.breakin;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.lanlera.easyapplocker.BaseActivity;
import com.lanlera.easyapplocker.R;

import java.io.IOException;

import app.api.AppPrefs;

import app.util.SerialAsyncTask;
import app.util.StorageUtils;

public class BreakInSettingsFragment extends PreferenceFragmentCompat {
    Preference breakInTimePref;
    Preference senderEmailPref, recipientEmailPref;
    SwitchPreferenceCompat autoSendPref;
    private AppPrefs settings;
    private AccountManager accountManager;
    private Account account;
    private int attempts = 0;


    /**
     * ask user to add gmail to send mail
     */
    private String addGoogleAccount() {
        String accountAddress = "";
        AccountManagerFuture<Bundle> future = accountManager.addAccount("com.google", "oauth2:https://mail.google.com",
                null, null, getActivity(), null, null);
        try {
            Bundle bundle = future.getResult();
            if (bundle != null && bundle.getString("authAccount") != null) {
                account = new Account(bundle.getString("authAccount"), bundle.getString("accountType"));
                accountAddress = account.name;
                future.cancel(true);
            }
        } catch (OperationCanceledException e) {
            e.printStackTrace();
        } catch (AuthenticatorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return accountAddress;
    }

    /**
     * ask for accounts permission
     */
    private void checkAccountsPermission() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity.requestPermission(Manifest.permission.GET_ACCOUNTS)) {
            chooseAccount();
        }
    }

    /**
     * access auth token of account for sending mail
     */
    private boolean fetchAuthToken() {
        boolean isSuccess = false;
        AccountManagerFuture<Bundle> future = null;
        Bundle options = new Bundle();
        accountManager.invalidateAuthToken("com.google", settings.getAccountAuthToken());
        if (account != null) {
            future = accountManager.getAuthToken(account, "oauth2:https://mail.google.com", options, getActivity(), null, null);
        }
        if (future != null) {
            Bundle authBundle;
            try {
                authBundle = future.getResult();
                final String token = authBundle.getString(AccountManager.KEY_AUTHTOKEN);
                if (!TextUtils.isEmpty(token)) {
                    settings.setSenderEmail(account.name);
                    settings.setAccountAuthToken(token);
                    isSuccess = true;
                }
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }

    /**
     * choose an account to send mail
     */
    private void chooseAccount() {
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, null, null, null, null);
        startActivityForResult(intent, 2);
    }

    /**
     * show dialog to set mail recipient
     */
    private void showRecipientDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.recipient_email);
        final String email = settings.getRecipientEmail();
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.edit_email, null);
        dialogView.findViewById(R.id.text1).setVisibility(View.GONE);
        final EditText editEmail = dialogView.findViewById(R.id.editText);
        builder.setView(dialogView);

        editEmail.setText(email);
        editEmail.setSelection(editEmail.length());
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String recipient = editEmail.getText().toString();
                if (StorageUtils.isValidEmail(recipient)) {
                    settings.setRecipientEmail(recipient);
                    recipientEmailPref.setSummary(recipient);
                    dialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    String address = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    account = new Account(address, "com.google");
                    new AuthTokenTask().executeSerially(false);
                } else {
                    refreshSenderSummary(false);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        int time = AppPrefs.getInstance(getContext()).getBreakInTime();
        String breakinTime = getString(R.string.breakin_time_summary, time);
        breakInTimePref.setSummary(breakinTime);
        if (!TextUtils.isEmpty(settings.getSenderEmail()))
            senderEmailPref.setSummary(settings.getSenderEmail());
        if (!TextUtils.isEmpty(settings.getRecipientEmail()))
            recipientEmailPref.setSummary(settings.getRecipientEmail());
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.preferences_breakin);
        settings = AppPrefs.getInstance(getContext());

        breakInTimePref = findPreference("breakin_time");
        senderEmailPref = findPreference("sender_email");
        recipientEmailPref = findPreference("recipient_email");
        accountManager = AccountManager.get(getContext());

        breakInTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                breakInTimePref.setSummary(getString
                        (R.string.breakin_time_summary, Integer.parseInt((String) newValue)));
                return true;
            }
        });
        autoSendPref = findPreference("auto_send_to_mail");

        senderEmailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                checkAccountsPermission();
                return false;
            }
        });

        recipientEmailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showRecipientDialog();
                return false;
            }
        });
    }

    private void refreshSenderSummary(boolean accessTokenFetched) {
        if (accessTokenFetched) {
            senderEmailPref.setSummary(settings.getSenderEmail());
        }
    }

    public void onChooseAccountClick(String permission) {
        chooseAccount();
    }

    private class AuthTokenTask extends SerialAsyncTask<Boolean, Object, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            if (params[0]) {
                addGoogleAccount();
                return fetchAuthToken();
            } else {
                return fetchAuthToken();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            refreshSenderSummary(result);
            if (!result) {
                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.oauth2_to_gmail), true, true);

        }
    }
}
