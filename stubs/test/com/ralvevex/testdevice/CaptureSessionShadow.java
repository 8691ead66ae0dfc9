// Stand-in for the camera device (test only): a capture request completes with a result worked out
// from the request (autofocus locks on a trigger, exposure has converged), and every ImageReader
// among its targets receives a JPEG frame of the reader's size. Robolectric's shadow drops requests.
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
        final TotalCaptureResult result = result(request);
        if (callback != null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureCompleted(mSession, request, result);
                }
            });
        }
        return sSequence.incrementAndGet();
    }

    private static TotalCaptureResult result(CaptureRequest request) {
        Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        int afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
        if (afMode != null && afMode == CaptureRequest.CONTROL_AF_MODE_OFF) {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        } else if (afTrigger != null && afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        }
        TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, afState)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED);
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
