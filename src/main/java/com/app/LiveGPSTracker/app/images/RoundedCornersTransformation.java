/*
 * Draws the source bitmap as a rounded rectangle over a filled rounded frame of the border colour,
 * in a same-sized bitmap taken from Glide's pool, and leaves the margin and the cut corners
 * transparent. equals, hashCode and updateDiskCacheKey are all built from the same four settings.
 * So Glide treats two instances with equal settings as one transformation in its memory and disk
 * caches.
 */
package com.app.LiveGPSTracker.app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation for the photo markers of the map: the picture with rounded corners
 * (radius in px), inset by margin px and framed by a border of the given colour and width.
 */
public class RoundedCornersTransformation extends BitmapTransformation {

    /**
     * Prefix of the cache key, which keeps these keys apart from those of other transformations
     * that use similar numbers.
     */
    private static final String ID = "com.app.LiveGPSTracker.app.images.RoundedCornersTransformation";

    private final int radius;
    private final int margin;
    private final String borderColor;
    private final int borderWidth;

    public RoundedCornersTransformation(Context context, int radius, int margin, String borderColor, int borderWidth) {
        this.radius = radius;
        this.margin = margin;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // The result has the source's size, in ARGB_8888 so that the corners and the margin can be
        // transparent.
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);
        // A pooled bitmap may still hold old pixels, so it is cleared before anything is drawn.
        bitmap.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(bitmap);
        // Example: a 100×80 source with margin 4 gives the rect from (4,4) to (96,76).
        RectF rect = new RectF(margin, margin, width - margin, height - margin);

        // The frame is a filled rounded rectangle; the picture is drawn over it, inset by the
        // border width, so the frame shows around it.
        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // borderColor must be a string that Color.parseColor accepts, such as "#FF0000"; any other
        // string makes it throw IllegalArgumentException.
        borderPaint.setColor(Color.parseColor(borderColor));
        canvas.drawRoundRect(rect, radius, radius, borderPaint);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader is not scaled, so the picture keeps its own pixel positions and the rounded
        // rect only crops it.
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Continuing the example with borderWidth 3, the picture fills (7,7) to (93,73) and a 3 px
        // frame shows around it.
        rect.inset(borderWidth, borderWidth);
        // The inner corners shrink by the border width so the frame keeps an even thickness round
        // the curve: radius 10 with border 3 gives 7, and a border wider than the radius gives
        // square corners.
        float inner = Math.max(0, radius - borderWidth);
        canvas.drawRoundRect(rect, inner, inner, paint);
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoundedCornersTransformation))
            return false;
        RoundedCornersTransformation other = (RoundedCornersTransformation) o;
        // borderColor is compared as a string, so "#fff" and "#FFFFFF" count as different
        // transformations and are cached apart.
        return other.radius == radius && other.margin == margin && other.borderWidth == borderWidth
                && other.borderColor.equals(borderColor);
    }

    @Override
    public int hashCode() {
        // Built from the same fields that equals compares, so instances that are equal always have
        // the same hash.
        return (ID + radius + "_" + margin + "_" + borderColor + "_" + borderWidth).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update((ID + radius + "_" + margin + "_" + borderColor + "_" + borderWidth).getBytes(Charset.forName("UTF-8")));
    }
}
