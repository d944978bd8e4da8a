/*
 * Plays the host by installing the plug-in APK in Robolectric's package manager, then plays the
 * reader app by building PDFContentSo from the looked-up PackageInfo. It opens the PDF named by
 * the pdf system property and writes each page as PNG files into the out directory. Each page is
 * rendered twice, once full and once limited to 300, and each small bitmap is pooled after it is
 * written so a later get2 call may reuse it.
 */
package plugin.geulga;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the reader app; the README tells how to run it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    @Test
    public void run() throws Exception {
        // The host's part: the plug-in package as installed.
        PackageInfo installed = new PackageInfo();
        // The reader part looks up this exact name below, so the two must match.
        installed.packageName = "plugin.geulga.armeabi_v7";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.sourceDir = new File("target/plugin/plugin.apk").getAbsolutePath();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Without this registration getPackageInfo throws NameNotFoundException.
        shadowOf(pm).installPackage(installed);

        // The reader app's part.
        PDFContentSo so = new PDFContentSo(pm.getPackageInfo("plugin.geulga.armeabi_v7", 0));
        // A missing pdf or out property passes null to File, which throws NullPointerException.
        so.init(new File(System.getProperty("pdf")));
        System.out.println("version " + so.getVersion() + ", " + so.size() + " pages, unencrypted PDF: " + so.isUnencryptedPDF);
        File out = new File(System.getProperty("out"));
        out.mkdirs();
        Set<SoftReference<Bitmap>> pool = new HashSet<>();
        for (int page = 0; page < so.size(); page++) {
            write(so.get(page, 600, 800, 1f, 0.5f), new File(out, "page" + page + ".png"));
            Bitmap small = so.get2(page, 600, 800, 1f, 0.5f, 300, pool);
            write(small, new File(out, "page" + page + "-max300.png"));
            // Pooled only after it has been written, since get2 may take a pooled bitmap and draw
            // over it.
            pool.add(new SoftReference<>(small));
        }
        so.close();
    }

    static void write(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println(file + ": " + file.length() + " bytes");
    }
}
