/*
 * Offers two ways back in, each shown only when its setting is non-empty. One is the security
 * question, whose answer is compared trimmed and ignoring case. The other is a six-digit reset
 * code, mailed to the security address on a background thread and then typed in. Either success
 * opens SetPatternActivity with "fromReset" set and finishes this screen. prefs and appContext are
 * inherited from BaseActivity.
 */
package com.lanlera.easyapplocker;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlera.easyapplocker.pattern.SetPatternActivity;

import java.util.Locale;
import java.util.Random;

import app.breakin.MailSender;

/**
 * Lets the user back in without the pattern: by the answer to the security question, or by a reset
 * code sent to the security e-mail. Then a new pattern is set.
 */
public class ForgotPasswordActivity extends BaseActivity {
    private EditText answerInput;
    private EditText codeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        answerInput = findViewById(R.id.etAnswer);
        codeInput = findViewById(R.id.etCode);
        ((TextView) findViewById(R.id.tvQuestion)).setText(prefs.getSecurityQuestion());
        findViewById(R.id.llQuestion).setVisibility(TextUtils.isEmpty(prefs.getSecurityQuestion()) ? View.GONE : View.VISIBLE);
        findViewById(R.id.llEmail).setVisibility(TextUtils.isEmpty(prefs.getSecurityEmail()) ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnAnswer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAnswer();
            }
        });
        findViewById(R.id.btnSendCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResetCode();
            }
        });
        findViewById(R.id.btnCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCode();
            }
        });
    }

    private void checkAnswer() {
        String answer = answerInput.getText().toString().trim();
        // Empty input is refused first, so an unset answer, stored as empty, cannot be matched by
        // submitting nothing.
        if (!TextUtils.isEmpty(answer) && answer.equalsIgnoreCase(prefs.getSecurityQuestionAnswer().trim())) {
            resetPattern();
        } else {
            Toast.makeText(this, R.string.wrong_answer, Toast.LENGTH_SHORT).show();
        }
    }

    private void checkCode() {
        String code = codeInput.getText().toString().trim();
        if (!TextUtils.isEmpty(code) && code.equals(prefs.getResetCode())) {
            // The code is cleared before the reset, so it works only once; the next send creates a
            // fresh one.
            prefs.setResetCode("");
            resetPattern();
        } else {
            Toast.makeText(this, R.string.wrong_code, Toast.LENGTH_SHORT).show();
        }
    }

    /** A new code is kept until it is used or the security e-mail changes, and mailed to that address. */
    private void sendResetCode() {
        if (TextUtils.isEmpty(prefs.getResetCode())) {
            // %06d pads with zeros, so nextInt's range 0 to 999999 always gives six digits; for
            // example, 4217 becomes 004217.
            prefs.setResetCode(String.format(Locale.US, "%06d", new Random().nextInt(1000000)));
        }
        final String code = prefs.getResetCode();
        final MailSender sender = new MailSender(appContext, prefs.getSenderEmail(), prefs.getSecurityEmail());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                // The mail is attempted only after testConnection succeeds; a failed connection
                // leaves sent false and reports the not-sent message.
                if (sender.testConnection()) {
                    sent = sender.sendMail(getString(R.string.reset_code_subject), getString(R.string.reset_code_body, code), new String[0]);
                    sender.disconnect();
                }
                final int result = sent ? R.string.reset_code_sent : R.string.reset_code_not_sent;
                // The toast is posted back to the UI thread because this code runs on the worker
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, result, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    private void resetPattern() {
        startActivity(new Intent(this, SetPatternActivity.class).putExtra("fromReset", true));
        // Finishing removes this screen, so going back after the new pattern is set does not
        // return here.
        finish();
    }
}
