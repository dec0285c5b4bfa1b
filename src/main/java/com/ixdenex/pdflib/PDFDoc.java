/*
 * Wraps a native PDF document from the "pdf" library and keeps a list of its pages so they can be
 * released together. The constructor builds that list and then the native document. Each PDFPage
 * made for the document adds itself to the list, and destroy releases every listed page before the
 * document.
 */
package com.ixdenex.pdflib;

import java.util.LinkedList;
import java.util.ListIterator;

public class PDFDoc
{
	/**
	 * This runs once when the class loads, because the native library must be loaded before
	 * InitDoc or any other native method can be bound.
	 */
	static
    {
            System.loadLibrary("pdf");
            InitDoc();
    }

    private native static void InitDoc();
    private native void CreateDoc();
    private native void DestroyDoc();
    public native void UseJPFonts();
    public native void UseUTFEncodings();
    public native void UseJPEncodings();
    public native void SetCurrentEncoder(String encoder_name);
    public native void SetCompressionMode(int mode);
    public native void SetPassword(String owner_password, String user_password);
    public native void SetPermission(int permission);
    public native void SetEncryptionMode(int mode, int key_len);
    public native void SaveToFile(String file_name);
    public native void SetInfoAttr(int type,String value);
    public native void SetInfoAttr2(int type,String value);
    public native void SetInfoDateAttr(int type,int year, int month, int day,
                                   int hour, int min, int sec);

    /**
     * No Java code reads or writes this field, so only the native methods can use it.
     */
    private long PDFDoc_Pt;
    
    protected LinkedList<PDFPage> pages;
    public PDFDoc()
    {
    	// The list is created before CreateDoc, so it already exists when pages register
    	// themselves.
    	pages = new LinkedList<PDFPage>();
            CreateDoc();
    }
    

	public PDFPage newPage()
	{
		return new PDFPage(this); 
	}
	

	public void destroy()
	{
		ListIterator<PDFPage> lit = (pages.listIterator());
		while(lit.hasNext())
		{
			PDFPage p = lit.next();
			// Pages are released before DestroyDoc. The list is not emptied afterwards.
			p.DestroyPage();
		}
		DestroyDoc();
	}
};
