// Stand-in for iText 7's PdfReader: an OpenPDF PdfReader.
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.io.InputStream;

public class PdfReader implements AutoCloseable {
    final com.lowagie.text.pdf.PdfReader reader;

    public PdfReader(InputStream in) throws IOException { reader = new com.lowagie.text.pdf.PdfReader(in); }

    /** Lets pages of a PDF with an owner password be copied, as iText's unethical reading does. */
    public void setUnethicalReading(boolean unethical) { reader.setModificationAllowedWithoutOwnerPassword(unethical); }

    @Override
    public void close() { reader.close(); }
}
