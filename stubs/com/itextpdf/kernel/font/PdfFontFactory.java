// Stand-in for iText 7's PdfFontFactory: standard fonts and TrueType bytes through OpenPDF's BaseFont.
package com.itextpdf.kernel.font;

import com.lowagie.text.pdf.BaseFont;
import java.io.IOException;

public final class PdfFontFactory {
    public enum EmbeddingStrategy { FORCE_EMBEDDED }

    private PdfFontFactory() { }

    public static PdfFont createFont(String program) throws IOException {
        return createFont(program, BaseFont.CP1252);
    }

    public static PdfFont createFont(String program, String encoding) throws IOException {
        return new PdfFont(BaseFont.createFont(program, encoding, BaseFont.NOT_EMBEDDED));
    }

    public static PdfFont createFont(byte[] ttf, String encoding, EmbeddingStrategy strategy) throws IOException {
        // OpenPDF picks the font parser by the name's extension; the bytes are the font
        return new PdfFont(BaseFont.createFont("font.ttf", encoding, BaseFont.EMBEDDED, false, ttf, null));
    }
}
