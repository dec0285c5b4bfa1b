/*
 * Loads a PNG or JPEG file into a PDF document through native code, and lets the image be measured
 * and drawn. The file name's extension picks the loader.
 */
package com.ixdenex.pdflib;

public class PDFImage
{
	static
    {
            System.loadLibrary("pdf");
            InitImage();
    }

    private native static void InitImage();
    private native void LoadPngImageFromFile(PDFDoc doc, String file_name);
    private native void LoadJpegImageFromFile(PDFDoc doc, String file_name);
    public native int GetWidth();
    public native int GetHeight();
    public native void DrawImage(float x, float y, float width, float height);
    
    /**
     * No Java code touches this field, so it is left to the native methods.
     */
    private long PDFImage_Pt;
    
    /**
     * For example, "photo.JPEG" goes to the JPEG loader, while "photo.gif" throws before any
     * native call is made.
     */
    public PDFImage(PDFDoc doc, String name)
    {
    	// The extension check ignores case. Any other extension is refused.
    	if(name.toLowerCase().endsWith(".png"))
    	{
            LoadPngImageFromFile(doc,name);
    	}
    	else if(name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg"))
    	{
            LoadJpegImageFromFile(doc,name);
    	}
    	else throw new IllegalArgumentException("unsupported image: " + name);
    }
};
