// Stand-in for iText 7's PdfFileSpec: an embedded file, written by OpenPDF when PdfDocument attaches it.
package com.itextpdf.kernel.pdf.filespec;

import com.itextpdf.kernel.pdf.PdfDocument;

public class PdfFileSpec {
    public final byte[] data;
    public final String description;
    public final String fileDisplay;

    private PdfFileSpec(byte[] data, String description, String fileDisplay) {
        this.data = data;
        this.description = description;
        this.fileDisplay = fileDisplay;
    }

    public static PdfFileSpec createEmbeddedFileSpec(PdfDocument doc, byte[] fileStore, String description,
                                                     String fileDisplay, Object fileParameter, Object afRelationship) {
        return new PdfFileSpec(fileStore, description, fileDisplay);
    }
}
