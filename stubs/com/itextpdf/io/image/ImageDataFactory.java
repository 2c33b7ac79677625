// Stand-in for iText 7's ImageDataFactory: OpenPDF decodes PNG, JPEG, GIF, BMP and TIFF, and throws on anything else.
package com.itextpdf.io.image;

import java.io.IOException;

public final class ImageDataFactory {
    private ImageDataFactory() { }

    public static ImageData create(byte[] bytes) throws IOException {
        return new ImageData(com.lowagie.text.Image.getInstance(bytes));
    }
}
