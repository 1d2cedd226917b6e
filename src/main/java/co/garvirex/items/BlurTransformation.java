/*
 * A Picasso transformation that blurs a loaded bitmap with RenderScript's intrinsic Gaussian blur
 * and returns a new bitmap in place of the source.
 */
package co.garvirex.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: blurs the image with the given radius (above 0, up to 25).
 */
public class BlurTransformation implements Transformation {

    private final Context mContext;
    private final int radius;

    public BlurTransformation(Context context, int radius) {
        // Keeping the application context means the transformation holds no screen's context.
        mContext = context.getApplicationContext();
        this.radius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The blur writes into a mutable ARGB_8888 copy, and the source only feeds the input
        // allocation.
        Bitmap output = source.copy(Bitmap.Config.ARGB_8888, true);

        RenderScript rs = RenderScript.create(mContext);
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, source);
        Allocation tmpOut = Allocation.createFromBitmap(rs, output);
        // The blur intrinsic accepts radii above 0 and up to 25.
        blur.setRadius(radius);
        blur.setInput(tmpIn);
        blur.forEach(tmpOut);
        tmpOut.copyTo(output);

        // Picasso requires the source to be recycled when a different bitmap is returned.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // This string is part of Picasso's cache key, so each radius is cached separately.
        return "blur(" + radius + ")";
    }
}
