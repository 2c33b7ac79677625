/*
 * Keeps only name, bytes, content id and headers, unlike Aspose.Email's richer Attachment.
 */
package com.aspose.email;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

/** Stand-in for the Aspose.Email library's Attachment: a name, the bytes, an optional content id and headers. */
public class Attachment {

    final String name;
    final byte[] data;
    String contentId;
    private final HeaderCollection headers = new HeaderCollection();

    public Attachment(InputStream content, String name) throws IOException {
        this.data = content.readAllBytes();
        this.name = name;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public HeaderCollection getHeaders() {
        return headers;
    }

    public static class HeaderCollection extends LinkedHashMap<String, String> {
        public void add(String name, String value) {
            put(name, value);
        }
    }
}
