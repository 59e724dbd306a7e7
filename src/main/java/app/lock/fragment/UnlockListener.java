/*
 * Host callbacks through which lock controllers report each attempt's outcome.
 */
package app.lock.fragment;

public interface UnlockListener {

    void onUnlocked();

    void onFailed();
}
