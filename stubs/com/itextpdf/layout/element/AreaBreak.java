// Stand-in for iText 7's AreaBreak: layout.Document starts a new OpenPDF page for it.
package com.itextpdf.layout.element;

import com.itextpdf.layout.properties.AreaBreakType;

public class AreaBreak implements IElement {
    public AreaBreak(AreaBreakType type) { }
}
