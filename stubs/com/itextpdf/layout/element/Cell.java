// Stand-in for iText 7's Cell: an OpenPDF PdfPCell (iText's defaults: 0.5pt black border, 2pt padding).
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.layout.borders.Border;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;

public class Cell {
    final PdfPCell cell = new PdfPCell();

    public Cell() { cell.setUseAscender(true); }

    public Cell setBorder(Border border) {
        cell.setBorder(border == null ? Rectangle.NO_BORDER : Rectangle.BOX);
        if (border != null) {
            cell.setBorderWidth(border.width);
            cell.setBorderColor(border.color);
        }
        return this;
    }

    public Cell setBorderBottom(Border border) {
        cell.setBorderWidthBottom(border == null ? 0 : border.width);
        if (border != null) cell.setBorderColorBottom(border.color);
        return this;
    }

    /**
     * Takes only DeviceRgb, where iText's setBackgroundColor accepts any Color, such as
     * DeviceCmyk.
     */
    public Cell setBackgroundColor(DeviceRgb color) { cell.setBackgroundColor(color.awt); return this; }

    public Cell setPadding(float padding) { cell.setPadding(padding); return this; }

    public Cell setPaddingLeft(float padding) { cell.setPaddingLeft(padding); return this; }

    public Cell add(IBlockElement element) { cell.addElement(element.toOpenPdf()); return this; }
}
