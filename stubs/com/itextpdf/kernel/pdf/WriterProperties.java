// Stand-in for iText 7's WriterProperties: only full compression, applied by PdfDocument.
package com.itextpdf.kernel.pdf;

public class WriterProperties {
    boolean fullCompression;

    public WriterProperties setFullCompressionMode(boolean fullCompression) {
        this.fullCompression = fullCompression;
        return this;
    }
}
