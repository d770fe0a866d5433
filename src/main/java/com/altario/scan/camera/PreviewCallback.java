/*
 * Passes preview frames to whoever last called setHandler, one frame per call. After sending, the
 * handler is cleared, so each further frame needs a new setHandler call.
 */
package com.altario.scan.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands one preview frame to the handler set last, as message (what, width, height, data).
 */
final class PreviewCallback implements Camera.PreviewCallback {

    private final CameraConfigurationManager configManager;
    private Handler previewHandler;
    private int previewMessage;

    PreviewCallback(CameraConfigurationManager configManager) {
        this.configManager = configManager;
    }

    void setHandler(Handler previewHandler, int previewMessage) {
        this.previewHandler = previewHandler;
        this.previewMessage = previewMessage;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = configManager.getCameraResolution();
        // Read once into a local so the check and the send use the same handler.
        Handler thePreviewHandler = previewHandler;
        // Without a stored resolution the frame is dropped and the handler is kept for a later
        // frame.
        if (cameraResolution != null && thePreviewHandler != null) {
            thePreviewHandler.obtainMessage(previewMessage, cameraResolution.x, cameraResolution.y, data).sendToTarget();
            previewHandler = null;
        }
    }
}
