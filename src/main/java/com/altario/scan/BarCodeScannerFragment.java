/*
 * Runs a camera preview and a decode loop that reads one preview frame at a time on a background
 * thread, then hands the result back to the main thread. A new frame is requested only while the
 * scanner is not paused, scanning is enabled and no lookup is running. So each failed decode or
 * finished lookup starts the next frame. A decoded code goes straight to the scan delegate or
 * starts a product lookup. That lookup waits for a token when none is set.
 */
package com.altario.scan;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.altario.scan.access.WebServiceCompletionHandler;
import com.altario.scan.access.WebServiceError;
import com.altario.scan.access.managers.WebServiceManagerProductApi;
import com.altario.scan.callback.AuthorizationSessionTokenDelegate;
import com.altario.scan.callback.ScanDelegate;
import com.altario.scan.camera.CameraManager;
import com.altario.scan.model.Product;
import com.altario.scan.util.ScanTypeEnum;

import java.io.IOException;

/**
 * Camera preview that decodes barcodes. RAW_SCAN and QR codes go to onBarcodeScanned; with
 * PRODUCT_SCAN any other code is looked up as a product of the store, with the session token set
 * through setAuthorization, and the result goes to onProductResult. Without a token, or on a 401,
 * the code is kept and the token delegate is told the token expired.
 */
public class BarCodeScannerFragment extends Fragment implements SurfaceHolder.Callback {

    private static final String TAG = BarCodeScannerFragment.class.getSimpleName();
    /**
     * The message code for frame requests, which the decode thread's handler treats as a preview
     * frame.
     */
    private static final int DECODE = 1;

    private String storeId;
    private ScanTypeEnum scanType;
    private ScanDelegate scanDelegate;
    private AuthorizationSessionTokenDelegate tokenDelegate;
    private String authorization;
    /**
     * The code waiting for a token; it is cleared when the lookup answers, or on unpause when no
     * token is set.
     */
    private String pendingCode;
    private boolean paused;
    private boolean scanningEnabled = true;
    /**
     * True from the start of a lookup until its answer; it blocks both frame requests and new
     * codes, so only one lookup runs at a time.
     */
    private boolean lookingUp;
    private boolean flashlightEnabled;
    /**
     * Kept so that a rect set before the camera exists is applied when onResume creates the
     * manager.
     */
    private Rect scanRect;

    private SurfaceView surfaceView;
    /**
     * The surface can be created after onResume; this flag decides whether the camera opens at
     * once or from surfaceCreated.
     */
    private boolean hasSurface;
    private CameraManager cameraManager;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();

