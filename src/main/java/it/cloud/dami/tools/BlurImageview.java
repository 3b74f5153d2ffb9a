/*
 * Blurs a bitmap by scaling it down sixteenfold and back up with filtering, which averages away
 * its detail.
 */
package it.cloud.dami.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 头像背景模糊：缩小再放大，细节被平均掉
 */
public class BlurImageview {
    public static Drawable BlurImages(Bitmap bitmap, Context context) {
        // Math.max keeps each side at least 1: a 10-pixel width gives 10/16 = 0, which is raised
        // to 1.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 16), Math.max(1, bitmap.getHeight() / 16), true);
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true));
    }
}
