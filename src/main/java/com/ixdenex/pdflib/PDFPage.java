/*
 * Wraps one native page of a PDFDoc, with paths, fill and stroke colours, text in a chosen font,
 * and page size, all carried out in native code. Creating a page registers it in the document's
 * list, which is how PDFDoc.destroy reaches it later.
 */
package com.ixdenex.pdflib;

public class PDFPage
{
	static
    {
            System.loadLibrary("pdf");
            InitPage();
    }

    private native static void InitPage();
    private native void CreatePage(PDFDoc doc);
    /**
     * This is protected so that PDFDoc, in the same package, can release each page during its own
     * destroy.
     */
    protected native void DestroyPage();

    public native void Fill();
    public native void MoveTo(float x, float y);
    public native void LineTo(float x, float y);
    public native void SetLineCap(int Index);
    public native void SetLineJoin(int Index);
    public native void SetLineWidth(float Width);
    public native void Rectangle(float x, float y, float Width,
                                 float Height);
    public native void Stroke();
    public native void SetRGBFill(float R, float G, float B);
    public native void SetRGBStroke(float R, float G, float B);
    public native void TextOut(float xPos, float yPos,String Text);
    public native void TextOut2(float xPos, float yPos,String Text);

    public native float GetWidth();
    public native float GetHeight();
    public native long SetWidth(float PageWidth);
    public native long SetHeight(float PageHeight);
    public native void SetFontAndSize(PDFFont font, float size);
    public native float GetTextWidth(String Text);
    public native float GetTextWidth2(String Text);
    public native void SetCharSpace(float Value);
    public native void BeginText();
    public native void EndText();
    public native void ConcatPage(float m11, float m12,
                                  float m21, float m22, float dx, float dy);


    private long PDFPage_Pt;

    /**
     * The page joins the document's list before the native page is created, so the document tracks
     * it from the start.
     */
    public PDFPage(PDFDoc doc)
    {
    	doc.pages.add(this);
    	CreatePage(doc);
    }
};
