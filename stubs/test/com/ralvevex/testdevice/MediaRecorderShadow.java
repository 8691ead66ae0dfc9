// Stand-in for the camera device (test only): when recording stops, the recorder writes what it
// recorded to its output file, an MP4 box pair whose media data grows with the recorded time.
// Robolectric's MediaRecorder shadow writes no file.
package com.ralvevex.testdevice;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class MediaRecorderShadow extends ShadowMediaRecorder {
    private long mStartedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        mStartedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        int recordedMs = (int) (SystemClock.uptimeMillis() - mStartedAt);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getOutputPath()))) {
            out.writeInt(24);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeBytes("isommp41");
            // One byte of media data per recorded millisecond.
            out.writeInt(8 + recordedMs);
            out.writeBytes("mdat");
            out.write(new byte[recordedMs]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
