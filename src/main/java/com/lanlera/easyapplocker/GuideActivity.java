package com.lanlera.easyapplocker;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.lanlera.easyapplocker.views.StepsViewIndicator;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.patternlock.PatternView;

import app.api.AppPrefs;

import app.util.PatternPrefs;
import app.util.StorageUtils;

public class GuideActivity extends BaseActivity implements PatternView.OnPatternListener {

    private View emailLayout;
    private View patternLayout;
    private EditText emailInput;
    private StepsViewIndicator stepsIndicator;
    private Button finishButton;


    protected TextView messageText;
    protected PatternView patternView;
    protected LinearLayout buttonContainer;
    protected Button leftButton;
    protected Button rightButton;

    private int minPatternLength;

    private Stage stage;
    private List<PatternView.Cell> pattern;

    private final Runnable resetPatternTask = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
        }
    };


    private void startMainActivity(){
        // The extra marks that the main screen was opened from this setup flow.
        startActivity(new Intent(GuideActivity.this,MainActivity.class).putExtra("fromGuide",true));
        finish();
    }

    // The chosen account is delivered later in onActivityResult.
    private String chooseAccount() {
        // Only accounts of type "com.google" are offered. Request code 1 must match the check in
        // onActivityResult.
        Intent googlePicker = AccountManager.newChooseAccountIntent(
                null, null, new String[]{ "com.google" },
                false, null, null, null, null);
        startActivityForResult(googlePicker, 1);
        return null;
    }

    private void onLeftButtonClicked() {
        // Redraw drops the first drawing, so the confirm step must match a newly drawn pattern.
        if (stage.leftButton == LeftButtonState.Redraw) {
            pattern = null;
            setStage(Stage.Draw);
        } else if (stage.leftButton == LeftButtonState.Cancel) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            throw new IllegalStateException("left footer button pressed, but stage of " + stage
                    + " doesn't make sense");
        }
    }

    private void onRightButtonClicked() {
        if (stage.rightButton == RightButtonState.Continue) {
            // Continue is enabled only in DrawValid, so any other stage here breaks the stage
            // table.
            if (stage != Stage.DrawValid) {
                throw new IllegalStateException("expected ui stage " + Stage.DrawValid
                        + " when button is " + RightButtonState.Continue);
            }
            setStage(Stage.Confirm);
            stepsIndicator.setCompletedPosition(1);
        } else if (stage.rightButton == RightButtonState.Confirm) {
            if (stage != Stage.ConfirmCorrect) {
                throw new IllegalStateException("expected ui stage " + Stage.ConfirmCorrect
                        + " when button is " + RightButtonState.Confirm);
            }
            // The pattern is saved before the layout switches to the email step, so it stays
            // stored even if no email is entered afterwards.
            savePattern(pattern);
            setResult(Activity.RESULT_OK);

            patternLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.VISIBLE);

            //set default email account
            emailInput.setText(chooseAccount());
            emailInput.setSelection(emailInput.length());
            emailInput.requestFocus();

            stepsIndicator.setCompletedPosition(2);
        }
    }

    /**
     * OK goes on to the main screen without saving an email. Cancel leaves the user on the email
     * step.
     */
    private void showNoEmailDialog(){
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.notice);
        builder.setMessage(R.string.no_email_remind);
        builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                startMainActivity();
            }
           });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Stage is assigned first because the rest of this method reads labels and flags from it.
     */
    private void setStage(Stage stage) {
        this.stage = stage;
        if (stage == Stage.DrawTooShort) {
            // The too-short message is formatted with the minimum length, for example 4.
            messageText.setText(getString(stage.messageResId,minPatternLength));
        } else {
            messageText.setText(this.stage.messageResId);
        }

        leftButton.setText(this.stage.leftButton.labelResId);
        leftButton.setEnabled(this.stage.leftButton.enabled);
        rightButton.setText(this.stage.rightButton.labelResId);
        rightButton.setEnabled(this.stage.rightButton.enabled);

        patternView.setInputEnabled(this.stage.inputEnabled);

        if (this.stage == Stage.Draw) {
            patternView.clearPattern();
        } else if (this.stage == Stage.DrawTooShort) {
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            showWrongPatternThenReset();
        } else if (this.stage == Stage.Confirm) {
            patternView.clearPattern();

        } else if (this.stage == Stage.ConfirmWrong) {
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            showWrongPatternThenReset();
        }
    }

    protected void showWrongPatternThenReset() {
        // Cancelling first ensures only one delayed reset is pending, even if this runs twice
        // within the 2000 ms.
        cancelPendingReset();
        patternView.postDelayed(resetPatternTask, 2000);
    }

    @Override
    public void onPatternCellAdded(List<PatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<PatternView.Cell> pattern) {
        // With a minimum of 4, a 3-cell pattern gives DrawTooShort and a 4-cell pattern is stored
        // as the first drawing.
        if (stage == Stage.Draw || stage == Stage.DrawTooShort) {
            if (pattern.size() < minPatternLength) {
                setStage(Stage.DrawTooShort);
            } else {
                // Stores its own copy, so the kept pattern does not depend on the list passed in.
                this.pattern = new ArrayList<>(pattern);
                setStage(Stage.DrawValid);
            }
        } else if (stage == Stage.Confirm || stage == Stage.ConfirmWrong) {
            // List equality is order-sensitive, so the confirm drawing must visit the same cells
            // in the same order.
            if (pattern.equals(this.pattern)) {
                setStage(Stage.ConfirmCorrect);
            } else {
                setStage(Stage.ConfirmWrong);
            }
        } else {
            // DrawValid and ConfirmCorrect have input disabled, so a finished pattern is not
            // expected in those stages.
            throw new IllegalStateException("Unexpected stage " + stage + " when "
                    + "entering the pattern.");
        }
    }

    @Override
    public void onPatternCleared() {
        cancelPendingReset();
    }

    @Override
    public void onPatternStart() {
        // Starting a new drawing cancels any pending wrong-pattern reset. Both buttons stay
        // disabled until the drawing is finished.
        cancelPendingReset();
        messageText.setText(R.string.pl_recording_pattern);
        patternView.setDisplayMode(PatternView.DisplayMode.Correct);
        leftButton.setEnabled(false);
        rightButton.setEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Get the result after choose Gmail account
            if (resultCode == RESULT_OK) {
                String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // set email to EditText
                emailInput.setText(email);
                emailInput.setSelection(emailInput.length());
                emailInput.requestFocus();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.guide_activity);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setHomeAsUpIndicator(R.drawable.ic_lock);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        emailLayout = findViewById(R.id.llEmail);
        patternLayout = findViewById(R.id.llPattern);
        emailInput = findViewById(R.id.etEmail);
        stepsIndicator = findViewById(R.id.stepsViewIndicator);
        finishButton = findViewById(R.id.btnFinish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String email = emailInput.getText().toString();
                // Blank or whitespace-only input shows the no-email dialog. Otherwise the
                // untrimmed text is validated and saved.
                if(email!=null&&!TextUtils.isEmpty(email.trim())){
                    if (StorageUtils.isValidEmail(email)){
                        AppPrefs.getInstance(appContext).setSecurityEmail(email);
                        startMainActivity();
                    } else{
                        Toast.makeText(GuideActivity.this, R.string.invalid_email, Toast.LENGTH_SHORT).show();
                    }
                }else {
                   showNoEmailDialog();
                }
            }
        });

        messageText = findViewById(R.id.pl_message_text);
        patternView = findViewById(R.id.pl_pattern);
        buttonContainer = findViewById(R.id.pl_button_container);
        leftButton = findViewById(R.id.pl_left_button);
        rightButton = findViewById(R.id.pl_right_button);

        minPatternLength = defaultMinPatternLength();

        patternView.setOnPatternListener(this);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftButtonClicked();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightButtonClicked();
            }
        });
        if (savedInstanceState == null) {
            setStage(Stage.Draw);
        } else {
            String patternString = savedInstanceState.getString("pattern");
            if (patternString != null) {
                pattern = me.zhanghai.android.patternlock.PatternUtils.stringToPattern(patternString);
            }
            // The stage is restored by ordinal, so reordering the Stage constants changes what is
            // restored. A missing key reads as 0, which is Draw.
            setStage(Stage.values()[savedInstanceState.getInt("stage")]);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as an ordinal. This must stay in step with the lookup in onCreate.
        outState.putInt("stage", stage.ordinal());
        if (pattern != null) {
            outState.putString("pattern",
                    me.zhanghai.android.patternlock.PatternUtils.patternToString(pattern));
        }
    }

    /**
     * Protected so subclasses can require a different minimum.
     */
    protected int defaultMinPatternLength() {
        return 4;
    }


    protected void savePattern(List<PatternView.Cell> pattern){
        PatternPrefs.savePattern(pattern,this);
    }

    protected void cancelPendingReset() {
        patternView.removeCallbacks(resetPatternTask);
    }

    /**
     * Each stage fixes the message, both button states and whether the pattern view takes input
     * (the last argument).
     */
    private enum Stage {

        Draw(R.string.pl_draw_pattern, LeftButtonState.Cancel,
                RightButtonState.ContinueDisabled, true),
        DrawTooShort(R.string.pl_pattern_too_short, LeftButtonState.Redraw,
                RightButtonState.ContinueDisabled, true),
        DrawValid(R.string.pl_pattern_recorded, LeftButtonState.Redraw,
                RightButtonState.Continue, false),
        Confirm(R.string.pl_confirm_pattern, LeftButtonState.Cancel,
                RightButtonState.ConfirmDisabled, true),
        ConfirmWrong(R.string.pl_wrong_pattern, LeftButtonState.Cancel,
                RightButtonState.ConfirmDisabled, true),
        ConfirmCorrect(R.string.pl_pattern_confirmed, LeftButtonState.Cancel,
                RightButtonState.Confirm, false);

        Stage(int messageResId, LeftButtonState leftButton, RightButtonState rightButton,
              boolean patternEnabled) {
            this.messageResId = messageResId;
            this.leftButton = leftButton;
            this.rightButton = rightButton;
            inputEnabled = patternEnabled;
        }
        final int messageResId;
        final LeftButtonState leftButton;
        final RightButtonState rightButton;
        final boolean inputEnabled;
    }



    private enum LeftButtonState {

        Cancel(R.string.cancel, true),
        CancelDisabled(R.string.cancel, false),
        Redraw(R.string.pl_redraw, true),
        RedrawDisabled(R.string.pl_redraw, false);

        LeftButtonState(int labelResId, boolean enabled) {
            this.labelResId = labelResId;
            this.enabled = enabled;
        }
        final int labelResId;
        final boolean enabled;
    }


    private enum RightButtonState {

        Continue(R.string.pl_continue, true),
        ContinueDisabled(R.string.pl_continue, false),
        Confirm(R.string.confirm, true),
        ConfirmDisabled(R.string.confirm, false);

        RightButtonState(int labelResId, boolean enabled) {
            this.labelResId = labelResId;
            this.enabled = enabled;
        }
        final int labelResId;
        final boolean enabled;
    }

}
