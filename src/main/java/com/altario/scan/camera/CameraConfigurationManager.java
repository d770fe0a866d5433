/*
 * Sizes the camera preview and sets flash and focus. initFromCameraParameters must run first: it
 * stores the screen size and the chosen preview size, and setDesiredCameraParameters only sets a
 * preview size when one was stored. Flash and focus changes apply only to modes the camera lists
 * as supported. All changes are written back with one setParameters call.
 */
package com.altario.scan.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

/**
 * Reads the screen size, picks the preview size closest to it and sets focus and torch.
 */
final class CameraConfigurationManager {

    private final Context context;
    private Point screenResolution;
    private Point cameraResolution;

    CameraConfigurationManager(Context context) {
        this.context = context;
    }

    void initFromCameraParameters(Camera camera) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenResolution = new Point();
        display.getSize(screenResolution);
        // The choice compares areas only, so a portrait screen can still match a landscape preview
        // size.
        cameraResolution = findBestPreviewSize(camera.getParameters(), screenResolution);
    }

    void setDesiredCameraParameters(Camera camera, boolean safeMode) {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            return;
        }
        // Safe mode skips torch and focus and only sets the preview size.
        if (!safeMode) {
            // The torch is lit only when the saved front-light preference is ON; any other value
            // turns it off.
            boolean torch = FrontLightMode.fromPreferences(PreferenceManager.getDefaultSharedPreferences(context)) == FrontLightMode.ON;
            setTorchMode(parameters, torch);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        if (cameraResolution != null) {
            parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        }
        camera.setParameters(parameters);
    }

    Point getCameraResolution() {
        return cameraResolution;
    }

    Point getScreenResolution() {
        return screenResolution;
    }

    boolean getTorchState(Camera camera) {
        if (camera != null && camera.getParameters() != null) {
            String flashMode = camera.getParameters().getFlashMode();
            // Both on and torch count as lit; auto or off give false.
            return Camera.Parameters.FLASH_MODE_ON.equals(flashMode) || Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode);
        }
        return false;
    }

    void setTorch(Camera camera, boolean newSetting) {
        Camera.Parameters parameters = camera.getParameters();
        setTorchMode(parameters, newSetting);
        camera.setParameters(parameters);
    }

    private static void setTorchMode(Camera.Parameters parameters, boolean on) {
        List<String> flashModes = parameters.getSupportedFlashModes();
        // A camera that lists neither requested mode keeps its current flash mode.
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (flashModes != null && flashModes.contains(mode)) {
            parameters.setFlashMode(mode);
        }
    }

    /** The supported preview size whose area is closest to the screen's; the current size if none is listed. */
    private static Point findBestPreviewSize(Camera.Parameters parameters, Point screen) {
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            // Longs keep the products from overflowing. Example: a 1080x1920 screen targets
            // 2,073,600; 1920x1080 gives diff 0 and beats 1280x720 with diff 1,152,000.
            long target = (long) screen.x * screen.y;
            long bestDiff = Long.MAX_VALUE;
            for (Camera.Size size : sizes) {
                long diff = Math.abs((long) size.width * size.height - target);
                // The strict comparison keeps the first size listed when two are equally close.
                if (diff < bestDiff) {
                    bestDiff = diff;
                    best = size;
                }
            }
        }
        return best == null ? null : new Point(best.width, best.height);
    }
}
