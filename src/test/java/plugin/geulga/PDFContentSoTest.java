/*
 * Robolectric tests of PDFContentSo, each building it from a hand-made PackageInfo whose sourceDir
 * and dataDir say where the plug-in lives. The load helper only constructs the object, while open
 * also calls init on a file, which every page query here needs first. The tests check library
 * lookup, page count, the encryption flag, rendered bitmap sizes and pixels, reuse of a pooled
 * bitmap, and reopening after close.
 */
package plugin.geulga;

import static org.junit.Assert.*;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PDFContentSoTest {
    /**
     * Build output directory; the plug-in APK and its library are expected under TARGET/plugin.
     */
    static final String TARGET = new File("target").getAbsolutePath();
    static final File PDF = new File("src/test/resources/two.pdf");
    static final File ENCRYPTED = new File("src/test/resources/encrypted.pdf");

    /**
     * Only sourceDir and dataDir are filled in, and a library that cannot be found surfaces as an
     * exception from the constructor.
     */
    static PDFContentSo load(String sourceDir, String dataDir) throws Exception {
        PackageInfo info = new PackageInfo();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.sourceDir = sourceDir;
        info.applicationInfo.dataDir = dataDir;
        return new PDFContentSo(info);
    }

    static PDFContentSo open(File file) throws Exception {
        PDFContentSo so = load(TARGET + "/plugin/plugin.apk", null);
        so.init(file);
        return so;
    }

    static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void loadsTheLibraryBesideTheApkElseUnderDataDir() throws Exception {
        load(TARGET + "/plugin/plugin.apk", null);
        // No APK exists at this sourceDir, so the library must be found through dataDir; the next
        // call has neither and must fail with IOException.
        load(TARGET + "/none/plugin.apk", TARGET + "/plugin");
        assertThrows(IOException.class, () -> load(TARGET + "/none/plugin.apk", TARGET + "/none"));
    }

    @Test
    public void opensDocuments() throws Exception {
        PDFContentSo so = open(PDF);
        assertEquals(2, so.size());
        assertTrue(so.isUnencryptedPDF);
        assertFalse(open(ENCRYPTED).isUnencryptedPDF);
        // A properties file is not a PDF, so init must reject it with IOException.
        assertThrows(IOException.class, () -> open(new File("src/test/resources/robolectric.properties")));
    }

    @Test
    public void rendersPages() throws Exception {
        PDFContentSo so = open(PDF);
        // Page 0 asked for at 100x100 comes back 200x100; the pixel checks pin black at the centre
        // and white to its left.
        Bitmap bitmap = so.get(0, 100, 100, 1f, 0f);
        assertEquals("200x100", size(bitmap));
        assertEquals(Color.BLACK, bitmap.getPixel(100, 50));
        assertEquals(Color.WHITE, bitmap.getPixel(40, 50));
        // With a limit of 50 the same render shrinks to 50x25, keeping the 2:1 ratio of 200x100.
        assertEquals("50x25", size(so.get2(0, 100, 100, 1f, 0f, 50, null)));

        Bitmap pooled = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Set<SoftReference<Bitmap>> pool = new HashSet<>();
        pool.add(new SoftReference<>(pooled));
        // With limit 0 the 300x300 pooled bitmap is handed back as the same object, taken out of
        // the pool, resized to 200x100 and drawn into.
        assertSame(pooled, so.get2(0, 100, 100, 1f, 0f, 0, pool));
        assertTrue(pool.isEmpty());
        assertEquals("200x100", size(pooled));
        assertEquals(Color.BLACK, pooled.getPixel(100, 50));
    }

    @Test
    public void reopensAfterClose() throws Exception {
        PDFContentSo so = open(ENCRYPTED);
        assertEquals(1, so.size());
        // The same object must accept init on another file after close, and size must follow the
        // new document.
        so.close();
        so.init(PDF);
        assertEquals(2, so.size());
    }

    @Test
    public void getClampsToThePagesRightAfterInit() throws Exception {
        // Page 1 is 100x300, and index 5 of a two-page document gives the same size, so an index
        // past the end falls back to the last page.
        assertEquals("100x300", size(open(PDF).get(1, 100, 100, 1f, 0f)));
        assertEquals("100x300", size(open(PDF).get(5, 100, 100, 1f, 0f)));
    }
}
