// Stand-in for iText 7's DeviceRgb: an RGB colour, handed to OpenPDF as a java.awt.Color.
package com.itextpdf.kernel.colors;

public class DeviceRgb {
    public final java.awt.Color awt;

    public DeviceRgb(int r, int g, int b) { awt = new java.awt.Color(r, g, b); }
}
