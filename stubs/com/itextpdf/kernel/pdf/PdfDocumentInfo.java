// Stand-in for iText 7's PdfDocumentInfo: the Info dictionary of an OpenPDF document.
package com.itextpdf.kernel.pdf;

public class PdfDocumentInfo {
    private final com.lowagie.text.Document doc;

    PdfDocumentInfo(com.lowagie.text.Document doc) { this.doc = doc; }

    public void setCreator(String creator) { doc.addCreator(creator); }
}
