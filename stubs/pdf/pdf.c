/*
 * Stand-in for the app's native PDF library "pdf" (libpdf.so), which the four
 * com.ixdenex.pdflib classes load with System.loadLibrary("pdf"). It is built for host tests
 * over Debian's libharu 2.3.0 (libhpdf-dev); an APK needs libharu built with the NDK instead.
 *
 * Each Java object keeps its handle in a private long field that only this file writes:
 * PDFDoc_Pt (HPDF_Doc), PDFPage_Pt (HPDF_Page), PDFFont_Pt (HPDF_Font) and PDFImage_Pt (an
 * ImageRef, because PDFImage.DrawImage draws on its doc's current page). A 0 handle is a no-op.
 *
 * libharu refuses every later call on a doc once an error is pending, so the error handler only
 * records the error, and after each call a failure is reset: creating the doc or a page, loading
 * a font, the password calls and SaveToFile throw a Java exception; drawing and images go on.
 * Java strings become real UTF-8 (the *2 variants Shift_JIS), not JNI's modified UTF-8.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <hpdf.h>

typedef struct ImageRef {
    HPDF_Doc doc;
    HPDF_Image image;
    struct ImageRef *next;
} ImageRef;

/* user_data of a doc: the last error recorded, and the ImageRefs freed with the doc */
typedef struct {
    HPDF_Doc doc;
    HPDF_STATUS error, detail;
    ImageRef *images;
} DocData;

static jfieldID doc_fid, page_fid, font_fid, image_fid;

static void HPDF_STDCALL on_error(HPDF_STATUS error_no, HPDF_STATUS detail_no, void *user_data)
{
    DocData *d = user_data;
    d->error = error_no;
    d->detail = detail_no;
}

static void *get(JNIEnv *env, jobject obj, jfieldID fid)
{
    return obj ? (void *)(intptr_t)(*env)->GetLongField(env, obj, fid) : NULL;
}

static void set(JNIEnv *env, jobject obj, jfieldID fid, void *handle)
{
    (*env)->SetLongField(env, obj, fid, (jlong)(intptr_t)handle);
}

static DocData *doc_data(HPDF_Doc doc)
{
    return doc ? doc->error.user_data : NULL;
}

static DocData *page_data(HPDF_Page page)
{
    return page ? page->error->user_data : NULL;
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* Returns 1 and resets the doc if an error was recorded; a fatal one (what != NULL) throws. */
static int failed(JNIEnv *env, DocData *d, const char *cls, const char *what)
{
    char msg[160];
    if (d == NULL || d->error == HPDF_OK) return 0;
    if (what) {
        snprintf(msg, sizeof msg, "%s failed: libharu error 0x%04X, detail %u", what, (unsigned)d->error, (unsigned)d->detail);
        throw_new(env, cls, msg);
    }
    d->error = d->detail = HPDF_OK;
    HPDF_ResetError(d->doc);
    return 1;
}

/* The bytes of s in charset, NUL-terminated, to free(); NULL with an exception pending. */
static char *bytes(JNIEnv *env, jstring s, const char *charset)
{
    jmethodID mid;
    jbyteArray arr;
    jsize n;
    char *out;
    if (s == NULL) return calloc(1, 1);
    mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "getBytes", "(Ljava/lang/String;)[B");
    arr = (*env)->CallObjectMethod(env, s, mid, (*env)->NewStringUTF(env, charset));
    if ((*env)->ExceptionCheck(env) || arr == NULL) return NULL;
    n = (*env)->GetArrayLength(env, arr);
    out = malloc(n + 1);
    if (out == NULL) { throw_new(env, "java/lang/OutOfMemoryError", "pdf"); return NULL; }
    (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)out);
    out[n] = 0;
    return out;
}

/* Runs call on this page (named page); a failure is reset and drawing goes on. */
#define ON_PAGE(call) { HPDF_Page page = get(env, self, page_fid); if (page) { call; failed(env, page_data(page), NULL, NULL); } }
/* Runs call on this doc (named doc); what != NULL makes a failure throw. */
#define ON_DOC(call, what) { HPDF_Doc doc = get(env, self, doc_fid); call; failed(env, doc_data(doc), "java/lang/RuntimeException", what); }

