// Stand-in for iText 7's DocumentRenderer: layout.Document goes on after copied pages by itself.
package com.itextpdf.layout.renderer;

import com.itextpdf.layout.Document;

public class DocumentRenderer {
    public DocumentRenderer(Document document) { }
}
