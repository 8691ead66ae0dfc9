// Stand-in for the camera device (test only): like Android, createCaptureSession with a null
// Handler runs the session callbacks on the calling thread's looper (Robolectric's shadow fails).
package com.ralvevex.testdevice;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class CameraDeviceShadow extends ShadowCameraDeviceImpl {

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                        Handler handler) throws CameraAccessException {
        super.createCaptureSession(outputs, callback, handlerOrCurrent(handler));
    }

    static Handler handlerOrCurrent(Handler handler) {
        if (handler != null) {
            return handler;
        }
        if (Looper.myLooper() == null) {
            throw new IllegalArgumentException("No handler given, and current thread has no looper!");
        }
        return new Handler(Looper.myLooper());
    }
}
