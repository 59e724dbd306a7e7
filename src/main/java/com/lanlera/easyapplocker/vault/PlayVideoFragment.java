/*
 * Plays one vault video on a TextureView inside a host that supplies the seek bar, time labels and
 * control toggling. When the texture's surface appears, a new MediaPlayer is built and a
 * PlaybackThread attaches the surface, opens the item and prepares it off the main thread. The
 * prepared callback then either starts playback or holds it at the saved position, and a
 * main-thread Handler polls the position every 50 ms to move the seek bar and elapsed text. When
 * the surface is destroyed, the position is recorded, playback is marked paused and the player is
 * released; the paused flag and position also survive recreation through the saved instance
 * bundle. Delete, share and export each wait for a confirmation dialog.
 */
package com.lanlera.easyapplocker.vault;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.api.AnalyticsTracker;
import app.task.ExportVaultItemTask;
import app.util.AppLog;
import app.util.SerialAsyncTask;
import app.util.StorageUtils;
import app.util.ToastUtils;

import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.db.VaultItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import androidx.documentfile.provider.DocumentFile;

/**
 * The mediaPlayer field is replaced with a new player every time a surface becomes available, so a
 * callback or thread that keeps an older reference holds a released player.
 */
public class PlayVideoFragment extends MediaFragment implements TextureView.SurfaceTextureListener {
    private VaultItem item;
    private PlaybackListener listener;
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    private Button controlButton;
    private TextView elapsedText;
    private TextView durationText;
    private AppCompatSeekBar seekBar;
    /**
     * The loop runs only while mediaPlayer is non-null. Each message reads the position if the
     * player is playing, updates the text and seek bar, and reschedules itself 50 ms later. The
     * loop therefore keeps ticking while paused until message 0 is removed by a pause click,
     * onDestroyView or surface destruction.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        currentPosition = mediaPlayer.getCurrentPosition();
                        elapsedText.setText(StorageUtils.formatDuration(currentPosition));
                        seekBar.setProgress(currentPosition);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendEmptyMessageDelayed(0, 50);
            }
        }
    };

    /**
     * Tapping anywhere on the fragment's root view asks the host to show or hide its controls.
     */
    View.OnClickListener rootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.toggleControls();
        }
    };
    /**
     * This wraps the TextureView's SurfaceTexture; it is created when the texture becomes
     * available and released and nulled when the texture is destroyed.
     */
    private Surface surface;
    /**
     * Only the prepared callback sets this to true, and onViewCreated clears it; the play/pause
     * button ignores clicks until it is true.
     */
    private boolean prepared = false;
    /**
     * Both dimensions stay -1 until resizeVideoView reads them from the player, so showDetails
     * shows "-1 x -1" before that.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    /**
     * This is the last known position in milliseconds. The polling handler and surface destruction
     * update it, it is saved in the instance bundle, and it is the seek target once the player is
     * prepared.
     */
    private int currentPosition = 0;
    /**
     * When true, the prepared callback seeks but does not start playback; a pause click and
     * surface destruction both set it.
     */
    private boolean paused = false;

    /**
     * The item is stored as a Serializable under the key "path", and onCreate reads it back from
     * that key.
     */
    public static PlayVideoFragment newInstance(VaultItem item) {
        PlayVideoFragment fragment = new PlayVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("path", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The result is the display's full pixel size, which resizeVideoView uses as the box the video
     * must fit inside.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new Point(width, height);
    }

    /**
     * After the user confirms, this deletes the file, then the item's database row by id, and then
     * finishes the activity because the shown item no longer exists.
     */
    @Override
    public void deletePhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_pic_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                new File(item.path).delete();
                DBAdapter.instance(context).deleteVaultItem(item.id);
                getActivity().finish();
            }
        });
        builder.create().show();
    }

    /**
     * This reuses the picture info layout: the resolution field shows the player's dimensions, and
     * the date field is made visible to show the item's duration.
     */
    @Override
    public void showDetails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.details);
        View view = getActivity().getLayoutInflater().inflate(R.layout.pic_info, null);
        TextView tvName = view.findViewById(R.id.tvName);
        TextView tvSolution = view.findViewById(R.id.tvSolution);
        TextView tvSize = view.findViewById(R.id.tvSize);
        TextView tvDate = view.findViewById(R.id.tvDate);
        File f = new File(item.path);

        tvName.setText(f.getName());
        tvSize.setText(StorageUtils.formatFileSize(f.length()));
        tvSolution.setText(videoWidth + " x " + videoHeight);

        tvDate.setText(StorageUtils.formatDuration(item.duration));
        tvDate.setVisibility(View.VISIBLE);

        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * Only after the user confirms does ShareVideoTask build a shareable copy, on a background
     * thread.
     */
    @Override
    public void sharePhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.share);
        builder.setMessage(R.string.share_pic_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                new ShareVideoTask().executeSerially(item);
            }
        });
        builder.create().show();
    }

    /**
     * Export runs through ExportVideoTask, which finishes the activity once the export is done.
     */
    @Override
    public void exportPhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.export);
        builder.setMessage(R.string.export_pic_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                new ExportVideoTask(PlayVideoFragment.this, item).executeSerially();
            }
        });
        builder.create().show();
    }

    /**
     * The host calls this to hide the play/pause button; while the video is paused the button
     * stays visible so the user can resume.
     */
    @Override
    public void hideControlsWhilePlaying() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    controlButton.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // This is the item that newInstance stored; the later view setup reads its path and
            // duration.
            item = (VaultItem) getArguments().getSerializable("path");
        }
        AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.EVENT_PLAY_VIDEOS);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_play_video, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing message 0 stops the position polling so the handler no longer writes to views
        // that belong to the destroyed view.
        handler.removeMessages(0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * onViewCreated restores these two values, and the next prepared callback then resumes or
     * holds playback at the saved point.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPaused", paused);
        outState.putInt("currentPosition", currentPosition);
    }

    /**
     * This only creates the player and installs its callbacks; PlaybackThread sets the data source
     * and prepares it later.
     */
    private void setupMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
        // This runs after prepare() returns on PlaybackThread, and playback is set to loop. If not
        // paused, the player starts, seeks to the saved position and begins polling. If paused, it
        // only shows the saved position and seeks there, so the displayed frame matches the seek
        // bar.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.setLooping(true);

                if (!paused) {
                    mp.start();
                    controlButton.setText(R.string.vault_pause);
                    onPlaybackStarted();

                    mp.seekTo(currentPosition);
                    handler.sendEmptyMessageDelayed(0, 50);
                } else {
                    elapsedText.setText(StorageUtils.formatDuration(currentPosition));
                    seekBar.setProgress(currentPosition);
                    mp.seekTo(currentPosition);
                }
            }
        });
        // On any error the player is reset. Returning false makes MediaPlayer also call the
        // completion listener, which does nothing here.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                return false;
            }
        });
    }

    /**
     * The view is scaled to fit the screen while keeping the video's aspect ratio. For example, a
     * 1080x1920 screen and a 1920x1080 video give a scale of min(0.5625, 1.78) = 0.5625, so the
     * view becomes 1080x607. If either dimension is not positive, the layout is left unchanged.
     */
    private void resizeVideoView() {
        try {
            this.videoWidth = mediaPlayer.getVideoWidth();
            this.videoHeight = mediaPlayer.getVideoHeight();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (videoWidth > 0 && videoHeight > 0) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) textureView.getLayoutParams();

            Point screenSize = getScreenSize(getActivity());
            float scale = Math.min((float) screenSize.x / videoWidth, (float) screenSize.y / videoHeight);

            lp.width = (int) (videoWidth * scale);
            lp.height = (int) (videoHeight * scale);

            textureView.setLayoutParams(lp);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // setupMediaPlayer must run before the thread is constructed, because PlaybackThread
        // captures the current player when it is created.
        this.surface = new Surface(surface);
        AppLog.logDebug("PlayVideo", "onSurfaceTextureAvailable");
        setupMediaPlayer();
        new PlaybackThread().start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * This saves the position and marks playback paused, so the next surface's prepared callback
     * holds instead of starting. It then releases the player and stops the polling. Returning true
     * lets the TextureView release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        AppLog.logDebug("PlayVideo", "onSurfaceTextureDestroyed");
        this.surface.release();
        this.surface = null;
        try {
            currentPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        controlButton.setText(R.string.vault_play);
        paused = true;
        // PlaybackThread holds the player while it prepares it: release waits for that.
        synchronized (mediaPlayer) {
            mediaPlayer.release();
        }
        onPlaybackStopped();

        handler.removeMessages(0);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * This connects the fragment to the host's shared seek bar and time labels. The seek bar's
     * maximum is the item's duration in milliseconds cast to int, the same unit as
     * getCurrentPosition.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textureView = view.findViewById(R.id.videoview);
        controlButton = view.findViewById(R.id.control);
        textureView.setSurfaceTextureListener(this);
        view.setOnClickListener(rootClickListener);
        seekBar = host.getSeekBar();
        seekBar.setMax((int) item.duration);
        elapsedText = host.getCurrentDurationView();
        durationText = host.getDurationView();
        durationText.setText(StorageUtils.formatDuration(item.duration));
        // A restored state replaces the defaults of playing from position 0.
        if (savedInstanceState != null) {
            paused = savedInstanceState.getBoolean("isPaused");
            currentPosition = savedInstanceState.getInt("currentPosition");
            elapsedText.setText(StorageUtils.formatDuration(currentPosition));
        }
        // Clearing the flag makes the play button wait until a player for the current surface is
        // prepared.
        prepared = false;

        // Only user drags seek the player. The polling handler's setProgress calls arrive with
        // fromUser false, so they do not cause a seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mediaPlayer != null) {
                    try {
                        mediaPlayer.seekTo(progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Clicks are ignored until the player is prepared. Pausing stops the polling, and resuming
        // restarts it immediately rather than after 50 ms.
        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null && prepared) {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            paused = true;

                            controlButton.setText(R.string.vault_play);
                            handler.removeMessages(0);
                        } else {
                            mediaPlayer.start();
                            paused = false;
                            controlButton.setText(R.string.vault_pause);
                            onPlaybackStarted();

                            handler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void showControls() {
        controlButton.setVisibility(View.VISIBLE);
    }

    /**
     * This is an empty hook, called when the prepared callback starts playback and when the play
     * button resumes it.
     */
    public void onPlaybackStarted() {

    }

    /**
     * This is an empty hook, called after the player is released in onSurfaceTextureDestroyed.
     */
    public void onPlaybackStopped() {

    }

    /**
     * This interface declares no methods; the listener field of this type is only ever cleared, in
     * onDetach.
     */
    public interface PlaybackListener {

    }

    /**
     * The task copies the vault file through StorageUtils.copyXorContent into the cache's videos
     * folder, using the file name after stripAppSuffix, and then offers the copy in a share
     * chooser through a FileProvider URI. A null result means the copy returned false or threw an
     * IOException.
     */
    private class ShareVideoTask extends SerialAsyncTask<VaultItem, Void, File> {
        private ProgressDialog progressDialog;

        @Override
        protected File doInBackground(VaultItem... params) {
            VaultItem item = params[0];
            try {
                File f = new File(item.path);
                File destFile;

                DocumentFile inFile = StorageUtils.resolveDocumentFile(context, item.path, false);

                destFile = new File(context.getCacheDir().getPath() + "/videos/" + StorageUtils.stripAppSuffix(f.getName()));
                // The videos folder in the cache is created the first time something is shared.
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();
                }

                if (StorageUtils.copyXorContent(context, inFile.getUri(), Uri.fromFile(destFile))) {
                    return destFile;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            if (isAdded()) {
                progressDialog.dismiss();
                if (file == null) {
                    ToastUtils.showToastResource(R.string.failure, context);
                } else {
                    try {
                        // FileProvider throws IllegalArgumentException for a file outside its
                        // configured paths; that case is only logged and no chooser appears.
                        Uri uri = FileProvider.getUriForFile(getActivity(), context.getPackageName() + ".fileprovider", file);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType(context.getContentResolver().getType(uri));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        // The read grant lets the receiving app open the content URI.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();

                    }
                }
            }
        }

        /**
         * The non-cancelable dialog is built once per task and shown before the background copy
         * starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(context.getString(R.string.loading));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }
    }

    private class PlaybackThread extends Thread {
        // The player this thread was started for: a new surface gets a new player.
        private final MediaPlayer mediaPlayer = PlayVideoFragment.this.mediaPlayer;

        @Override
        public void run() {
            synchronized (mediaPlayer) {
                try {
                    mediaPlayer.setSurface(surface);
                    // From API 23 the document is read through InputStreamDataSource over its file
                    // descriptor. Older versions load it by URL from a local HTTP endpoint named
                    // after the file, asking for video/mp4.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        DocumentFile inFile = StorageUtils.resolveDocumentFile(context, item.path, false);
                        ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(inFile.getUri(), "r");
                        FileInputStream is = new FileInputStream(fileDescriptor.getFileDescriptor());
                        VaultThumbnailFragment.InputStreamDataSource dataSource = new VaultThumbnailFragment.InputStreamDataSource(is);
                        mediaPlayer.setDataSource(dataSource);
                    } else {
                        Map<String, String> headerMap = new HashMap<String, String>();
                        headerMap.put("Accept", "video/mp4");
                        mediaPlayer.setDataSource(context, Uri.parse("http://localhost:61451/" + new File(item.path).getName()), headerMap);
                    }
                    // These dimensions are read before prepare(). If they differ from the stored
                    // values, resizeVideoView is scheduled on the UI thread, where it reads the
                    // dimensions again.
                    int w = mediaPlayer.getVideoWidth();
                    int h = mediaPlayer.getVideoHeight();
                    mediaPlayer.prepare();

                    if (w != videoWidth || h != videoHeight) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resizeVideoView();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The task exports this fragment's single item on a background thread and finishes the
     * activity afterwards.
     */
    private class ExportVideoTask extends ExportVaultItemTask {

        private VaultItem item;

        public ExportVideoTask(Fragment fragment, VaultItem item) {
            super(fragment, 1);
            this.item = item;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // When the fragment has lost its activity, both the base completion handling and
            // finishing the activity are skipped.
            if (getActivity() != null) {
                super.onPostExecute(aVoid);
                getActivity().finish();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            exportItem(item);
            return null;
        }
    }
}
