// Stand-in for iText 7's PdfMerger: copies pages with PdfDocument.copyPagesTo (OpenPDF's PdfCopy).
package com.itextpdf.kernel.utils;

import com.itextpdf.kernel.pdf.PdfDocument;
import java.io.IOException;

public class PdfMerger {
    private final PdfDocument destination;

    public PdfMerger(PdfDocument destination) { this.destination = destination; }

    public void merge(PdfDocument from, int fromPage, int toPage) throws IOException {
        from.copyPagesTo(fromPage, toPage, destination);
    }
}
