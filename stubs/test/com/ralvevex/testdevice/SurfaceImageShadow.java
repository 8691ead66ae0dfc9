// Stand-in for the camera device (test only): an image acquired from an ImageReader holds, as its one
// plane, the newest JPEG frame the camera wrote to that reader. Robolectric's images have no planes.
package com.ralvevex.testdevice;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class SurfaceImageShadow extends ShadowImageReader.ShadowSurfaceImage {
    private static final Map<ImageReader, byte[]> sFrames = Collections.synchronizedMap(new WeakHashMap<ImageReader, byte[]>());

    @RealObject
    private Image mImage;

    static void writeFrame(ImageReader reader, byte[] jpeg) {
        sFrames.put(reader, jpeg);
    }

    /**
     * Unlike Android, which throws if the image is already closed, this stub returns planes
     * without checking.
     */
    @Implementation
    protected Image.Plane[] getPlanes() throws ClassNotFoundException {
        Object planes = ReflectionHelpers.getField(mImage, "mPlanes");
        if (planes == null) {
            ImageReader reader = ReflectionHelpers.getField(mImage, "this$0");
            byte[] jpeg = sFrames.get(reader);
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane",
                    false, mImage.getClass().getClassLoader());
            planes = Array.newInstance(planeClass, 1);
            // With no frame written to this reader, the plane holds an empty buffer, unlike
            // Android, where the plane holds the camera's data.
            Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(mImage.getClass(), mImage),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(jpeg == null ? new byte[0] : jpeg))));
            ReflectionHelpers.setField(mImage, "mPlanes", planes);
        }
        Image.Plane[] copy = new Image.Plane[Array.getLength(planes)];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = (Image.Plane) Array.get(planes, i);
        }
        return copy;
    }
}
