// Stand-in for iText 7's Image: an OpenPDF Image.
package com.itextpdf.layout.element;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.layout.properties.HorizontalAlignment;

public class Image implements IElement {
    public final com.lowagie.text.Image image;

    public Image(ImageData data) { image = com.lowagie.text.Image.getInstance(data.image); }

    public Image setMaxWidth(float width) {
        if (image.getScaledWidth() > width) image.scaleToFit(width, Float.MAX_VALUE);
        return this;
    }

    public void scaleToFit(float width, float height) { image.scaleToFit(width, height); }

    /**
     * This stub ignores the argument and always centres the image, unlike iText, which applies the
     * given alignment.
     */
    public void setHorizontalAlignment(HorizontalAlignment alignment) { image.setAlignment(com.lowagie.text.Image.MIDDLE); }
}
