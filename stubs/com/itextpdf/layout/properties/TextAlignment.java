// Stand-in for iText 7's TextAlignment.
package com.itextpdf.layout.properties;

public enum TextAlignment { RIGHT }
