// Stand-in for iText 7's DefaultResourceRetriever. Unlike iText's it fetches nothing: no URL is read from the
// network or from disk, so such images are left out.
package com.itextpdf.styledxmlparser.resolver.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DefaultResourceRetriever implements IResourceRetriever {
    @Override
    public InputStream getInputStreamByUrl(URL url) throws IOException { return null; }

    @Override
    public byte[] getByteArrayByUrl(URL url) throws IOException { return null; }
}
