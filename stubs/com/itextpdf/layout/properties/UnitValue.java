// Stand-in for iText 7's UnitValue: relative column widths for OpenPDF's PdfPTable.
package com.itextpdf.layout.properties;

public class UnitValue {
    public final float value;

    private UnitValue(float value) { this.value = value; }

    public static UnitValue[] createPercentArray(float[] values) {
        UnitValue[] result = new UnitValue[values.length];
        for (int i = 0; i < values.length; i++) result[i] = new UnitValue(values[i]);
        return result;
    }
}
