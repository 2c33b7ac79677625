// Stand-in for iText 7's AreaBreakType.
package com.itextpdf.layout.properties;

public enum AreaBreakType { NEXT_PAGE }
