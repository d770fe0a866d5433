package com.altario.scan.camera.open;

import android.hardware.Camera;

/**
 * Opens a camera: the one asked for, else the first back-facing one, else camera 0. Null when the
 * device has none.
 */
public final class OpenCameraInterface {

    private OpenCameraInterface() {
    }

    public static Camera open(int cameraId) {
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            return null;
        }
        if (cameraId < 0 || cameraId >= numCameras) {
            cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
        }
        return Camera.open(cameraId);
    }

    public static Camera open() {
        return open(-1);
    }
}
