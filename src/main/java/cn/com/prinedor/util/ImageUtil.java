/*
 * Produces JPEG byte arrays in two ways. One re-encodes a Bitmap at lower and lower quality until
 * it fits a size cap. The other decodes a file at a reduced sample size and encodes it once at the
 * given quality. Both recycle the bitmap they encode.
 */
package cn.com.prinedor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageUtil {

    /**
     * Size cap in bytes for compressBySize: 2 MiB.
     */
    private static final long IMAGE_SIZE = 2 * 1024 * 1024;// 字节
    private static int DEFAULT_WIDTH = 480;
    private static int DEFAULT_HEIGHT = 800;
    private static int DEFAULT_QUALITY = 80;

    /**
     * @param bitmap
     *            Bitmap对象
     * @param size
     *            图片大小,单位为字节值为 size < IMAGE_SIZE ? size : IMAGE_SIZE
     * @return 字节数组
     */
    public static byte[] compressBySize(Bitmap bitmap, long size) {
        // A size of zero or less, or one above IMAGE_SIZE, falls back to IMAGE_SIZE.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        long maxSize = size <= 0 || size > IMAGE_SIZE ? IMAGE_SIZE : size;
        // Qualities tried are 100, 90 and so on down to 20; once options reaches 10 the loop
        // stops, even if the result is still too big.
        while (baos.toByteArray().length > maxSize && options != 10) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        Log.d("ImageHelper", "getCompressBitmap: " + baos.toByteArray().length);
        byte[] content = baos.toByteArray();
        // Recycles the caller's bitmap, so it cannot be drawn after this call.
        bitmap.recycle();
        try {
            baos.close();
        } catch (IOException e) {
        }
        return content;
    }

    /**
     * @param target_width
     *            0：表示等比例缩放
     * @param target_height
     *            0：表示等比例缩放
     */
    public static byte[] compress(String filePath, int target_width, int target_height, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int height = options.outHeight;
        int width = options.outWidth;

        int inSampleSize = 1;
        // A zero target side keeps the source's proportions, so only the other side limits the scale.
        if (target_width > 0 && target_height == 0) {
            target_height = height * target_width / width;
        } else if (target_height > 0 && target_width == 0) {
            target_width = width * target_height / height;
        }
        // Example: a 3000x2000 image with target 480x800 gives height ratio round(2.5)=3 and width
        // ratio round(6.25)=6, so inSampleSize is 3, the smaller ratio.
        if (height > target_height || width > target_width) {
            int heightRatio = Math.round((float) height / target_height);
            int widthRatio = Math.round((float) width / target_width);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // Null when the file cannot be decoded.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        byte[] content = baos.toByteArray();
        bitmap.recycle();
        try {
            baos.close();
        } catch (IOException e) {
        }
        return content;
    }
}
