/*
 * Decodes image files at reduced memory cost, corrects them for EXIF orientation, scales and
 * center-crops them, writes JPEGs, and offers small Bitmap helpers. The decode paths share one
 * sequence: a bounds-only decode reads the real size, and readExifOrientation gets the tag. The
 * requested box is swapped for 90-degree tags, fitSize computes a size covering the box, and
 * calculateInSampleSize picks a power-of-two subsample. The decoded bitmap is then scaled,
 * optionally cropped and passed to applyExifOrientation, whose input is recycled on success, so
 * callers keep only its return value.
 */
package com.mitenix.asking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Mutable width and height pair, both 0 until set; fitSize always returns a fresh instance, so
     * callers may change its fields freely.
     */
    public static class ImageSize {
        public int width = 0;
        public int height = 0;
        public ImageSize() {
        }
        public ImageSize(int w, int h) {
            width = w;
            height = h;
        }
        public void copyFrom(ImageSize size) {
            width = size.width;
            height = size.height;
        }
    }

    /**
     * Returns the largest power of two that still leaves both halved sides at least the request.
     * Example: bounds 4000x3000 and request 500x375 give halves 2000x1500, and the loop doubles 1
     * to 2, 4 and 8. It stops because 1500/8 is below 375, so 8 is returned. The options must come
     * from a bounds-only decode so that outWidth and outHeight are filled.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns a bitmap of exactly width by height after orientation. The image is scaled to cover
     * the box and the overflow is cropped equally from both sides; the result is null when the
     * file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String srcPath, int width, int height) {

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels, so the real
        // size is known before a sample size is chosen.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);

        int realWidth = options.outWidth;
        int realHeight = options.outHeight;

        int or = readExifOrientation(srcPath);
        if(0 < or) {
            // Tags 6 and 8 rotate by 90 degrees in applyExifOrientation, so the box is swapped
            // here; a 300x200 request is cropped to 200x300 and becomes 300x200 once rotated.
            if(6 == or || 8 == or) {
                int w = width;
                width = height;
                height = w;
            }
        }

        ImageUtils.ImageSize realImgSz = new ImageUtils.ImageSize(realWidth, realHeight);
        ImageUtils.ImageSize expectedSz = new ImageUtils.ImageSize(width, height);
        ImageUtils.ImageSize targetSz = fitSize(expectedSz, realImgSz);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, targetSz.width, targetSz.height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if(null == bitmap) {
            return null;
        }

        int bitmap_width = bitmap.getWidth();
        int bitmap_height = bitmap.getHeight();

        bitmap = Bitmap.createScaledBitmap(bitmap, targetSz.width, targetSz.height, true);

        // The output canvas is the box itself, and RGB_565 stores no alpha, so the result is
        // opaque.
        Bitmap circleBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(circleBmp);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(true);

        // Negative offsets center the oversized image: a 100x200 cover drawn into a 100x100 box
        // gets left 0 and top -50, dropping 50 rows at the top and 50 at the bottom.
        int left = -((targetSz.width - width) / 2);
        int top = -((targetSz.height - height) / 2);
        c.drawBitmap(bitmap, left, top, p);

        // For rotating tags this recycles circleBmp on success; null comes only from an
        // out-of-memory failure, which leaves circleBmp intact for the fallback.
        Bitmap circleBmpEx = ImageUtils.applyExifOrientation(circleBmp, or);

        return (null != circleBmpEx) ? circleBmpEx : circleBmp;
    }

    /**
     * Works like decodeSampledBitmap but without cropping: the image is scaled to the cover size
     * of the box and saved as quality-50 JPEG at savePath. Returns false when decoding fails.
     */
    public static boolean scaleAndSaveJpeg(String srcPath, int width, int height, String savePath) {

        boolean ret = false;

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);

        int realWidth = options.outWidth;
        int realHeight = options.outHeight;

        int or = readExifOrientation(srcPath);
        if(0 < or) {
            if(6 == or || 8 == or) {
                int w = width;
                width = height;
                height = w;
            }
        }

        ImageUtils.ImageSize realImgSz = new ImageUtils.ImageSize(realWidth, realHeight);
        ImageUtils.ImageSize expectedSz = new ImageUtils.ImageSize(width, height);
        ImageUtils.ImageSize targetSz = fitSize(expectedSz, realImgSz);

        // Example: a 200x100 original with an 800x600 request gives a cover size of 1200x600; both
        // sides exceed the original, so 200x100 is kept instead of upscaling.
        if(realImgSz.width < targetSz.width) {
            if(realImgSz.height < targetSz.height) {
                targetSz.width = realImgSz.width;
                targetSz.height = realImgSz.height;
            }
        }

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, targetSz.width, targetSz.height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if(null == bitmap) {
            return false;
        }

        int bitmap_width = bitmap.getWidth();
        int bitmap_height = bitmap.getHeight();

        bitmap = Bitmap.createScaledBitmap(bitmap, targetSz.width, targetSz.height, true);

        // A null result means rotation ran out of memory; the unrotated bitmap, not recycled in
        // that case, is saved instead.
        Bitmap scaledBmp = ImageUtils.applyExifOrientation(bitmap, or);

        if(null == scaledBmp) {
            scaledBmp = bitmap;
        }

        File saveFile = new File(savePath);

        if(saveFile.exists()) {
            try {
                saveFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(saveFile);
            scaledBmp.compress(Bitmap.CompressFormat.JPEG, 50, out);
        }
        catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        finally {
            // The result becomes true whenever the stream was opened, closed without an
            // IOException and the file exists afterwards.
            try{
                if(null != out) {
                    out.close();
                    if(saveFile.exists()) {
                        ret = true;
                    }
                }
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Decodes, orients and crops to exactly width by height through decodeSampledBitmap, then
     * writes a quality-50 JPEG. Returns false when decoding fails, the stream cannot be opened or
     * closing throws.
     */
    public static boolean decodeAndSaveJpeg(String srcPath, int width, int height, String savePath) {
        Bitmap dstBmp = decodeSampledBitmap(srcPath, width, height);
        if(null == dstBmp) {
            return false;
        }
        File saveFile = new File(savePath);
        boolean ret = false;
        if(saveFile.exists()) {
            try {
                saveFile.delete();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        FileOutputStream out = null;

        try {
            out = new FileOutputStream(saveFile);
            dstBmp.compress(Bitmap.CompressFormat.JPEG, 50, out);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try{
                if(null == out) {
                    ret = false;
                }
                else {
                    out.close();
                    if(saveFile.exists()) {
                        ret = true;
                    }
                }
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Applies the same scale-to-cover and center crop as decodeSampledBitmap to an in-memory
     * bitmap, without EXIF handling; the RGB_565 result drops any transparency.
     */
    public static Bitmap centerCropBitmap(Bitmap srcBmp, int width, int height) {
        int bitmap_height = srcBmp.getHeight();
        int bitmap_width = srcBmp.getWidth();
        ImageUtils.ImageSize realImgSz = new ImageUtils.ImageSize(bitmap_width, bitmap_height);
        ImageUtils.ImageSize expectedSz = new ImageUtils.ImageSize(width, height);
        ImageUtils.ImageSize targetSz = fitSize(expectedSz, realImgSz);

        srcBmp = Bitmap.createScaledBitmap(srcBmp, targetSz.width, targetSz.height, true);

        Bitmap circleBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(circleBmp);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(true);

        int left = -((targetSz.width - width) / 2);
        int top = -((targetSz.height - height) / 2);
        c.drawBitmap(srcBmp, left, top, p);

        return circleBmp;
    }

    /**
     * PNG is lossless, so the quality argument of 0 does not reduce fidelity.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    public static Bitmap bytesToBitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Returns the EXIF orientation tag, 1 when the tag is absent and 0 when the file cannot be
     * read; decode callers treat 0 as no rotation.
     */
    public static int readExifOrientation(String path) {
        int rc = 0;
        try {
            ExifInterface ei = new ExifInterface(path);
            rc = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
        }
        return rc;
    }

    /**
     * Returns an ARGB_8888 copy whose corners are transparent to the given radius, leaving the
     * input untouched.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(),
                bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = (float) radius;
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps source pixels only where the rounded rectangle was drawn, so the grey fill
        // acts purely as an alpha mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Scales orgSz, keeping its aspect ratio, so that it just covers sz: one side equals the
     * requested side and the other is not smaller, apart from integer truncation.
     */
    public static ImageUtils.ImageSize fitSize(ImageUtils.ImageSize sz, ImageUtils.ImageSize orgSz) {
        ImageUtils.ImageSize retSz = new ImageUtils.ImageSize();
        retSz.copyFrom(orgSz);
        double sw = sz.width;
        double sh = sz.height;
        double ow = orgSz.width;
        double oh = orgSz.height;
        // An original that is taller in proportion than the request fixes the width. Example: sz
        // 100x100 with orgSz 400x800 gives 2 > 1, so 100x200; orgSz 800x400 takes the else branch
        // and gives 200x100.
        if((oh / ow) > (sh / sw)) {
            retSz.width = sz.width;
            retSz.height = (int)((double)orgSz.height * sz.width / orgSz.width);
        }
        else {
            retSz.height = sz.height;
            retSz.width = (int)((double)orgSz.width * sz.height / orgSz.height);
        }

        return retSz;
    }

    /**
     * Maps an EXIF orientation value to a rotation and/or mirror matrix and returns a transformed
     * copy; value 1 or any unlisted value returns the same bitmap untouched.
     */
    public static Bitmap applyExifOrientation(Bitmap bitmap, int o) {
        Matrix matrix = new Matrix();
        switch(o) {
            case 1:
            default:
            {
                return bitmap;
            }
            case 3:
            {
                matrix.setRotate(180);
                break;
            }
            case 8:
            {
                matrix.setRotate(-90);
                break;
            }
            case 6:
            {
                matrix.setRotate(90);
                break;
            }
            case 2:
            {
                matrix.setScale(-1, 1);
                break;
            }
            case 4:
            {
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            }
            case 5:
            {
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            }
            case 7:
            {
                matrix.setRotate(-90);
                matrix.postScale(-1,1);
                break;
            }
        }

        try {
            // Filtering applies the matrix, so the 90-degree cases swap width and height; the
            // source is recycled only after the copy succeeds.
            Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            return b;
        }
        catch(OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }
}
