// Stand-in for iText 7's DefaultFontProvider. Its "shipped fonts" are the Liberation Sans font that comes inside
// OpenPDF, embedded so that non-Latin text shows; without them HTML keeps OpenPDF's standard fonts.
package com.itextpdf.html2pdf.resolver.font;

import com.itextpdf.layout.font.FontProvider;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;
import java.awt.Color;

public class DefaultFontProvider extends FontProvider implements com.lowagie.text.FontProvider {
    private BaseFont shipped;

    public DefaultFontProvider(boolean standardPdfFonts, boolean shippedFonts, boolean systemFonts) {
        try {
            if (shippedFonts)
                shipped = BaseFont.createFont("font-fallback/LiberationSans-Regular.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        } catch (Exception e) {
            shipped = null;
        }
    }

    @Override
    public boolean isRegistered(String fontName) { return shipped != null || FontFactory.isRegistered(fontName); }

    @Override
    public Font getFont(String fontName, String encoding, boolean embedded, float size, int style, Color color) {
        return shipped != null ? new Font(shipped, size, style, color)
                : FontFactory.getFont(fontName, encoding, embedded, size, style, color);
    }
}
