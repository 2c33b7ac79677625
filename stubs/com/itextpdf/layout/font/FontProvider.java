// Stand-in for iText 7's FontProvider: the fonts HTML is set in (see DefaultFontProvider).
package com.itextpdf.layout.font;

public class FontProvider {
}
