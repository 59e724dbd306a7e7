/*
 * Holds back work that needs a NOT_ROAMING network until the network state tracker reports a
 * connection that is not roaming. The tracker comes from the shared ConstraintTrackers instance.
 * isConstrained selects which WorkSpecs this controller governs, and hasConstraint returns true
 * while the requirement is unmet.
 */
package app.work.constraints;

import android.content.Context;
import android.os.Build;

import androidx.work.Logger;
import androidx.work.NetworkType;

import app.storage.dao.WorkSpec;

import app.work.state.NetworkState;

import app.work.trackers.ConstraintTrackers;

import app.work.executor.TaskExecutor;

/**
 * A {@link ConstraintController} for tracking network roaming changes.
 */
public class NotRoamingController extends ConstraintController<NetworkState> {
    private static final String TAG = Logger.tagWithPrefix("NetworkNotRoamingCtrlr");

    public NotRoamingController(Context context, TaskExecutor taskExecutor) {
        super(ConstraintTrackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean isConstrained(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    @Override
    boolean hasConstraint(NetworkState value) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Logger.get().debug(TAG, "Not-roaming network constraint is not supported before API 24, "
                    + "only checking for connected state.");
            // Before API 24 only connectivity is tested, so a connection that is roaming still
            // lets the work run.
            return !value.isConnected();
        }
        // Returns false only when the network is connected and not roaming. For example, connected
        // and roaming gives true, so the work waits.
        return !(value.isConnected() && !value.isRoaming());
    }
}
