// Stand-in for iText 7's LineSeparator: a paragraph holding OpenPDF's full-width line separator.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.pdf.canvas.draw.SolidLine;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import java.awt.Color;

public class LineSeparator implements IBlockElement {
    private final float width;
    private Color color = Color.BLACK;

    /**
     * Keeps only the line's width, whereas in iText the SolidLine also carries the line's colour.
     */
    public LineSeparator(SolidLine line) { width = line.width; }

    public void setStrokeColor(DeviceRgb color) { this.color = color.awt; }

    @Override
    public Element toOpenPdf() {
        return new com.lowagie.text.Paragraph(new Chunk(
                new com.lowagie.text.pdf.draw.LineSeparator(width, 100, color, Element.ALIGN_CENTER, -2)));
    }
}
