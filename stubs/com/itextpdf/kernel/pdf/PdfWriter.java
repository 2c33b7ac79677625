// Stand-in for iText 7's PdfWriter: the target stream that PdfDocument writes with OpenPDF.
package com.itextpdf.kernel.pdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PdfWriter implements AutoCloseable {
    final OutputStream out;
    final WriterProperties properties;

    public PdfWriter(File file) throws IOException { this(new FileOutputStream(file), new WriterProperties()); }

    public PdfWriter(String path, WriterProperties properties) throws IOException {
        this(new FileOutputStream(path), properties);
    }

    public PdfWriter(OutputStream out, WriterProperties properties) {
        this.out = out;
        this.properties = properties;
    }

    /**
     * Only closes the stream; iText's PdfWriter writes the PDF itself, while this stub leaves that
     * to PdfDocument.
     */
    @Override
    public void close() throws IOException { out.close(); }
}
