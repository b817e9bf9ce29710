/*
 * Static helpers for Android code: converting between pixel units using display density, reading
 * external storage state, choosing a cache directory, computing a hex MD5 of a Java-serialized
 * object, and copying an asset into a file.
 */
package cn.com.prinedor.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Helper util class.
 */

public class DeviceUtil {

    private static float getDensity(Context ctx){
        return ctx.getResources().getDisplayMetrics().density;
    }

    public static String getRandomUUID(){
        return UUID.randomUUID().toString();
    }

    /**
     * px转dp
     */
    public static int px2dip(Context ctx, float pxValue) {
        // Adding 0.5 before the int cast rounds to nearest: 25 px at density 2.0 gives 12.5 + 0.5
        // = 13.
        return (int) (pxValue / getDensity(ctx) + 0.5f);
    }

    /**
     * dp转px
     */
    public static int dip2px(Context ctx, float dipValue) {
        // For example, 10 dp at density 1.5 gives 15 + 0.5 = 15.5, which truncates to 15.
        return (int) (dipValue * getDensity(ctx) + 0.5f);
    }

    /**
     * sp转px
     */
    public static float sp2px(Context ctx, float spValue) {
        // Not rounded, and scaledDensity includes the user's font scale, so the result can be
        // fractional.
        return spValue * ctx.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * 检测Sdcard是否存在
     */
    public static boolean checkSdCardExist() {

        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    public static String getSDCardDir() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // Returns an empty string when external storage is not mounted.
        return "";
    }

    /**
     * 获得缓存目录
     */
    public static String getDataPath(Context mContext) {
        String path;
        // Uses an "albumTemp" folder on external storage when it is mounted, and otherwise the
        // app's internal files directory.
        if (checkSdCardExist()) {

            path = Environment.getExternalStorageDirectory().getPath()
                    + "/albumTemp";

        } else {
            path = mContext.getFilesDir().getPath();
        }

        // Guarantees a trailing slash, so callers can append a file name directly.
        if (!path.endsWith("/")) {

            path = path + "/";

        }
        return path;
    }

    /**
     * MESSAGE DIGEST 5 HASHING ALGORITHM
     *
     * @param object
     * @return md5 32-digit of this object
     */
    public static String md5(Object object) {
        byte[] bytes;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashes the object's Java serialization bytes, not the raw text, so a String's result
            // differs from the plain MD5 of its characters.
            bytes = md.digest(toByteArray(object));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Pads single-digit bytes, so 0x0A becomes "0a" and 16 digest bytes always give 32 hex
            // characters.
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * To byte array.
     *
     * @param object the object
     * @return the byte[]
     */
    public static byte[] toByteArray(Object object) {
        byte[] bytes = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // The bytes include the stream header and the object's class data; a non-Serializable
            // object raises an IOException here, which is caught and leaves null.
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(object);
            oos.flush();
            bytes = bos.toByteArray();
            oos.close();
            bos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return bytes;
    }

    /**
     * extract assets file to data path
     *
     * @param fileName  the asserts resource file name
     * @param dstOutput the destination file
     * @return is success.
     */
    public static boolean extractFromAssets(Context context, String fileName, File dstOutput) {
        // Creates the destination's parent directories before opening the output stream.
        dstOutput.getParentFile().mkdirs();
        BufferedInputStream srcInput = null;
        BufferedOutputStream dstOut = null;
        boolean done = false;
        try {
            InputStream sourceStream = context.getResources().getAssets().open(fileName);
            srcInput = new BufferedInputStream(sourceStream);
            dstOut = new BufferedOutputStream(new FileOutputStream(dstOutput));

            byte[] data = new byte[8192];
            int receivedSize;

            while ((receivedSize = srcInput.read(data)) != -1) {
                dstOut.write(data, 0, receivedSize);
            }

            dstOut.flush();
            // Set only after every byte is written and flushed, so any exception during the copy
            // returns false.
            done = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dstOut != null) {
                    dstOut.close();
                }
                if (srcInput != null) {
                    srcInput.close();
                }
            } catch (IOException e) {
            }
        }
        return done;
    }
}
