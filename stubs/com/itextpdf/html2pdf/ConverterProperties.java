// Stand-in for iText 7's ConverterProperties: what HtmlConverter uses for images and fonts.
package com.itextpdf.html2pdf;

import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.styledxmlparser.resolver.resource.IResourceRetriever;

public class ConverterProperties {
    IResourceRetriever retriever;
    FontProvider fontProvider;

    /** Relative URLs are never resolved, so the base URI is not needed. */
    public void setBaseUri(String baseUri) { }

    public void setResourceRetriever(IResourceRetriever retriever) { this.retriever = retriever; }

    public void setFontProvider(FontProvider fontProvider) { this.fontProvider = fontProvider; }
}
