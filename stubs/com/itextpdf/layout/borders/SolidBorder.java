// Stand-in for iText 7's SolidBorder.
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.DeviceRgb;

public class SolidBorder extends Border {
    public SolidBorder(DeviceRgb color, float width) { super(color.awt, width); }
}
