/*
 * Lock screen that unlocks an app with a drawn pattern. The fragment inflates the pattern layout,
 * binds the icon and message views and hands the PatternView to a PatternController. That
 * controller reports to the host activity as an UnlockListener. A finished pattern is checked with
 * PatternPrefs.matchesPattern. A wrong one is marked Wrong and cleared 1.5 s later, unless a new
 * attempt starts first. Preferences choose whether the pattern is hidden (stealth mode) and
 * whether each added cell vibrates.
 */
package app.lock.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlera.easyapplocker.R;

import java.util.List;

import me.zhanghai.android.patternlock.PatternView;

import app.api.AppPrefs;

import app.util.PatternPrefs;
import app.util.PrefKeys;
import app.util.PrefsUtils;

/**
 *
 * The Fragmant Of Pattern Lock Window
 */

public class PatternLockFragment extends PackageLockFragment {

    protected PatternController patternController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lock_pattern, container, false);

        Bundle bundle = getArguments();
        packageName = bundle.getString("packageName");
        appIcon = v.findViewById(R.id.appIcon);
        messageText = v.findViewById(R.id.pl_message_text);
        if(AppPrefs.getInstance(getActivity().getApplicationContext()).isShowBackground()) {
            messageText.setTextColor(Color.WHITE);
        }

        PatternView patternView = v.findViewById(R.id.pl_pattern);

        // The host activity must implement UnlockListener or this cast throws.
        patternController = new PatternController(context, patternView, (UnlockListener) getActivity());

        loadAppInfo(packageName);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public static class PatternController {
        private PatternView patternView;
        private Context context;
        private Vibrator vibrator;
        private UnlockListener listener;

        public PatternController(Context context, PatternView patternView, UnlockListener listener) {
            this.patternView = patternView;
            this.context = context;
            this.listener = listener;

            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            // Stealth mode is read once here, so a preference change only applies to a newly built
            // controller.
            patternView.setInStealthMode(isStealthMode());

            patternView.setOnPatternListener(new PatternView.OnPatternListener() {
                @Override
                public void onPatternStart() {
                    // Starting a new pattern drops any pending clear from a previous wrong
                    // attempt, so it cannot wipe the new drawing, and it switches back from the
                    // Wrong display mode.
                    cancelHide();
                    patternView.setDisplayMode(PatternView.DisplayMode.Correct);
                }

                @Override
                public void onPatternDetected(List<PatternView.Cell> pattern) {
                    // A correct pattern unlocks with no clear scheduled; a wrong one is shown in
                    // red, cleared after a delay and reported as failed.
                    if (isCorrectPattern(pattern)) {
                        listener.onUnlocked();
                    } else {

                        patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                        showWrongPattern();
                        listener.onFailed();
                    }
                }

                @Override
                public void onPatternCellAdded(List<PatternView.Cell> pattern) {
                    // The preference is read on every cell, so toggling it applies at once; the 10
                    // ms pulse is skipped without a vibrator, and any exception from vibrate is
                    // swallowed.
                    if (AppPrefs.getInstance(context).isPatternVibrate()) {
                        if (vibrator != null) {
                            try {
                                vibrator.vibrate(10);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onPatternCleared() {
                    // Once cleared there is nothing left to hide, including after hideRunnable
                    // itself has cleared the pattern.
                    cancelHide();
                }
            });

        }

        protected boolean isStealthMode(){
            // The preference stores visibility, so stealth is its inverse; the default of visible
            // means stealth is off.
            return !PrefsUtils.getBoolean("pref_key_pattern_visible", PrefKeys.defaultTrue, context);
        }

        /**
         * Cancelling first means repeated wrong attempts leave one clear, 1500 ms after the
         * latest.
         */
        protected void showWrongPattern() {
            cancelHide();
            patternView.postDelayed(hideRunnable, 1500);
        }

        /**
         * Instance field initializers run before the constructor body, so this is set before any
         * listener callback can use it; removeCallbacks needs this same instance.
         */
        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                patternView.clearPattern();
            }
        };

        protected boolean isCorrectPattern(List<PatternView.Cell> pattern) {
            return PatternPrefs.matchesPattern(pattern, context);
        }

        protected void cancelHide() {
            patternView.removeCallbacks(hideRunnable);
        }
    }


}
