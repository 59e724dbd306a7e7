/*
 * Lock screen that unlocks an app with a PIN typed on a PinLockView. PinController reads the
 * stored PIN once and checks every intermediate entry silently, unlocking as soon as one equals
 * it. A complete entry that does not match vibrates, shakes the indicator dots, resets the keypad
 * when the shake ends and calls onFailed. A handler on the main thread acts as an idle timer. If a
 * non-matching partial entry stays unchanged for 2.5 s, it checks the empty string with errors
 * shown, so a stalled entry takes the same failure path whenever that string does not equal the
 * stored PIN.
 */
package app.lock.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.lanlera.easyapplocker.R;

import app.api.AppPrefs;

/**
 *
 * The Fragment Of Pin Lock Window
 */

public class PinLockFragment extends PackageLockFragment {

    private PinController pinController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lock_pin, container, false);

        Bundle bundle = getArguments();
        packageName = bundle.getString("packageName");

        appIcon = v.findViewById(R.id.appIcon);
        messageText = v.findViewById(R.id.pl_message_text);
        if(AppPrefs.getInstance(getActivity().getApplicationContext()).isShowBackground()) {
            messageText.setTextColor(Color.WHITE);
        }

        // The host activity must implement UnlockListener or this cast throws.
        pinController = new PinController(context, v,(UnlockListener) getActivity());

        loadAppInfo(packageName);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public static class PinController {
        private Context context;
        private UnlockListener listener;
        private PinLockView pinLockView;
        private IndicatorDots indicatorDots;
        /**
         * This initializer runs before the constructor assigns handler, but the view only receives
         * the listener in setupPinView, after handler exists.
         */
        private PinLockListener pinListener = new PinLockListener() {
            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
                // With stored PIN "1234", typing "12" does not match and restarts the 2500 ms
                // timer, while reaching "1234" unlocks right away.
                boolean matched = checkPin(intermediatePin, false);

                // Message 0 is the only idle-timer message; removing it first keeps a single
                // pending timeout.
                handler.removeMessages(0);
                if (!matched) {
                    handler.sendEmptyMessageDelayed(0, 2500);
                }
            }

            @Override
            public void onComplete(String pin) {
                // The timer is stopped before the final check so it cannot report a second failure
                // for the same entry.
                handler.removeMessages(0);
                checkPin(pin, true);
            }

            @Override
            public void onEmpty() {
                // An emptied entry is no attempt: the idle timer stops.
                handler.removeMessages(0);
            }
        };
        Vibrator vibrator;
        private String correctPin;
        private Handler handler;

        public PinController(Context context, View v, UnlockListener listener) {
            this.context = context;
            pinLockView = v.findViewById(R.id.pin_lock_view);
            indicatorDots = v.findViewById(R.id.indicator_dots);
            this.listener = listener;

            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            // Read once, so a PIN changed while this screen is shown is not picked up.
            correctPin = AppPrefs.getInstance(context).getPinCode();

            // The main looper runs handleMessage on the UI thread, where checkPin touches views.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    checkPin("", true);
                }
            };
            setupPinView();
        }

        private void setupPinView() {
            pinLockView.attachIndicatorDots(indicatorDots);

            // The preference decides whether the keypad digits are placed in random order.
            boolean random =AppPrefs.getInstance(context).isRandomKeyboard();

            pinLockView.setRandom(random);
            pinLockView.setPinLockListener(pinListener);
            pinLockView.setShowDeleteButton(true);
        }

        /**
         * Returns true only on a match; with showError false a mismatch is silent, which is how
         * each partial entry is checked.
         */
        private boolean checkPin(String pin, boolean showError) {
            if (pin.equals(correctPin)) {
                listener.onUnlocked();
                return true;
            } else {
                if (showError) {
                    vibrator.vibrate(200);
                    Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                    shake.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The keypad is reset only after the shake ends, so the dots stay
                            // visible while they shake.
                            pinLockView.resetPinLockView();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    indicatorDots.startAnimation(shake);
                    // The failure is reported at once, before the shake animation finishes.
                    listener.onFailed();
                }
            }
            return false;
        }
    }

}
