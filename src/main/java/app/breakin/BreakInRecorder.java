package app.breakin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanlera.easyapplocker.MainService;
import com.lanlera.easyapplocker.MyJobService;
import com.lanlera.easyapplocker.db.BreakInItem;
import com.lanlera.easyapplocker.db.DBAdapter;

import app.api.AppPrefs;
import app.api.NamedTimestamp;

/**
 * The break-in record of one lock screen: with alerts on, the front camera opens when the lock
 * shows and takes a photo on every failed unlock from the count the settings ask for. The first
 * photo writes the record and starts the e-mail report; later photos and the close update it.
 */
public class BreakInRecorder implements FrontCameraCapturer.CaptureListener {
    private final Context context;
    private final String packageName;
    private final BreakInItem item = new BreakInItem();
    private FrontCameraCapturer capturer;

    public BreakInRecorder(Context context, String packageName) {
        this.context = context.getApplicationContext();
        this.packageName = packageName;
        item.appName = packageName;
        try {
            PackageManager pm = this.context.getPackageManager();
            item.appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        item.startTime = item.endTime = System.currentTimeMillis();
        if (AppPrefs.getInstance(this.context).isBreakInAlerts()) {
            capturer = new FrontCameraCapturer(this.context, this);
            capturer.openCameraAsync();
        }
    }

    public void onFailed() {
        item.failedCount++;
        item.endTime = System.currentTimeMillis();
        if (capturer != null && item.failedCount >= AppPrefs.getInstance(context).getBreakInTime()) {
            capturer.takePicture();
        }
    }

    /** The lock screen closes: the result is whether the app was unlocked while it showed. */
    public void release() {
        if (capturer == null) {
            return;
        }
        capturer.releaseAsync();
        capturer = null;
        NamedTimestamp unlocked = MainService.unlockedApps.get(packageName);
        item.unlock = unlocked != null && unlocked.updatedAt >= item.startTime ? 1 : 0;
        if (item.id != 0) {
            DBAdapter.instance(context).insertBreakInItem(item);
        }
    }

    @Override
    public void onPictureSaved(String photoPath) {
        if (photoPath == null) {
            return;
        }
        boolean first = item.id == 0;
        item.picFile = TextUtils.isEmpty(item.picFile) ? photoPath : item.picFile + ";" + photoPath;
        DBAdapter.instance(context).insertBreakInItem(item);
        if (first) {
            context.startService(MainService.commandIntent(context, 9));
            new MyJobService.UploadJobScheduler(context).schedule();
        }
    }
}
