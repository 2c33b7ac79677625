// Stand-in for iText 7's Paragraph: an OpenPDF Paragraph with iText's defaults (Helvetica 12, leading x1.35,
// 4pt above and below).
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.layout.properties.TextAlignment;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontSelector;
import java.awt.Color;

public class Paragraph implements IBlockElement {
    private final String text;
    private PdfFont font;
    private float size = 12, leading = 1.35f, marginBottom = 4;
    private Color color = Color.BLACK;
    private int style = Font.NORMAL, alignment = Element.ALIGN_LEFT;

    public Paragraph() { this(""); }

    public Paragraph(String text) { this.text = text; }

    public Paragraph setFont(PdfFont font) { this.font = font; return this; }

    public Paragraph setFontSize(float size) { this.size = size; return this; }

    public Paragraph setFontColor(DeviceRgb color) { this.color = color.awt; return this; }

    public Paragraph setMarginBottom(float margin) { marginBottom = margin; return this; }

    public Paragraph setItalic() { style = Font.ITALIC; return this; }

    public Paragraph setMultipliedLeading(float leading) { this.leading = leading; return this; }

    public Paragraph setTextAlignment(TextAlignment alignment) {
        this.alignment = alignment == TextAlignment.RIGHT ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT;
        return this;
    }

    @Override
    public Element toOpenPdf() {
        Font f = font != null ? new Font(font.baseFont, size, style, color) : new Font(Font.HELVETICA, size, style, color);
        BaseFont base = f.getCalculatedBaseFont(false);
        com.lowagie.text.Paragraph p = new com.lowagie.text.Paragraph(text, f);
        // Unlike iText, which leaves out the glyphs a font lacks, this stub sets those characters
        // in a fallback font; characters below a space, such as line breaks, are not checked.
        if (!text.codePoints().allMatch(c -> c < ' ' || base.charExists(c))) {
            // OpenPDF's FontSelector sets what the font lacks (Cyrillic in Helvetica, say) in its shipped fallback font
            FontSelector selector = new FontSelector();
            selector.addFont(f);
            selector.setDefaultSize(size);
            selector.setDefaultColor(color);
            p = new com.lowagie.text.Paragraph(selector.process(text));
        }
        p.setLeading(0, leading);
        p.setSpacingBefore(4);
        p.setSpacingAfter(marginBottom);
        p.setAlignment(alignment);
        return p;
    }
}
