/*
 * The save is split over the two phases of the AsyncTask. The background phase copies the image's
 * first plane into the file and returns a success flag. The UI-thread phase turns that flag into
 * exactly one listener call. The image, file and listener are fixed at construction and read by
 * both phases.
 */
package com.ralvevex.sdk.utils;

import android.media.Image;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes a captured JPEG {@link Image} to a file in the background, closes the image and reports
 * the result on the UI thread.
 */
public class ImageSaver extends AsyncTask<Void, Void, Boolean> {

    public interface ImageSaverListener {
        void OnSuccess(File dest);

        void OnFailed();
    }

    private final Image mImage;
    private final File mFile;
    private final ImageSaverListener mListener;

    public ImageSaver(Image image, File file, ImageSaverListener listener) {
        mImage = image;
        mFile = file;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try (FileOutputStream out = new FileOutputStream(mFile)) {
            ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
            // remaining() sizes the array to the bytes between the buffer's position and its
            // limit, and get copies all of them.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            out.write(bytes);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success, on a failed open or write, and always before onPostExecute, so the
            // listener never sees an open image.
            mImage.close();
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        if (saved) {
            mListener.OnSuccess(mFile);
        } else {
            mListener.OnFailed();
        }
    }
}
