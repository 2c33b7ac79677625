// Stand-in for iText 7's Border: a line width and colour for OpenPDF cell and table borders.
package com.itextpdf.layout.borders;

import java.awt.Color;

public abstract class Border {
    /** As in iText, "no border" is null. */
    public static final Border NO_BORDER = null;

    public final Color color;
    public final float width;

    protected Border(Color color, float width) {
        this.color = color;
        this.width = width;
    }
}
