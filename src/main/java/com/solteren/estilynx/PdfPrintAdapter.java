/*
 * Supplies the Android print framework with a PDF of the current estimate. onLayout prepares the
 * EstimatePdf model and reports its page count. onWrite then draws each requested page into a new
 * PDF document and saves it to a temp file under the files root. It copies that file into the
 * descriptor the framework supplied. The temp file is deleted before and after writing, and a
 * failure is reported both as a toast and through the write callback.
 */
package com.solteren.estilynx;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.widget.Toast;

import com.solteren.estilynx.app.AppActivity;
import com.solteren.estilynx.app.FileUtils;
import com.solteren.estilynx.app.MessageHelper;
import com.ixdenex.pdflib.PDFDoc;
import com.ixdenex.pdflib.PdfHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfPrintAdapter extends PrintDocumentAdapter {
    /**
     * One model serves both callbacks, so onWrite draws from the state left by the last onLayout
     * call.
     */
    private EstimatePdf model = new EstimatePdf();

    PdfPrintAdapter() {
    }

    /**
     * Page ranges are zero-based and inclusive at both ends. For example, ranges [0-1] and [4-4]
     * select pages 0, 1 and 4 but not 2 or 3.
     */
    private boolean isPageSelected(PageRange[] ranges, int i) {
        for (int j = 0; j < ranges.length; j++) {
            if (i >= ranges[j].getStart() && i <= ranges[j].getEnd()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, PrintDocumentAdapter.LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        this.model.computeUniformTax();
        this.model.loadTemplates();
        // true reports the layout as changed on every call.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(DataStore.defaultDocumentTitle() + ".pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(this.model.pageCount).build(), true);
    }

    @Override
    public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, PrintDocumentAdapter.WriteResultCallback callback) {
        String error = null;
        try {
            PdfHelper writer = new PdfHelper();
            FileUtils.deletePath(DataStore.getFilesRoot() + "/temp.pdf");
            PDFDoc doc = writer.createDocument(DataStore.getFontDir() + "/" + this.model.font, -0.8f, "Estilynx v." + FileUtils.getVersionName(AppActivity.getInstance()), "Estilynx", DataStore.currentDocument.title, DataStore.settings.companyJa.name + " " + DataStore.currentDocument.number, "", "", "", "", DataStore.settings.config.ownerPass);
            try {
                // i is zero-based to match PageRange, while drawPage is passed i + 1. With
                // pageCount 3 and range [1-2], drawPage gets 2 and then 3.
                for (int i = 0; i < this.model.pageCount; i++) {
                    if (isPageSelected(ranges, i)) {
                        // Cancellation is checked only before each selected page. After
                        // onWriteCancelled the finally block still closes the document and removes
                        // the temp file.
                        if (cancellationSignal.isCanceled()) {
                            callback.onWriteCancelled();
                            return;
                        } else {
                            this.model.drawPage(writer, doc, i + 1);
                        }
                    }
                }
                doc.SaveToFile(DataStore.getFilesRoot() + "/temp.pdf");
                File tempFile = new File(DataStore.getFilesRoot() + "/temp.pdf");
                if (tempFile.exists()) {
                    try (InputStream input = new FileInputStream(tempFile);
                         OutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
                        // Copies the temp file in 4096-byte chunks until read returns -1;
                        // try-with-resources closes both streams.
                        byte[] buf = new byte[4096];
                        while (true) {
                            int bytesRead = input.read(buf);
                            if (-1 == bytesRead) {
                                break;
                            }
                            output.write(buf, 0, bytesRead);
                        }
                        output.flush();
                    }
                }
            } catch (Exception e) {
                System.out.println(e);
                MessageHelper.showToast("ERROR : 印刷プレビュー用のファイルの保存に失敗しました", Boolean.FALSE, Toast.LENGTH_SHORT);
                error = e.toString();
            } finally {
                writer.closeDocument(doc);
                FileUtils.deletePath(DataStore.getFilesRoot() + "/temp.pdf");
            }
        } catch (Exception e) {
            System.out.println(e);
            MessageHelper.showToast("ERROR : 印刷プレビューの作成に失敗しました", Boolean.FALSE, Toast.LENGTH_SHORT);
            error = e.toString();
        }
        // Exactly one callback is called: onWriteCancelled above, onWriteFailed or onWriteFinished.
        if (error != null) callback.onWriteFailed(error); else callback.onWriteFinished(ranges);
    }
}
