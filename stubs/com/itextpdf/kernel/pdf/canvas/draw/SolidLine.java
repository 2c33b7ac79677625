// Stand-in for iText 7's SolidLine: the width of a LineSeparator's line.
package com.itextpdf.kernel.pdf.canvas.draw;

public class SolidLine {
    public final float width;

    public SolidLine(float width) { this.width = width; }
}
