// Stand-in for the camera device (test only): a camera's characteristics list the keys it holds.
// Robolectric's own getKeys() fails with a ClassCastException, so this shadow answers it.
package com.ralvevex.testdevice;

import android.hardware.camera2.CameraCharacteristics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(CameraCharacteristics.class)
public class CameraCharacteristicsShadow extends ShadowCameraCharacteristics {
    @RealObject
    private CameraCharacteristics mReal;

    @Implementation
    protected List<CameraCharacteristics.Key<?>> getKeys() throws IllegalAccessException {
        List<CameraCharacteristics.Key<?>> keys = new ArrayList<>();
        for (Field field : CameraCharacteristics.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == CameraCharacteristics.Key.class) {
                CameraCharacteristics.Key<?> key = (CameraCharacteristics.Key<?>) field.get(null);
                if (mReal.get(key) != null) {
                    keys.add(key);
                }
            }
        }
        return Collections.unmodifiableList(keys);
    }
}
