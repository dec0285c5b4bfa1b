/*
 * Loads a font into a PDF document through native code. The font is either a named one or a
 * TrueType font read from a file, which may be embedded in the output.
 */
package com.ixdenex.pdflib;

public class PDFFont
{
	static
    {
            System.loadLibrary("pdf");
            InitFont();
    }

    private native static void InitFont();
    private native void LoadFont(PDFDoc doc, String font_name,String encoding_name);
    private native void LoadTTFontFromFile(PDFDoc doc, String file_name,String encoding_name, boolean embedding);

    private long PDFFont_Pt;

    public PDFFont(PDFDoc doc, String font_name,String encoding_name)
    {
            LoadFont(doc,font_name,encoding_name);
    }
    
    /**
     * Unlike pages, fonts are not added to any list in PDFDoc, and this class has no release
     * method.
     */
    public PDFFont(PDFDoc doc, String file_name,String encoding_name, boolean embedding)
    {
            LoadTTFontFromFile(doc,file_name,encoding_name,embedding);
    }
};
