// Stand-in for iText 7's Table: an OpenPDF PdfPTable; the table's background, outer border and corner radius
// are drawn by a table event.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.properties.BorderRadius;
import com.itextpdf.layout.properties.UnitValue;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import java.awt.Color;

public class Table implements IBlockElement {
    private final PdfPTable table;
    private Color background;
    private Border border;
    private float radius;

    public Table(UnitValue[] columnWidths) {
        float[] widths = new float[columnWidths.length];
        for (int i = 0; i < widths.length; i++) widths[i] = columnWidths[i].value;
        table = new PdfPTable(widths);
    }

    public Table(int numColumns) { table = new PdfPTable(numColumns); }

    public Table useAllAvailableWidth() { table.setWidthPercentage(100); return this; }

    public Table setBackgroundColor(DeviceRgb color) { background = color.awt; return this; }

    public Table setBorder(Border border) { this.border = border; return this; }

    /**
     * Unlike iText's setBorderRadius, which returns the table, this one returns nothing; the
     * radius rounds both the background and the outer border drawn by the table event.
     */
    public void setBorderRadius(BorderRadius radius) { this.radius = radius.radius; }

    public void addCell(Cell cell) { table.addCell(cell.cell); }

    @Override
    public Element toOpenPdf() {
        table.setTableEvent((t, widths, heights, headerRows, rowStart, canvases) -> {
            float x = widths[0][0], y = heights[heights.length - 1];
            float w = widths[0][widths[0].length - 1] - x, h = heights[0] - y;
            if (background != null) {
                PdfContentByte cb = canvases[PdfPTable.BASECANVAS];
                cb.setColorFill(background);
                cb.roundRectangle(x, y, w, h, radius);
                cb.fill();
            }
            if (border != null && border.width > 0) {
                PdfContentByte cb = canvases[PdfPTable.LINECANVAS];
                cb.setColorStroke(border.color);
                cb.setLineWidth(border.width);
                cb.roundRectangle(x, y, w, h, radius);
                cb.stroke();
            }
        });
        return table;
    }
}