/* ---- PDFDoc ---- */

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFDoc_InitDoc(JNIEnv *env, jclass cls)
{
    doc_fid = (*env)->GetFieldID(env, cls, "PDFDoc_Pt", "J");
}

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFDoc_CreateDoc(JNIEnv *env, jobject self)
{
    DocData *d = calloc(1, sizeof *d);
    HPDF_Doc doc = d ? HPDF_New(on_error, d) : NULL;
    if (doc == NULL) { free(d); throw_new(env, "java/lang/RuntimeException", "HPDF_New failed"); return; }
    d->doc = doc;
    set(env, self, doc_fid, doc);
}

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFDoc_DestroyDoc(JNIEnv *env, jobject self)
{
    HPDF_Doc doc = get(env, self, doc_fid);
    DocData *d = doc_data(doc);
    if (doc == NULL) return;
    HPDF_Free(doc);
    while (d->images) { ImageRef *next = d->images->next; free(d->images); d->images = next; }
    free(d);
    set(env, self, doc_fid, NULL);
}

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFDoc_UseJPFonts(JNIEnv *env, jobject self) ON_DOC(HPDF_UseJPFonts(doc), NULL)
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFDoc_UseUTFEncodings(JNIEnv *env, jobject self) ON_DOC(HPDF_UseUTFEncodings(doc), NULL)
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFDoc_UseJPEncodings(JNIEnv *env, jobject self) ON_DOC(HPDF_UseJPEncodings(doc), NULL)
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFDoc_SetCompressionMode(JNIEnv *env, jobject self, jint mode) ON_DOC(HPDF_SetCompressionMode(doc, mode), NULL)
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFDoc_SetPermission(JNIEnv *env, jobject self, jint permission) ON_DOC(HPDF_SetPermission(doc, permission), "HPDF_SetPermission")
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFDoc_SetEncryptionMode(JNIEnv *env, jobject self, jint mode, jint key_len) ON_DOC(HPDF_SetEncryptionMode(doc, mode, key_len), "HPDF_SetEncryptionMode")

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFDoc_SetCurrentEncoder(JNIEnv *env, jobject self, jstring name)
{
    char *s = bytes(env, name, "UTF-8");
    if (s) ON_DOC(HPDF_SetCurrentEncoder(doc, s), NULL)
    free(s);
}

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFDoc_SetPassword(JNIEnv *env, jobject self, jstring owner, jstring user)
{
    char *o = bytes(env, owner, "UTF-8"), *u = o ? bytes(env, user, "UTF-8") : NULL;
    if (u) ON_DOC(HPDF_SetPassword(doc, o, u), "HPDF_SetPassword")
    free(o);
    free(u);
}

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFDoc_SaveToFile(JNIEnv *env, jobject self, jstring file)
{
    HPDF_Doc doc = get(env, self, doc_fid);
    char *f = bytes(env, file, "UTF-8");
    HPDF_STATUS status;
    if (f == NULL) return;
    status = HPDF_SaveToFile(doc, f);
    free(f);
    if (!failed(env, doc_data(doc), "java/io/IOException", "HPDF_SaveToFile") && status != HPDF_OK)
        throw_new(env, "java/io/IOException", "HPDF_SaveToFile failed");
}

static void info_attr(JNIEnv *env, jobject self, jint type, jstring value, const char *charset)
{
    char *s = bytes(env, value, charset);
    if (s) ON_DOC(HPDF_SetInfoAttr(doc, type, s), NULL)
    free(s);
}

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFDoc_SetInfoAttr(JNIEnv *env, jobject self, jint type, jstring value) { info_attr(env, self, type, value, "UTF-8"); }
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFDoc_SetInfoAttr2(JNIEnv *env, jobject self, jint type, jstring value) { info_attr(env, self, type, value, "Shift_JIS"); }

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFDoc_SetInfoDateAttr(JNIEnv *env, jobject self, jint type, jint year, jint month, jint day, jint hour, jint min, jint sec)
{
    HPDF_Date date = { year, month, day, hour, min, sec, ' ', 0, 0 };
    ON_DOC(HPDF_SetInfoDateAttr(doc, type, date), NULL)
}

/* ---- PDFPage ---- */

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_InitPage(JNIEnv *env, jclass cls)
{
    page_fid = (*env)->GetFieldID(env, cls, "PDFPage_Pt", "J");
}

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_CreatePage(JNIEnv *env, jobject self, jobject pdf)
{
    HPDF_Doc doc = get(env, pdf, doc_fid);
    HPDF_Page page = HPDF_AddPage(doc);
    set(env, self, page_fid, page);
    if (!failed(env, doc_data(doc), "java/lang/RuntimeException", "HPDF_AddPage") && page == NULL)
        throw_new(env, "java/lang/RuntimeException", "HPDF_AddPage failed");
}

