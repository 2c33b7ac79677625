// Stand-in for iText 7's HorizontalAlignment.
package com.itextpdf.layout.properties;

public enum HorizontalAlignment { CENTER }
