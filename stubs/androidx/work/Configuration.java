package androidx.work;

/**
 * Stand-in for WorkManager's Configuration (WorkManager is not served here): only the builder's
 * job-id range, which keeps WorkManager's JobScheduler ids apart from the app's own job ids.
 */
public final class Configuration {

    public static final class Builder {
        int minJobSchedulerId = 0;
        int maxJobSchedulerId = Integer.MAX_VALUE;

        public Builder setJobSchedulerJobIdRange(int minJobSchedulerId, int maxJobSchedulerId) {
            this.minJobSchedulerId = minJobSchedulerId;
            this.maxJobSchedulerId = maxJobSchedulerId;
            return this;
        }
    }
}
