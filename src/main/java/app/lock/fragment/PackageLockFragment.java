/*
 * Abstract base for the lock fragments that stores the application context, the locked package
 * name and the message and icon views that subclasses bind. loadAppInfo reads the package's label
 * and icon through the PackageManager in a background task. Once the task finishes, it shows the
 * label in the message text and the icon both in the fragment and in the host LockActivity's
 * toolbar. Subclasses must assign messageText and appIcon before calling it.
 */
package app.lock.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlera.easyapplocker.LockActivity;

import app.util.SerialAsyncTask;

public abstract class PackageLockFragment extends Fragment {

    protected Context context;
    protected String packageName;

    protected TextView messageText;
    protected ImageView appIcon;


    /**
     * Nothing is loaded when the name is empty or the fragment has no activity.
     */
    protected void loadAppInfo(final String packageName) {
        if (TextUtils.isEmpty(packageName) || getActivity() == null) {
            return;
        }

        new SerialAsyncTask<Void, Void, Void>() {
            private Drawable icon;
            private String appName;
            @Override
            protected Void doInBackground(Void... nothing) {
                // Any lookup failure, such as an uninstalled package, is caught and leaves appName
                // and icon null, so the views are given null text and no drawable.
                try {
                    PackageManager pm = getActivity().getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                    appName = packageInfo.applicationInfo.loadLabel(pm).toString();
                    icon = packageInfo.applicationInfo.loadIcon(pm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                messageText.setText(appName);
                appIcon.setImageDrawable(icon);
                // The host must be a LockActivity; the null check skips the toolbar when the
                // fragment has already been detached.
                LockActivity activity = (LockActivity) PackageLockFragment.this.getActivity();

                if (activity != null) {
                    activity.toolbarImage.setImageDrawable(icon);
                }
            }
        }.executeSerially();

    }

    /**
     * Re-reads the package name from the current arguments and reloads its label and icon.
     */
    public void loadPackageFromArguments() {
        Bundle bundle = getArguments();
        packageName = bundle.getString("packageName");
        loadAppInfo(packageName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // The application context is kept rather than the activity; subclasses pass it to their
        // controllers in onCreateView, which runs after this.
        context = activity.getApplicationContext();
    }
}
