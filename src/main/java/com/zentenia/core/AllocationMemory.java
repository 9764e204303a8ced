package com.zentenia.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * Pixel work on saved files that the eraser screens and the backgrounds need.
 */
public class AllocationMemory {

    /**
     * Rewrites newPath with its own alpha and the colours of oldPath at the same places, oldPath
     * being stretched to newPath's size: erased pixels stay erased, kept ones get the original's
     * colour back.
     */
    public static void restoreColor(String oldPath, String newPath) {
        try {
            Bitmap kept = BitmapFactory.decodeFile(newPath);
            int w = kept.getWidth();
            int h = kept.getHeight();
            int[] pixels = ImageProcessing.getPixels(kept);
            int[] colours = ImageProcessing.getPixels(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(oldPath), w, h, true));
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] >>> 24) != 0) {
                    pixels[i] = (pixels[i] & 0xFF000000) | (colours[i] & 0x00FFFFFF);
                }
            }
            ImageProcessing.saveBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), newPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes outPath as one PNG: the colours of jpgPath with the transparency of alphaPath, and of
     * maskPath too when that file exists (a pixel transparent in either is transparent). The
     * companions are stretched to the picture's size.
     */
    public static void addAlphaChannel(String jpgPath, String alphaPath, String maskPath, String outPath) {
        try {
            Bitmap picture = BitmapFactory.decodeFile(jpgPath);
            int w = picture.getWidth();
            int h = picture.getHeight();
            int[] pixels = ImageProcessing.getPixels(picture);
            int[] alpha = ImageProcessing.getPixels(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(alphaPath), w, h, true));
            int[] mask = null;
            if (new File(maskPath).exists()) {
                mask = ImageProcessing.getPixels(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(maskPath), w, h, true));
            }
            for (int i = 0; i < pixels.length; i++) {
                int a = alpha[i] >>> 24;
                if (mask != null) {
                    a = a * (mask[i] >>> 24) / 255;
                }
                pixels[i] = (a << 24) | (pixels[i] & 0x00FFFFFF);
            }
            ImageProcessing.saveBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), outPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