/* libharu pages belong to their doc, which frees them. */
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_DestroyPage(JNIEnv *env, jobject self) { set(env, self, page_fid, NULL); }

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_Fill(JNIEnv *env, jobject self) ON_PAGE(HPDF_Page_Fill(page))
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_Stroke(JNIEnv *env, jobject self) ON_PAGE(HPDF_Page_Stroke(page))
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_MoveTo(JNIEnv *env, jobject self, jfloat x, jfloat y) ON_PAGE(HPDF_Page_MoveTo(page, x, y))
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_LineTo(JNIEnv *env, jobject self, jfloat x, jfloat y) ON_PAGE(HPDF_Page_LineTo(page, x, y))
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_SetLineCap(JNIEnv *env, jobject self, jint cap) ON_PAGE(HPDF_Page_SetLineCap(page, cap))
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_SetLineJoin(JNIEnv *env, jobject self, jint join) ON_PAGE(HPDF_Page_SetLineJoin(page, join))
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_SetLineWidth(JNIEnv *env, jobject self, jfloat w) ON_PAGE(HPDF_Page_SetLineWidth(page, w))
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_Rectangle(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat w, jfloat h) ON_PAGE(HPDF_Page_Rectangle(page, x, y, w, h))
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_SetRGBFill(JNIEnv *env, jobject self, jfloat r, jfloat g, jfloat b) ON_PAGE(HPDF_Page_SetRGBFill(page, r, g, b))
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_SetRGBStroke(JNIEnv *env, jobject self, jfloat r, jfloat g, jfloat b) ON_PAGE(HPDF_Page_SetRGBStroke(page, r, g, b))
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_SetCharSpace(JNIEnv *env, jobject self, jfloat value) ON_PAGE(HPDF_Page_SetCharSpace(page, value))
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_BeginText(JNIEnv *env, jobject self) ON_PAGE(HPDF_Page_BeginText(page))
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_EndText(JNIEnv *env, jobject self) ON_PAGE(HPDF_Page_EndText(page))
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_ConcatPage(JNIEnv *env, jobject self, jfloat a, jfloat b, jfloat c, jfloat d, jfloat x, jfloat y) ON_PAGE(HPDF_Page_Concat(page, a, b, c, d, x, y))
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_SetFontAndSize(JNIEnv *env, jobject self, jobject font, jfloat size) ON_PAGE(HPDF_Page_SetFontAndSize(page, get(env, font, font_fid), size))

JNIEXPORT jfloat JNICALL Java_com_ixdenex_pdflib_PDFPage_GetWidth(JNIEnv *env, jobject self)
{
    HPDF_Page page = get(env, self, page_fid);
    return page ? HPDF_Page_GetWidth(page) : 0;
}

JNIEXPORT jfloat JNICALL Java_com_ixdenex_pdflib_PDFPage_GetHeight(JNIEnv *env, jobject self)
{
    HPDF_Page page = get(env, self, page_fid);
    return page ? HPDF_Page_GetHeight(page) : 0;
}

JNIEXPORT jlong JNICALL Java_com_ixdenex_pdflib_PDFPage_SetWidth(JNIEnv *env, jobject self, jfloat w)
{
    HPDF_STATUS status = HPDF_INVALID_PAGE;
    ON_PAGE(status = HPDF_Page_SetWidth(page, w))
    return status;
}

JNIEXPORT jlong JNICALL Java_com_ixdenex_pdflib_PDFPage_SetHeight(JNIEnv *env, jobject self, jfloat h)
{
    HPDF_STATUS status = HPDF_INVALID_PAGE;
    ON_PAGE(status = HPDF_Page_SetHeight(page, h))
    return status;
}

static void text_out(JNIEnv *env, jobject self, jfloat x, jfloat y, jstring text, const char *charset)
{
    char *t = bytes(env, text, charset);
    if (t) ON_PAGE(HPDF_Page_TextOut(page, x, y, t))
    free(t);
}

static jfloat text_width(JNIEnv *env, jobject self, jstring text, const char *charset)
{
    jfloat w = 0;
    char *t = bytes(env, text, charset);
    if (t) ON_PAGE(w = HPDF_Page_TextWidth(page, t))
    free(t);
    return w;
}

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_TextOut(JNIEnv *env, jobject self, jfloat x, jfloat y, jstring text) { text_out(env, self, x, y, text, "UTF-8"); }
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFPage_TextOut2(JNIEnv *env, jobject self, jfloat x, jfloat y, jstring text) { text_out(env, self, x, y, text, "Shift_JIS"); }
JNIEXPORT jfloat JNICALL Java_com_ixdenex_pdflib_PDFPage_GetTextWidth(JNIEnv *env, jobject self, jstring text) { return text_width(env, self, text, "UTF-8"); }
JNIEXPORT jfloat JNICALL Java_com_ixdenex_pdflib_PDFPage_GetTextWidth2(JNIEnv *env, jobject self, jstring text) { return text_width(env, self, text, "Shift_JIS"); }

