/*
 * The bitmap is painted through a clamped BitmapShader on an anti-aliased paint, and draw fills a
 * rounded rectangle with that paint. A matrix recomputed on every bounds change maps the whole
 * bitmap onto the bounds. mRect starts empty, so nothing is painted until bounds are set.
 */
package com.ralvevex.sdk.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled to its bounds with rounded corners. size is the drawable's intrinsic width
 * and height in px, cornerRadius the radius of its corners in px.
 */
public class RoundedDrawable extends Drawable {

    private final Bitmap mBitmap;
    /**
     * Used only for the intrinsic width and height, truncated to int; the drawn size follows the
     * bounds.
     */
    private final float mSize;
    private final float mCornerRadius;
    private final Paint mPaint;
    private final RectF mRect = new RectF();

    public RoundedDrawable(Bitmap bitmap, float size, int cornerRadius) {
        mBitmap = bitmap;
        mSize = size;
        mCornerRadius = cornerRadius;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRect.set(bounds);
        Matrix matrix = new Matrix();
        // FILL scales each axis on its own, so a bitmap of another shape is stretched rather than
        // cropped. Example: 200 x 100 into 50 x 50 bounds scales x by 0.25 and y by 0.5.
        matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mRect,
                Matrix.ScaleToFit.FILL);
        mPaint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        // The same radius on both axes gives circular rather than elliptical corners.
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the pixels outside the rounded corners stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