    public static BarCodeScannerFragment newInstance(String storeId, ScanTypeEnum scanType) {
        BarCodeScannerFragment fragment = new BarCodeScannerFragment();
        Bundle args = new Bundle();
        args.putString("storeId", storeId);
        args.putSerializable("scanType", scanType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storeId = getArguments().getString("storeId");
        scanType = (ScanTypeEnum) getArguments().getSerializable("scanType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surfaceView = new SurfaceView(getActivity());
        return surfaceView;
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraManager = new CameraManager(getActivity(), surfaceView);
        if (scanRect != null) {
            cameraManager.applyFramingRect(scanRect);
        }
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                // The handler reads the frame bytes from obj and the width and height from arg1
                // and arg2.
                decode((byte[]) message.obj, message.arg1, message.arg2);
            }
        };
        SurfaceHolder holder = surfaceView.getHolder();
        if (hasSurface) {
            initCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    public void onPause() {
        decodeThread.quit();
        // With no handler, requestFrame does nothing, so a decode result posted after the pause
        // starts no new frame.
        decodeHandler = null;
        cameraManager.stopPreview();
        cameraManager.closeDriver();
        // The callback was added only when no surface existed at resume, so it is removed only in
        // that case.
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard stops a second camera open for the same surface.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    private void initCamera(SurfaceHolder holder) {
        try {
            cameraManager.openDriver(holder);
            // The stored torch state is applied once the driver is open, since
            // setFlashlightEnabled can run before the camera exists.
            cameraManager.setTorch(flashlightEnabled);
            cameraManager.startPreview();
            requestFrame();
        } catch (IOException | RuntimeException e) {
            // If the camera fails, the error is logged and no frame is requested, so the scanner
            // stays idle.
            Log.w(TAG, "Camera unavailable: " + e);
        }
    }

    private void requestFrame() {
        if (cameraManager != null && decodeHandler != null && !paused && scanningEnabled && !lookingUp) {
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    // Runs on the decode thread.
    private void decode(byte[] data, int width, int height) {
        Result result = null;
        PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
        if (source != null) {
            try {
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException re) {
                // no code in this frame
            } finally {
                // The reader is reset after every attempt, found or not, so the next frame starts
                // fresh.
                reader.reset();
            }
        }
        final Result found = result;
        // State flags are read and changed only on the main thread, so the result is posted there.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (found != null) {
                    onCodeDecoded(found.getText(), found.getBarcodeFormat());
                } else {
                    requestFrame();
                }
            }
        });
    }

    void onCodeDecoded(String code, BarcodeFormat format) {
        // A result that arrives while paused, disabled, during a lookup or with no delegate is
        // dropped and no frame is requested. Scanning restarts only through setPaused(false) or
        // setScanningEnabled.
        if (paused || !scanningEnabled || lookingUp || scanDelegate == null) {
            return;
        }
        // In raw mode, or for any QR code, the text is passed on as it is and the next frame is
        // requested at once.
        if (scanType == ScanTypeEnum.RAW_SCAN || format == BarcodeFormat.QR_CODE) {
            scanDelegate.onBarcodeScanned(code);
            requestFrame();
            return;
        }
        scanDelegate.onSuccess();
        pendingCode = code;
        lookUp();
    }

    private void lookUp() {
        // Without a token, lookingUp stays true to hold back new codes, and the code waits until
        // setAuthorization calls lookUp again.
        if (authorization == null) {
            lookingUp = true;
            if (tokenDelegate != null) {
                tokenDelegate.onTokenExpired();
            }
            return;
        }
        lookingUp = true;
        WebServiceManagerProductApi.INSTANCE.getProduct(storeId, pendingCode, authorization, new WebServiceCompletionHandler() {
            @Override
            public void onComplete(Object result, WebServiceError error) {
                // On a 401 the token is dropped, so the recursive call takes the no-token path,
                // asks for a new token and keeps the pending code.
                if (error != null && error.getCode() == 401) {
                    authorization = null;
                    lookUp();
                    return;
                }
                lookingUp = false;
                pendingCode = null;
                // On error the result is null and the error is passed along with it.
                scanDelegate.onProductResult((Product) result, error);
                requestFrame();
            }
        });
    }

    public void setAuthorization(String token, String secret) {
        this.authorization = token;
        // A token that arrives while a code is waiting restarts that code's lookup.
        if (pendingCode != null) {
            lookUp();
        }
    }

    public void setSessionCredentials(String token, String secret) {
        setAuthorization(token, secret);
    }

    public void setAuthorizationSessionTokenDelegate(AuthorizationSessionTokenDelegate delegate) {
        this.tokenDelegate = delegate;
    }

    public void setScanDelegate(ScanDelegate delegate) {
        this.scanDelegate = delegate;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            // Unpausing with no token set discards the code waiting for one, so scanning can start
            // again.
            if (authorization == null) {
                // the token request failed: drop the code waiting for it
                lookingUp = false;
                pendingCode = null;
            }
            requestFrame();
        }
    }

    public void setScanningEnabled(boolean enabled) {
        this.scanningEnabled = enabled;
        requestFrame();
    }

    public void setFlashlightEnabled(boolean enabled) {
        this.flashlightEnabled = enabled;
        // Applied now if the camera exists; otherwise initCamera applies the stored value later.
        if (cameraManager != null) {
            cameraManager.setTorch(enabled);
        }
    }

    public void setScanRect(Rect rect) {
        this.scanRect = rect;
        if (cameraManager != null) {
            cameraManager.applyFramingRect(rect);
        }
    }

    public void setScanArea(Rect rect) {
        setScanRect(rect);
    }
}