/* ---- PDFFont ---- */

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFFont_InitFont(JNIEnv *env, jclass cls)
{
    font_fid = (*env)->GetFieldID(env, cls, "PDFFont_Pt", "J");
}

/* file is a TrueType file, or NULL for a font name; an empty encoding means libharu's default. */
static void load_font(JNIEnv *env, jobject self, jobject pdf, jstring name, jstring file, jstring encoding, jboolean embedding)
{
    HPDF_Doc doc = get(env, pdf, doc_fid);
    char *n = bytes(env, file ? file : name, "UTF-8"), *e = n ? bytes(env, encoding, "UTF-8") : NULL;
    const char *font_name = n;
    HPDF_Font font = NULL;
    if (e) {
        if (file) font_name = HPDF_LoadTTFontFromFile(doc, n, embedding ? HPDF_TRUE : HPDF_FALSE);
        if (font_name) font = HPDF_GetFont(doc, font_name, *e ? e : NULL);
        set(env, self, font_fid, font);
        if (!failed(env, doc_data(doc), "java/lang/RuntimeException", file ? "HPDF_LoadTTFontFromFile" : "HPDF_GetFont") && font == NULL)
            throw_new(env, "java/lang/RuntimeException", "font not loaded");
    }
    free(n);
    free(e);
}

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFFont_LoadFont(JNIEnv *env, jobject self, jobject pdf, jstring name, jstring encoding) { load_font(env, self, pdf, name, NULL, encoding, JNI_FALSE); }
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFFont_LoadTTFontFromFile(JNIEnv *env, jobject self, jobject pdf, jstring file, jstring encoding, jboolean embedding) { load_font(env, self, pdf, NULL, file, encoding, embedding); }

/* ---- PDFImage ---- */

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFImage_InitImage(JNIEnv *env, jclass cls)
{
    image_fid = (*env)->GetFieldID(env, cls, "PDFImage_Pt", "J");
}

/* A file that does not load leaves the handle 0. */
static void load_image(JNIEnv *env, jobject self, jobject pdf, jstring file, int png)
{
    HPDF_Doc doc = get(env, pdf, doc_fid);
    DocData *d = doc_data(doc);
    char *f = bytes(env, file, "UTF-8");
    HPDF_Image image;
    ImageRef *ref;
    if (f == NULL || d == NULL) { free(f); return; }
    image = png ? HPDF_LoadPngImageFromFile(doc, f) : HPDF_LoadJpegImageFromFile(doc, f);
    free(f);
    if (failed(env, d, NULL, NULL) || image == NULL || (ref = malloc(sizeof *ref)) == NULL) return;
    ref->doc = doc;
    ref->image = image;
    ref->next = d->images;
    d->images = ref;
    set(env, self, image_fid, ref);
}

JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFImage_LoadPngImageFromFile(JNIEnv *env, jobject self, jobject pdf, jstring file) { load_image(env, self, pdf, file, 1); }
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFImage_LoadJpegImageFromFile(JNIEnv *env, jobject self, jobject pdf, jstring file) { load_image(env, self, pdf, file, 0); }

JNIEXPORT jint JNICALL Java_com_ixdenex_pdflib_PDFImage_GetWidth(JNIEnv *env, jobject self)
{
    ImageRef *ref = get(env, self, image_fid);
    return ref ? HPDF_Image_GetWidth(ref->image) : 0;
}

JNIEXPORT jint JNICALL Java_com_ixdenex_pdflib_PDFImage_GetHeight(JNIEnv *env, jobject self)
{
    ImageRef *ref = get(env, self, image_fid);
    return ref ? HPDF_Image_GetHeight(ref->image) : 0;
}

/* Draws on the doc's current page, the one added last. */
JNIEXPORT void JNICALL Java_com_ixdenex_pdflib_PDFImage_DrawImage(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat w, jfloat h)
{
    ImageRef *ref = get(env, self, image_fid);
    if (ref == NULL) return;
    HPDF_Page_DrawImage(HPDF_GetCurrentPage(ref->doc), ref->image, x, y, w, h);
    failed(env, doc_data(ref->doc), NULL, NULL);
}
