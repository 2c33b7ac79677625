// Stand-in for iText 7's ImageData: a decoded OpenPDF Image.
package com.itextpdf.io.image;

public class ImageData {
    public final com.lowagie.text.Image image;

    ImageData(com.lowagie.text.Image image) { this.image = image; }
}
