/*
 * Drives the device camera for barcode scanning. openDriver opens and configures the camera on a
 * SurfaceHolder, startPreview and stopPreview run the preview and autofocus, requestPreviewFrame
 * sends one frame to a Handler, and closeDriver releases the camera. The class keeps a framing
 * rectangle in view coordinates and a scaled copy in preview-frame coordinates, which
 * buildLuminanceSource uses to crop frames for ZXing. A manual frame set before the first open is
 * stored and applied when openDriver first runs.
 */
package com.altario.scan.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.altario.scan.camera.open.OpenCameraInterface;

import java.io.IOException;

public final class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();

    private final Context context;
    private final CameraConfigurationManager configManager;
    private Camera camera;
    private AutoFocusManager autoFocusManager;
    private Rect framingRect;
    private Rect framingRectInPreview;
    /**
     * Set on the first openDriver and never cleared, so camera parameters and any pending manual
     * frame are read only on that first open.
     */
    private boolean initialized;
    /**
     * Keeps startPreview and stopPreview from acting twice, and gates requestPreviewFrame.
     */
    private boolean previewing;
    private final View view;

    private final PreviewCallback previewCallback;

    /**
     * A negative id makes openDriver open the default camera instead of a specific one.
     */
    private int cameraId = -1;

    /**
     * Pending manual frame, stored while not initialized; openDriver applies it and then zeroes
     * it.
     */
    private int manualFramingWidth;
    private int manualFramingHeight;
    private int manualFramingLeft;
    private int manualFramingTop;

    public CameraManager(Context context, View view) {
        this.context = context;
        this.view = view;
        this.configManager = new CameraConfigurationManager(context);
        this.previewCallback = new PreviewCallback(this.configManager);
    }

    /**
     * Takes 5/8 of the dimension and clamps it to [resolution, hardMax]. With limits 240 and 1200:
     * 1080 gives 675, 300 gives 187 raised to 240, and 2400 gives 1500 cut to 1200.
     */
    private static int findDesiredDimension(int dimension, int resolution, int hardMax) {
        int scaled = dimension * 5 / 8;
        if (scaled < resolution) {
            return resolution;
        }
        return scaled > hardMax ? hardMax : scaled;
    }

    /**
     * Crops the frame to the preview-space framing rect so only that area is decoded, with no
     * horizontal flip (false). Returns null while no rect can be computed.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        if (rect == null) {
            return null;
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
    }

    /**
     * Centres a frame of the given size. The value named framingRectTop is passed as left and
     * framingRectLeft as top. For a 1080x1920 screen and a 600x400 frame this gives left 240 and
     * top 760.
     */
    public synchronized void setManualFramingSize(int width, int height) {
        Point screenResolution = configManager.getScreenResolution() ;

        int framingRectTop = (screenResolution.x - width) / 2;
        int framingRectLeft = (screenResolution.y- height) / 2;

        setManualFramingRect(width, height, framingRectTop, framingRectLeft);
    }

    /**
     * Once initialized, the size is clamped to the screen resolution, the rect is set directly,
     * and the preview-space copy is cleared so it is recomputed. Before that the values are only
     * stored for openDriver.
     */
    public synchronized void setManualFramingRect(int width, int height,int left,int top) {
        if (initialized) {
            Point cameraResolution = configManager.getScreenResolution();
            if (width > cameraResolution.x) {
                width = cameraResolution.x;
            }
            if (height > cameraResolution.y) {
                height = cameraResolution.y;
            }

            framingRect = new Rect(left, top, left + width, top + height);
            Log.d(TAG, "Calculated manual framing rect: " + framingRect);
            framingRectInPreview = null;
        } else {
            manualFramingWidth = width;
            manualFramingHeight = height;
             manualFramingLeft = left;
             manualFramingTop = top;
        }
    }


    public synchronized void applyFramingRect(Rect rect) {
        setManualFramingRect(rect.width(), rect.height(),rect.left,rect.top);

    }


    /**
     * The callback is one-shot, so each call delivers at most one frame and the caller must ask
     * again for the next. Nothing happens while the camera is closed or not previewing.
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        Camera theCamera = camera;
        if (theCamera != null && previewing) {
            previewCallback.setHandler(handler, message);
            theCamera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Reuses an already open camera; a null result from opening becomes an IOException.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        if (theCamera == null) {
            if (cameraId >= 0) {
                theCamera = OpenCameraInterface.open(cameraId);
            } else {
                theCamera = OpenCameraInterface.open();
            }
            if (theCamera == null) {
                throw new IOException();
            }
            camera = theCamera;
        }
        theCamera.setPreviewDisplay(holder);

        // On the first open only, camera parameters are read, then the pending frame is applied:
        // at its corner when left and top are both above zero, otherwise centred by size.
        if (!initialized) {
            initialized = true;
            configManager.initFromCameraParameters(theCamera);
            if (manualFramingWidth > 0 && manualFramingHeight > 0) {

                if(manualFramingLeft > 0 && manualFramingTop > 0){

                    setManualFramingRect(manualFramingWidth, manualFramingHeight,manualFramingLeft,manualFramingTop);

                }else {

                    setManualFramingSize(manualFramingWidth,manualFramingHeight);

                }
                // Cleared so a later initialization cannot apply the stale frame again.
                manualFramingWidth = 0;
                manualFramingHeight = 0;
                manualFramingLeft = 0;
                manualFramingTop = 0;
            }
        }

        // The flattened snapshot allows a rejected configuration to be rolled back and retried in
        // safe mode (second argument true). Failures are only logged, and openDriver still returns
        // normally.
        Camera.Parameters parameters = theCamera.getParameters();
        String parametersFlattened = parameters == null ? null : parameters.flatten(); // Save these, temporarily
        try {
            configManager.setDesiredCameraParameters(theCamera, false);
        } catch (RuntimeException re) {
            // Reset:

            Log.w(TAG, "Camera rejected parameters. Setting only minimal safe-mode parameters");
            Log.i(TAG, "Resetting to saved camera params: " + parametersFlattened);
            if (parametersFlattened != null) {
                parameters = theCamera.getParameters();
                parameters.unflatten(parametersFlattened);
                try {
                    theCamera.setParameters(parameters);
                    configManager.setDesiredCameraParameters(theCamera, true);
                } catch (RuntimeException re2) {
                    // Well, darn. Give up
                    Log.w(TAG, "Camera rejected even safe-mode parameters! No configuration");
                }
            }
        }
    }

    /**
     * Skips the change when the torch already has the requested state; autofocus is stopped during
     * the switch and restarted after it.
     */
    public synchronized void setTorch(boolean newSetting) {
        boolean currentSetting = configManager.getTorchState(camera);
        if (newSetting != currentSetting) {
            Camera theCamera = camera;
            if (theCamera != null) {
                if (autoFocusManager != null) {
                    autoFocusManager.stop();
                }
                configManager.setTorch(theCamera, newSetting);
                if (autoFocusManager != null) {
                    autoFocusManager.start();
                }
            }
        }
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Only the camera and cached rects are reset; initialized stays true, so the next openDriver
     * skips configuration and pending-frame handling.
     */
    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            // Clear these each time the camera is closed, so that any previously
            // calculated framing rect is forgotten.
            framingRect = null;
            framingRectInPreview = null;
        }
    }

    public synchronized void startPreview() {
        Camera theCamera = camera;
        if (theCamera != null && !previewing) {
            theCamera.startPreview();
            previewing = true;
            // A new AutoFocusManager is made on each preview start; stopPreview stops it and drops
            // it.
            autoFocusManager = new AutoFocusManager(context, camera);
        }
    }

    public synchronized void stopPreview() {
        if (autoFocusManager != null) {
            autoFocusManager.stop();
            autoFocusManager = null;
        }
        if (camera != null && previewing) {
            camera.stopPreview();
            previewCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * Returns the cached rect, otherwise centres a new one on the view's current size. A 1080x1920
     * view gives width 675 and height 1200 cut to 675, offsets 202 and 622, and a rect of (202,
     * 622, 877, 1297). Returns null while the camera is closed and nothing is cached.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect != null){
            return framingRect;
        }
        if (camera == null) {
            return null;
        }
        Point screenResolution = new Point(view.getWidth(),view.getHeight());

        if (screenResolution == null) {
            return null;
        }
        int width = findDesiredDimension(screenResolution.x, 240, 1200);
        int height = findDesiredDimension(screenResolution.y, 240, 675);

        int leftOffset = (screenResolution.x - width) / 2;
        int topOffset = (screenResolution.y - height) / 2;
        framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
        Log.d(TAG, "Calculated framing rect: " + framingRect);
        return framingRect;
    }

    /**
     * Maps the view-space rect into preview-frame space with crossed axes. x is scaled by
     * getCameraResolution().y / getScreenResolution().x, and y by getCameraResolution().x /
     * getScreenResolution().y. With camera 1280x720 and screen 1080x1920, left 202 becomes 134 and
     * top 622 becomes 414. The result is cached until setManualFramingRect or closeDriver clears
     * it.
     */
    public synchronized Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            Rect rect = getFramingRect();
            if (rect == null) {
                return null;
            }
            Rect displayRect = new Rect(rect);
            Point viewResolution = configManager.getCameraResolution();
            Point cameraResolution = configManager.getScreenResolution();
            if (viewResolution == null || cameraResolution == null) {
                return null;
            }
            displayRect.left = displayRect.left * viewResolution.y / cameraResolution.x;
            displayRect.right = displayRect.right * viewResolution.y / cameraResolution.x;
            displayRect.top = displayRect.top * viewResolution.x / cameraResolution.y;
            displayRect.bottom = displayRect.bottom * viewResolution.x / cameraResolution.y;
            framingRectInPreview = displayRect;
        }
        return framingRectInPreview;
    }
}
