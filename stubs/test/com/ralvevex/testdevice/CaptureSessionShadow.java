// Stand-in for the camera device (test only): a capture request completes with a result worked out
// from the request (autofocus locks on a trigger, exposure has converged unless a test says it
// needs a precapture metering run first), and every ImageReader among its targets receives a JPEG
// frame of the reader's size. Robolectric's shadow drops requests; here a test sends the repeating
// request's next frame with nextFrame().
package com.ralvevex.testdevice;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CaptureSessionShadow extends ShadowCameraCaptureSessionImpl {
    private static final AtomicInteger sSequence = new AtomicInteger();
    /** False: exposure searches until a precapture trigger, whose result reports PRECAPTURE. */
    public boolean exposureConverged = true;
    private Runnable mNextFrame;

    @RealObject
    private CameraCaptureSessionImpl mSession;

    @Implementation
    @Override
    protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
                          Handler handler) throws CameraAccessException {
        Handler callbackHandler = CameraDeviceShadow.handlerOrCurrent(handler);
        for (Surface target : request.getTargets()) {
            ImageReader reader = readerOf(target);
            if (reader != null) {
                SurfaceImageShadow.writeFrame(reader, jpeg(reader.getWidth(), reader.getHeight()));
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
        }
        deliver(request, callback, callbackHandler);
        return sSequence.incrementAndGet();
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
                                      final Handler handler) throws CameraAccessException {
        mNextFrame = () -> deliver(request, callback, CameraDeviceShadow.handlerOrCurrent(handler));
        return super.setRepeatingRequest(request, callback, handler);
    }

    /** Sends one frame of the last repeating request, as the sensor would at its next exposure. */
    public void nextFrame() {
        mNextFrame.run();
    }

    private void deliver(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
                         Handler callbackHandler) {
        final TotalCaptureResult result = result(request);
        if (callback != null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureCompleted(mSession, request, result);
                }
            });
        }
    }

    private TotalCaptureResult result(CaptureRequest request) {
        Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        int afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        if (afMode != null && afMode == CaptureRequest.CONTROL_AF_MODE_OFF) {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        } else if (afTrigger != null && afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        }
        Integer aeTrigger = request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER);
        int aeState = exposureConverged ? CaptureResult.CONTROL_AE_STATE_CONVERGED : CaptureResult.CONTROL_AE_STATE_SEARCHING;
        if (aeTrigger != null && aeTrigger == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START) {
            aeState = CaptureResult.CONTROL_AE_STATE_PRECAPTURE;
            exposureConverged = true;
        }
        TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, afState)
                .set(CaptureResult.CONTROL_AE_STATE, aeState);
        if (request.get(CaptureRequest.SCALER_CROP_REGION) != null) {
            result.set(CaptureResult.SCALER_CROP_REGION, request.get(CaptureRequest.SCALER_CROP_REGION));
        }
        return result.build();
    }

    /** The ImageReader whose surface this is (Robolectric gives each reader its own surface class). */
    private static ImageReader readerOf(Surface surface) {
        if (!surface.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) {
            return null;
        }
        Object readerShadow = ReflectionHelpers.getField(surface, "this$0");
        return ReflectionHelpers.getField(readerShadow, "imageReader");
    }

    /** A frame of the sensor's view: a plain grey picture, JPEG-encoded. */
    private static byte[] jpeg(int width, int height) {
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = frame.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(frame, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
