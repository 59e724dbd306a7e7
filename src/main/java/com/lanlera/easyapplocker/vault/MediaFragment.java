package com.lanlera.easyapplocker.vault;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * A page of PlayActivity (photo viewer or video player). host is the PlayActivity it runs in; the
 * actions PlayActivity's buttons and menu call do nothing unless the page overrides them.
 */
public class MediaFragment extends Fragment {
    protected Context context;
    protected PlayActivity host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof PlayActivity) {
            host = (PlayActivity) context;
        }
    }

    public void showDetails() {
    }

    public void rotateCounterClockwise() {
    }

    public void rotateClockwise() {
    }

    public void showControls() {
    }

    public void hideControlsWhilePlaying() {
    }

    public void exportPhoto() {
    }

    public void deletePhoto() {
    }

    public void sharePhoto() {
    }

    public void onHidePhoto() {
    }

    public void onEditPhoto() {
    }
}
