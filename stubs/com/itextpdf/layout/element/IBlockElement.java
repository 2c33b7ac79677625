// Stand-in for iText 7's IBlockElement: a block that turns into an OpenPDF element.
package com.itextpdf.layout.element;

public interface IBlockElement extends IElement {
    com.lowagie.text.Element toOpenPdf();
}
