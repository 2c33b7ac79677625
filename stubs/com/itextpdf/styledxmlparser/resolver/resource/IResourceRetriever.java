// Stand-in for iText 7's IResourceRetriever: how HtmlConverter gets the bytes of an image that is not a data: URI.
package com.itextpdf.styledxmlparser.resolver.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public interface IResourceRetriever {
    InputStream getInputStreamByUrl(URL url) throws IOException;

    byte[] getByteArrayByUrl(URL url) throws IOException;
}
