/*
 * Shows a message naming a locked app and forwards single and double taps on its OK button to the
 * host activity. onCreate reads the package name from the fragment arguments. onViewCreated binds
 * the views, routes the button's touch events through a GestureDetector, and then calls
 * loadAppInfo, which looks up the app's label with PackageManager and puts it in the message. Taps
 * reach the activity only when it implements TapListener.
 */
package app.forceclose;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.lock.fragment.PackageLockFragment;

import com.lanlera.easyapplocker.R;

public class ForceCloseFragment extends PackageLockFragment {

    protected Button okButton;
    protected TextView messageView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.force_close_fragment, container, false);
    }

    /**
     * Does nothing when the fragment has no activity (a null result fails instanceof) or when the
     * activity does not implement TapListener.
     */
    private void notifySingleTap() {
        if (getActivity() instanceof TapListener) {
            ((TapListener) getActivity()).onSingleTap();
        }
    }

    private void notifyDoubleTap() {
        if (getActivity() instanceof TapListener) {
            ((TapListener) getActivity()).onDoubleTap();
        }
    }

    @Override
    protected void loadAppInfo(String packageName) {
        // A null or empty name leaves the message unchanged. Any lookup failure, such as a package
        // that is not installed, is caught and printed, and the text stays as it was. messageView
        // must already be bound, so this can run only after onViewCreated has called findViewById.
        if (!TextUtils.isEmpty(packageName)) {
            if (getActivity() != null) {
                try {
                    PackageManager pm = getActivity().getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                    CharSequence appName = packageInfo.applicationInfo.loadLabel(pm);
                    messageView.setText(getString(R.string.force_close_hint, appName));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Expects arguments that carry the "packageName" key. The value goes into the inherited
        // packageName field, which onViewCreated later passes to loadAppInfo.
        packageName = bundle.getString("packageName");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        okButton = view.findViewById(R.id.btnOk);
        messageView = view.findViewById(R.id.tvMessage);

        // The base listener ignores every gesture. Only the double-tap listener below acts.
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap timeout passes with no second tap, so a double
                // tap never also reports a single tap.
                notifySingleTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                notifyDoubleTap();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });


        // The button's raw touch events go to the detector. When onTouch returns true, the
        // button's own click handling is skipped for that event.
        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Runs after messageView is bound, because loadAppInfo writes to it.
        loadAppInfo(packageName);
    }

    /**
     * Implemented by the host activity to receive taps on the OK button.
     */
    public interface TapListener {
        void onSingleTap();

        void onDoubleTap();
    }

}
