#include <jni.h>
#include <mupdf/fitz.h>
#include <mupdf/pdf.h>

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_plugin_geulga_PDFContentSo_##name

/* What openFile makes; PDFContentSo keeps its address in the field globals. */
typedef struct {
    fz_context *ctx;
    fz_document *doc;
    fz_page *page;
} globals;

static globals *get(JNIEnv *env, jobject self) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "globals", "J");
    return (globals *) (intptr_t) (*env)->GetLongField(env, self, id);
}

NATIVE(jlong, openFile)(JNIEnv *env, jobject self, jstring filename) {
    globals *g = calloc(1, sizeof(globals));
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    g->ctx = fz_new_context(NULL, NULL, FZ_STORE_DEFAULT);
    fz_register_document_handlers(g->ctx);
    fz_try(g->ctx)
        g->doc = fz_open_document(g->ctx, path);
    fz_catch(g->ctx) {
        fz_drop_context(g->ctx);
        free(g);
        g = NULL;
    }
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return (jlong) (intptr_t) g;
}

NATIVE(jint, countPagesInternal)(JNIEnv *env, jobject self) {
    globals *g = get(env, self);
    return fz_count_pages(g->ctx, g->doc);
}

NATIVE(void, gotoPageInternal)(JNIEnv *env, jobject self, jint pageNum) {
    globals *g = get(env, self);
    fz_drop_page(g->ctx, g->page);
    g->page = NULL;
    fz_try(g->ctx)
        g->page = fz_load_page(g->ctx, g->doc, pageNum);
    fz_catch(g->ctx)
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), fz_caught_message(g->ctx));
}

NATIVE(jfloat, getPageWidth)(JNIEnv *env, jobject self) {
    globals *g = get(env, self);
    fz_rect r = fz_bound_page(g->ctx, g->page);
    return r.x1 - r.x0;
}

NATIVE(jfloat, getPageHeight)(JNIEnv *env, jobject self) {
    globals *g = get(env, self);
    fz_rect r = fz_bound_page(g->ctx, g->page);
    return r.y1 - r.y0;
}

NATIVE(jboolean, isUnencryptedPDFInternal)(JNIEnv *env, jobject self) {
    globals *g = get(env, self);
    pdf_document *pdf = pdf_specifics(g->ctx, g->doc);
    return pdf && !pdf->crypt;
}

NATIVE(jlong, createCookie)(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(fz_cookie));
}

NATIVE(void, destroyCookie)(JNIEnv *env, jobject self, jlong cookie) {
    free((void *) (intptr_t) cookie);
}

/* Renders a patch of the current page, scaled to page_w x page_h. */
NATIVE(void, drawPage)(JNIEnv *env, jobject self, jobject bitmap, jint page_w, jint page_h,
        jint patchX, jint patchY, jint patchW, jint patchH, jlong cookie) {
    globals *g = get(env, self);
    fz_context *ctx = g->ctx;
    fz_rect r = fz_bound_page(ctx, g->page);
    fz_matrix ctm = fz_scale(page_w / (r.x1 - r.x0), page_h / (r.y1 - r.y0));
    fz_irect patch = { patchX, patchY, patchX + patchW, patchY + patchH };
    fz_pixmap *pix = fz_new_pixmap_with_bbox(ctx, fz_device_rgb(ctx), patch, NULL, 0);
    fz_clear_pixmap_with_value(ctx, pix, 0xff);
    fz_device *dev = fz_new_draw_device(ctx, fz_identity, pix);
    fz_run_page(ctx, g->page, dev, ctm, (fz_cookie *) (intptr_t) cookie);
    fz_close_device(ctx, dev);
    fz_drop_device(ctx, dev);

    jintArray pixels = (*env)->NewIntArray(env, patchW * patchH);
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    unsigned char *s = fz_pixmap_samples(ctx, pix);
    for (int y = 0; y < patchH; y++, s += fz_pixmap_stride(ctx, pix))
        for (int x = 0; x < patchW; x++)
            argb[y * patchW + x] = 0xff000000 | s[3 * x] << 16 | s[3 * x + 1] << 8 | s[3 * x + 2];
    (*env)->ReleaseIntArrayElements(env, pixels, argb, 0);
    fz_drop_pixmap(ctx, pix);
    jmethodID setPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "setPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, patchW, patchX, patchY, patchW, patchH);
}

NATIVE(void, destroying)(JNIEnv *env, jobject self) {
    globals *g = get(env, self);
    fz_drop_page(g->ctx, g->page);
    fz_drop_document(g->ctx, g->doc);
    fz_drop_context(g->ctx);
    free(g);
}
