// Stand-in for iText 7's IElement: anything a layout Document takes.
package com.itextpdf.layout.element;

public interface IElement {
}
