package com.lanlera.easyapplocker;

import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import app.api.AppPrefs;

/**
 * Sets the unlock gesture: the drawn gesture replaces the one saved as "unlock" in the private
 * gesture store that the gesture lock reads. Started with "change_unlock_mode" it also makes
 * gesture the unlock mode.
 */
public class SetGestureActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_gesture);
        setTitle(R.string.set_gesture);
        ((TextView) findViewById(R.id.pl_message_text)).setText(R.string.draw_gesture);
        GestureOverlayView overlay = findViewById(R.id.gesture);
        overlay.setGestureColor(getResources().getColor(R.color.colorPrimary));
        overlay.setGestureStrokeWidth(getResources().getDimensionPixelOffset(R.dimen.stroke_width));
        overlay.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
            @Override
            public void onGesturePerformed(GestureOverlayView view, Gesture gesture) {
                saveGesture(gesture);
            }
        });
    }

    private void saveGesture(Gesture gesture) {
        GestureLibrary library = GestureLibraries.fromPrivateFile(appContext, "gestureStore");
        library.load();
        library.removeEntry("unlock");
        library.addGesture("unlock", gesture);
        if (!library.save()) {
            Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (getIntent().getBooleanExtra("change_unlock_mode", false)) {
            AppPrefs.getInstance(appContext).setUnlockMode("1");
        }
        Toast.makeText(this, R.string.gesture_saved, Toast.LENGTH_SHORT).show();
        finish();
    }
}
