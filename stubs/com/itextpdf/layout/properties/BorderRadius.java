// Stand-in for iText 7's BorderRadius.
package com.itextpdf.layout.properties;

public class BorderRadius {
    public final float radius;

    public BorderRadius(float radius) { this.radius = radius; }
}
