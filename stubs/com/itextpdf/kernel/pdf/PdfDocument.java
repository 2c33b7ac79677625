// Stand-in for iText 7's PdfDocument. Writing: an OpenPDF PdfCopy on the writer's stream; every page arrives
// as a copied page (layout.Document renders its content with OpenPDF and copies the pages in).
// Reading: an OpenPDF PdfReader whose pages can be copied to another PdfDocument.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.pdf.filespec.PdfFileSpec;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfCopy;
import java.io.IOException;

public class PdfDocument implements AutoCloseable {
    private final PdfWriter writer;
    private final PdfReader reader;
    private com.lowagie.text.Document doc;
    private PdfCopy copy;
    private int pages;
    private boolean closed;

    public PdfDocument(PdfWriter writer) {
        this.writer = writer;
        this.reader = null;
        doc = new com.lowagie.text.Document();
        copy = new PdfCopy(doc, writer.out);
        if (writer.properties.fullCompression) copy.setFullCompression();
        doc.open();
    }

    public PdfDocument(PdfReader reader) {
        this.writer = null;
        this.reader = reader;
    }

    public int getNumberOfPages() { return reader != null ? reader.reader.getNumberOfPages() : pages; }

    public void copyPagesTo(int from, int to, PdfDocument target) throws IOException {
        for (int i = from; i <= to; i++) {
            target.copy.addPage(target.copy.getImportedPage(reader.reader, i));
            target.pages++;
        }
        target.copy.freeReader(reader.reader);
    }

    public void addFileAttachment(String key, PdfFileSpec spec) throws IOException {
        copy.addFileAttachment(spec.description, spec.data, null, spec.fileDisplay);
    }

    public PdfDocumentInfo getDocumentInfo() { return new PdfDocumentInfo(doc); }

    public boolean isClosed() { return closed; }

    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        if (writer == null) return;
        if (pages == 0) copy.addPage(PageSize.A4, 0); // iText, too, gives a document with no content one blank page
        doc.close();
        writer.close();
    }
}
