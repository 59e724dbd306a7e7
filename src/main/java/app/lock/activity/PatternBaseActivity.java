/*
 * Base screen for pattern entry that inflates the shared pattern layout and binds its message
 * text, pattern grid and two-button bar into protected fields for subclasses. Subclasses can also
 * schedule the drawn pattern to be cleared after a delay or cancel that clear; both need onCreate
 * to have set patternView.
 */
package app.lock.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlera.easyapplocker.BaseActivity;
import com.lanlera.easyapplocker.R;

import me.zhanghai.android.patternlock.PatternView;

/**
 *
 * The Pattern Basic Activity
 */

public class PatternBaseActivity extends BaseActivity{

    /**
     * One shared instance, so removeCallbacks in cancelPatternReset can find and drop exactly the
     * posted clear.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
        }
    };

    protected TextView messageText;

    protected PatternView patternView;

    protected LinearLayout buttonContainer;
    protected Button leftButton;
    protected Button rightButton;

    /**
     * Cancelling first keeps at most one clear pending, 2000 ms after the latest call.
     */
    protected void resetPatternDelayed() {
        cancelPatternReset();
        patternView.postDelayed(hideRunnable, 2000);
    }

    protected void cancelPatternReset() {
        patternView.removeCallbacks(hideRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.pl_base_pattern_activity);

        messageText = findViewById(R.id.pl_message_text);
        patternView = findViewById(R.id.pl_pattern);

        buttonContainer = findViewById(R.id.pl_button_container);
        leftButton = findViewById(R.id.pl_left_button);
        rightButton = findViewById(R.id.pl_right_button);

    }

}
