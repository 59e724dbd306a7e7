/*
 * Lock screen that unlocks an app with a drawn gesture. The fragment inflates the gesture layout,
 * takes the locked package name from its arguments and binds the icon and message views that
 * loadAppInfo fills. GestureController loads the gestures stored in the private file
 * "gestureStore" and listens on the overlay. It scores each finished stroke against the stored
 * gesture named "unlock" and reports the result to the host activity as an UnlockListener.
 */
package app.lock.fragment;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlera.easyapplocker.R;

import java.util.ArrayList;

import app.api.AppPrefs;

import app.util.AppLog;
import app.util.PrefKeys;
import app.util.PrefsUtils;

/**
 *
 * The Fragment Of Gesture Lock Window
 */

public class GestureLockFragment extends PackageLockFragment {
    GestureController gestureController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lock_gesture, container, false);

        Bundle bundle = getArguments();
        // The arguments are expected to carry the locked app's package name under "packageName".
        packageName = bundle.getString("packageName");

        appIcon = v.findViewById(R.id.appIcon);
        messageText = v.findViewById(R.id.pl_message_text);
        if(AppPrefs.getInstance(getActivity().getApplicationContext()).isShowBackground()) {
            messageText.setTextColor(Color.WHITE);
        }

        GestureOverlayView gestureOverlayView = v.findViewById(R.id.gesture);

        // context was set in the base onCreate, which runs before onCreateView; the host activity
        // must implement UnlockListener or this cast throws.
        gestureController = new GestureController(context, gestureOverlayView, (UnlockListener) getActivity());

        loadAppInfo(packageName);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public static class GestureController {
        private Context context;
        private Vibrator vibrator;
        private GestureOverlayView overlay;
        private UnlockListener listener;

        private GestureLibrary library;


        public GestureController(Context context, GestureOverlayView overlay, UnlockListener listener) {
            this.context = context;

            this.overlay = overlay;
            this.listener = listener;

            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The library is read once per controller; if it holds no gesture named "unlock",
            // isUnlockGesture can never return true.
            library = GestureLibraries.fromPrivateFile(this.context, "gestureStore");
            library.load();
            setupOverlay();
        }

        private void setupOverlay() {
            boolean visible = isGestureVisible();
            // Single-stroke mode ends a gesture as soon as the finger lifts, so each stroke is one
            // attempt.
            overlay.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_SINGLE);
            // When visibility is turned off, both colours come from the none colour resource
            // instead of the theme colours, while recognition still runs.
            if (visible) {
                overlay.setGestureColor(getColor(R.color.colorPrimary));
                overlay.setUncertainGestureColor(getColor(R.color.colorAccent));
            } else {
                overlay.setGestureColor(getColor(R.color.none));
                overlay.setUncertainGestureColor(getColor(R.color.none));
            }
            overlay.setGestureStrokeWidth(context.getResources().getDimensionPixelOffset(R.dimen.stroke_width));

            // A 100 ms fade offset clears the finished stroke from the overlay shortly after it is
            // drawn.
            overlay.setFadeOffset(100);

            // Fires once per completed gesture: a match calls onUnlocked; otherwise the device
            // vibrates for 200 ms before onFailed.
            overlay.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
                @Override
                public void onGesturePerformed(GestureOverlayView gestureOverlayView, Gesture gesture) {
                    if (isUnlockGesture(gesture)) {
                        listener.onUnlocked();
                    } else {
                        vibrator.vibrate(200);
                        listener.onFailed();
                    }
                }
            });
        }

        private boolean isGestureVisible() {
            String key = "pref_key_gesture_visible";
            // Defaults to true, so strokes are shown unless the user has switched them off.
            return PrefsUtils.getBoolean(key, PrefKeys.defaultTrue, context);
        }

        /**
         * Every prediction is scanned and logged, with no early exit; any one named "unlock"
         * scoring above 3.0 is enough. For example, ("unlock", 2.5) then ("unlock", 4.1) gives
         * true, while ("other", 9.0) alone gives false.
         */
        private boolean isUnlockGesture(Gesture gesture) {
            boolean isUnlock = false;
            ArrayList<Prediction> predictions = library.recognize(gesture);
            for (Prediction prediction : predictions) {
                AppLog.logErrorWithCaller("Prediction.score=" + prediction.score);
                if (prediction.score > 3.0 && prediction.name.equals("unlock")) {
                    isUnlock = true;
                }
            }
            return isUnlock;
        }

        private int getColor(int colorResId) {
            return context.getResources().getColor(colorResId);
        }

    }

}
