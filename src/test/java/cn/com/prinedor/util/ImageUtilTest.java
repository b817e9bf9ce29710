package cn.com.prinedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Bitmap noise(int width, int height) {
        Random random = new Random(1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        return bitmap;
    }

    private static Bitmap decode(byte[] jpeg) {
        assertTrue(jpeg[0] == (byte) 0xff && jpeg[1] == (byte) 0xd8);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void compressDownsamplesTowardTheTarget() throws Exception {
        File file = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            noise(400, 300).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Bitmap both = decode(ImageUtil.compress(file.getPath(), 200, 100, 80));
        assertEquals(200, both.getWidth());
        assertEquals(150, both.getHeight());
        Bitmap widthOnly = decode(ImageUtil.compress(file.getPath(), 100, 0, 80));
        assertEquals(100, widthOnly.getWidth());
        assertEquals(75, widthOnly.getHeight());
        Bitmap heightOnly = decode(ImageUtil.compress(file.getPath(), 0, 150, 80));
        assertEquals(200, heightOnly.getWidth());
    }

    @Test
    public void compressBySizeLowersQualityUntilTheBytesFit() {
        int full = ImageUtil.compressBySize(noise(200, 200), 0).length;
        assertEquals(full, ImageUtil.compressBySize(noise(200, 200), 3L * 1024 * 1024).length);
        byte[] fitted = ImageUtil.compressBySize(noise(200, 200), full / 2);
        assertTrue(fitted.length <= full / 2);
        assertEquals(200, decode(fitted).getWidth());
    }
}
