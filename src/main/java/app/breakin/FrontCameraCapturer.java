package app.breakin;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util.SerialAsyncTask;

public class FrontCameraCapturer {
    private volatile Camera camera;
    private CaptureListener listener;
    private Context context;
    private volatile boolean releaseRequested = false;
    private boolean capturing = false;
    private SurfaceTexture dummyTexture = new SurfaceTexture(0);

    /**
     * Front camera hidden preview and capture
     */
    public FrontCameraCapturer(Context context, CaptureListener listener) {
        this.listener = listener;
        this.context = context;
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    private Camera.Size chooseBestSize(List<Camera.Size> list) {
        Collections.sort(list, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                if (lhs.width < rhs.width) {
                    return 1;
                } else if (lhs.width > rhs.width) {
                    return -1;
                } else {
                    if (lhs.height < rhs.height) {
                        return 1;
                    } else if (lhs.height > rhs.height) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
        });

        Camera.Size size = null;
        for (Camera.Size candidate : list) {
            if (candidate.width < 1024 & candidate.height < 1024) {
                size = candidate;
                break;
            }
        }
        if (size == null) {
            size = list.get(0);
        }
        return size;
    }

    private Camera openFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        Camera camera = null;
        for (int i = 0; i < count; i++) {
            try {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(i);
                    Camera.Parameters params = camera.getParameters();
                    params.setRotation(info.orientation);
                    if (params.getSupportedPreviewSizes() != null) {
                        Camera.Size size = chooseBestSize(params.getSupportedPreviewSizes());
                        params.setPreviewSize(size.width, size.height);
                        params.setPictureSize(size.width, size.height);
                    }
                    camera.setParameters(params);
                    return camera;
                }
            } catch (RuntimeException e) {
                Log.e("FrontCamera", "Camera failed to open: " + e.getLocalizedMessage());
            }
        }
        return camera;
    }

    private boolean saveToFile(byte[] data, String filename) {
        OutputStream stream = null;
        boolean success = false;
        try {
            stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            stream.write(data, 0, data.length);
            stream.flush();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != stream) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    public void releaseAsync() {
        // Set before camera is read: an open still running sees it once it has set camera.
        releaseRequested = true;
        if (camera != null) {
            new ReleaseCameraTask().executeSerially();
        }
    }

    public void takePicture() {
        try {
            if (camera != null && !capturing) {
                camera.setPreviewTexture(dummyTexture);
                camera.startPreview();
                capturing = true;

                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        SavePictureTask savePictureTask = new SavePictureTask(data);
                        savePictureTask.executeSerially();
                        capturing = false;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            capturing = false;
        }
    }

    public void openCameraAsync() {
        OpenCameraTask task = new OpenCameraTask();
        task.executeSerially();
    }

    public interface CaptureListener {
        void onPictureSaved(String photoPath);
    }

    private class OpenCameraTask extends SerialAsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            FrontCameraCapturer.this.camera = openFrontCamera();
            if (releaseRequested) {
                // release was requested while opening: close the camera just opened
                releaseCamera();
            }
            return null;
        }
    }

    private class ReleaseCameraTask extends SerialAsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            releaseCamera();
            return null;
        }
    }

    private class SavePictureTask extends SerialAsyncTask<Void, Void, Boolean> {
        private byte[] data;
        private String savedFileName;

        public SavePictureTask(byte[] data) {
            this.data = data;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String filename = "breakin" + System.currentTimeMillis() + ".jpg";
            savedFileName = filename;
            return saveToFile(data, filename);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (listener != null) {
                if (result)
                    listener.onPictureSaved(savedFileName);
                else
                    listener.onPictureSaved(null);
            }
        }
    }

}
