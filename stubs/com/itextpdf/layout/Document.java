// Stand-in for iText 7's layout Document. Content is laid out by OpenPDF into an in-memory part, whose pages are
// copied into the PdfDocument when the part ends: on flush (before foreign pages are copied in) and on close.
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.renderer.DocumentRenderer;
import com.lowagie.text.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Document implements AutoCloseable {
    private final PdfDocument pdf;
    private final Rectangle pageSize;
    private float top = 36, right = 36, bottom = 36, left = 36;
    private com.lowagie.text.Document part;
    private com.lowagie.text.pdf.PdfWriter partWriter;
    private ByteArrayOutputStream partBytes;

    public Document(PdfDocument pdf, PageSize pageSize) {
        this.pdf = pdf;
        this.pageSize = pageSize.rect;
    }

    /** iText's order: top, right, bottom, left (OpenPDF's is left, right, top, bottom). */
    public void setMargins(float top, float right, float bottom, float left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
        if (part != null) part.setMargins(left, right, top, bottom);
    }

    public Document add(IBlockElement element) {
        part().add(element.toOpenPdf());
        return this;
    }

    public Document add(Image image) {
        float width = pageSize.getWidth() - left - right, height = pageSize.getHeight() - top - bottom;
        if (image.image.getScaledWidth() > width || image.image.getScaledHeight() > height)
            image.image.scaleToFit(width, height);
        part().add(image.image);
        return this;
    }

    public Document add(AreaBreak areaBreak) {
        if (part != null) part.newPage(); // a new part starts on a new page anyway
        return this;
    }

    public void flush() throws IOException {
        if (part == null) return;
        // newPage() is false on an empty page, so this tells whether the part has any page
        boolean hasPages = part.newPage() || partWriter.getPageNumber() > 1;
        com.lowagie.text.Document done = part;
        part = null;
        if (!hasPages) return; // OpenPDF refuses to close a document without pages
        done.close();
        try (PdfReader reader = new PdfReader(new ByteArrayInputStream(partBytes.toByteArray()));
             PdfDocument laidOut = new PdfDocument(reader)) {
            laidOut.copyPagesTo(1, laidOut.getNumberOfPages(), pdf);
        }
    }

    public void setRenderer(DocumentRenderer renderer) { }

    @Override
    public void close() throws IOException {
        flush();
        pdf.close();
    }

    private com.lowagie.text.Document part() {
        if (part == null) {
            part = new com.lowagie.text.Document(pageSize, left, right, top, bottom);
            partBytes = new ByteArrayOutputStream();
            partWriter = com.lowagie.text.pdf.PdfWriter.getInstance(part, partBytes);
            part.open();
        }
        return part;
    }
}
