// Stand-in for iText 7's PageSize: an OpenPDF page rectangle.
package com.itextpdf.kernel.geom;

import com.lowagie.text.Rectangle;

public class PageSize {
    public static final PageSize A4 = new PageSize(com.lowagie.text.PageSize.A4);

    public final Rectangle rect;

    private PageSize(Rectangle rect) { this.rect = rect; }
}
