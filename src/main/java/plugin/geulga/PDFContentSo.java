/*
 * Wraps a native document-rendering library and exposes page counting and page-to-Bitmap
 * rendering. The constructor must run first to load the library. After that, init opens a file and
 * keeps the native handle in globals, and close runs the native teardown and zeroes that handle.
 * Rendering flows from get or get2 through gotoPage, which clamps the page and caches its size,
 * into _get, which sizes, reuses or allocates a bitmap and then draws into it. The page count is
 * cached in numPages, and -1 means not yet known.
 */
package plugin.geulga;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Set;

public class PDFContentSo {
    private long globals;
    private int numPages = -1;
    private float pageWidth;
    private float pageHeight;
    protected boolean isUnencryptedPDF;

    public PDFContentSo(PackageInfo info) throws Exception {
        // Looks first in the lib folder beside the installed package file, then falls back to the
        // app data directory, and throws IOException if neither has the library.
        String so = new File(info.applicationInfo.sourceDir).getParent() + "/lib/libplugingeulga.so";
        if (new File(so).exists())
            System.load(so);
        else {
            so = info.applicationInfo.dataDir + "/lib/libplugingeulga.so";
            if (!new File(so).exists())
                throw new java.io.IOException();
            System.load(so);
        }        
    }
    public void init(File path) throws IOException {
        globals = openFile(path.getAbsolutePath());
        // A zero handle from openFile signals failure.
        if (globals == 0)
            throw new java.io.IOException();
        // Clears the cached count so size() asks the newly opened file.
        numPages = -1;

        isUnencryptedPDF = isUnencryptedPDFInternal();
    }
    public void close() {
        destroying();
        globals = 0;
        numPages = -1;
    }
    public int size() {
        // The page count is queried from native code once, then reused until init or close resets
        // it to -1.
        if (numPages < 0)
            numPages = countPagesInternal();
        return numPages;
    }
    public String getVersion() {
        return "1.0.5";
    }
    public void gotoPage(int page) {
        // Clamps the requested page, so with 10 pages a request for 15 becomes 9 and -2 becomes 0.
        if (page > size() - 1)
            page = size() - 1;
        else if (page < 0)
            page = 0;

        gotoPageInternal(page);

        // _get scales by these cached dimensions, so a page must be selected before rendering.
        pageWidth = getPageWidth();
        pageHeight = getPageHeight();
    }
    private Bitmap _get(int width, int height, float ratio, int max, final Set<SoftReference<Bitmap>> reusableBitmaps) {
        // Scales so the page covers both targets. For a 600x800 page and a 300x300 target at ratio
        // 1, zoom = max(0.5, 0.375) = 0.5, giving 300x400.
        float zoom = Math.max(1f * width / pageWidth, 1f * height / pageHeight) * ratio;
        width = (int) (zoom * pageWidth);
        height = (int) (zoom * pageHeight);

        // A positive max caps the longer side and keeps the aspect ratio, so 300x400 with max 200
        // becomes 150x200.
        if (max > 0 && (width > max || height > max)) {
            if (width > height) {
                height = height * max / width;
                width = max;
            } else if (height > width) {
                width = width * max / height;
                height = max;
            } else {
                width = height = max;
            }
        }

        Bitmap bitmap = null;

        // Try and find a usable Bitmap in the set of reusable Bitmaps
        if (reusableBitmaps != null)
            bitmap = getInBitmap(width, height, reusableBitmaps);
        if (bitmap == null)
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A reused bitmap may still hold old pixels, so it is filled white before drawing.
        bitmap.eraseColor(Color.WHITE);

        long cookie = createCookie();
        // Renders the whole page as a single patch at the origin, with a cookie that lives only
        // for this call.
        drawPage(bitmap, width, height, 0, 0, width, height, cookie);
        destroyCookie(cookie);

        return bitmap;
    }
    public Bitmap get(int page, int width, int height, float ratio1, float ratio2) {
        return get2(page, width, height, ratio1, ratio2, 0, null);
    }
    public Bitmap get2(int page, int width, int height, float ratio1, float ratio2, int max, final Set<SoftReference<Bitmap>> reusableBitmaps) {
        gotoPage(page);

        Bitmap bm = null;
        // Tries ratio1 first. On a null result or OutOfMemoryError, it runs gc and retries once
        // with ratio2 if that is positive, returning null if that also fails.
        try {
            bm = _get(width, height, ratio1, max, reusableBitmaps);
            if (bm == null) {
                System.gc();
                if (ratio2 > 0)
                    bm = _get(width, height, ratio2, max, reusableBitmaps);
            }
        } catch (OutOfMemoryError e) {
            try {
                System.gc();
                if (ratio2 > 0)
                    bm = _get(width, height, ratio2, max, reusableBitmaps);
            } catch (OutOfMemoryError e2) {
                bm = null;
            }
        }

        return bm;
    }
    static Bitmap getInBitmap(int width, int height, final Set<SoftReference<Bitmap>> reusableBitmaps) {
        // Resizing with setWidth and setHeight needs KitKat, so older devices return null and the
        // caller allocates a new bitmap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return null;

        Bitmap inBitmap = null;

        // Iterate over the list of reusable bitmaps, looking for one
        // to use.
        Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
        // Four bytes per pixel matches ARGB_8888.
        int byteCount = width * height * 4;
        while (iterator.hasNext()) {
            Bitmap item = iterator.next().get();

            if (item != null) {
                // Takes the first bitmap that is large enough, not the smallest one.
                if (byteCount <= item.getAllocationByteCount()) {
                    inBitmap = item;
        
                    // Remove from reusable set so it can't be used again.
                    iterator.remove();
                    break;
                }
            } else
                // Remove from the set if the reference has been cleared.
                iterator.remove();
        }

        if (inBitmap != null)
            try {
                // The order keeps each intermediate size within the allocation. When shrinking
                // width, width is set first, and when growing it, height is set first. Any failure
                // falls back to null.
                if (width <= inBitmap.getWidth()) {
                    inBitmap.setWidth(width);
                    inBitmap.setHeight(height);
                } else {
                    inBitmap.setHeight(height);
                    inBitmap.setWidth(width);
                }
            } catch (Exception e) {
                inBitmap = null;
            }

        return inBitmap;
      }


    // native method
    private native long openFile(String filename);
    private native void drawPage(Bitmap bitmap, int page_w, int page_h, int patchX, int patchY, int patchW, int patchH, long cookie);
    private native int countPagesInternal();
    private native float getPageWidth();
    private native float getPageHeight();
    private native void gotoPageInternal(int pageNum);
    private native String fileFormatInternal();
    private native void destroying();
    private native boolean isUnencryptedPDFInternal();
    private native long createCookie();
    private native void destroyCookie(long cookie);
    private native void abortCookie(long cookie);
}
