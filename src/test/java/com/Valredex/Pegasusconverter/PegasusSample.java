package com.Valredex.Pegasusconverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;

/**
 * Writes a small Pegasus Mail folder for the tests: CACHE.PM with a "Name","CODE.PMM" line a
 * folder, and a .PMI index (128-byte header, big-endian offset and length records) beside a .PMM
 * (128-byte NUL header, then the messages back to back, LF line ends).
 */
public final class PegasusSample {

    public static final String BOUNDARY = "MIX-b0undary";

    private PegasusSample() {
    }

    /** Adds one folder under root and returns root. */
    public static Path folder(Path root, String code, String name, List<String> messages) throws IOException {
        Files.createDirectories(root);
        Files.writeString(root.resolve("CACHE.PM"), "\"" + name + "\",\"" + code + ".PMM\"\n",
                StandardCharsets.ISO_8859_1, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        ByteArrayOutputStream pmm = new ByteArrayOutputStream();
        pmm.write(new byte[128]);
        ByteBuffer pmi = ByteBuffer.allocate(128 + 8 * messages.size());
        pmi.position(128);
        for (String m : messages) {
            byte[] b = m.getBytes(StandardCharsets.ISO_8859_1);
            pmi.putInt(pmm.size()).putInt(b.length);
            pmm.write(b);
        }
        Files.write(root.resolve(code + ".PMM"), pmm.toByteArray());
        Files.write(root.resolve(code + ".PMI"), pmi.array());
        return root;
    }

    /** A plain-text message, its body in ISO-8859-1. */
    public static String plain(String from, String to, String subject, String date, String body) {
        return headers(from, to, subject, date) + "Content-Type: text/plain; charset=ISO-8859-1\n\n" + body + "\n";
    }

    /** An HTML message with attachments, each given as {file name, content type, bytes}. */
    public static String withAttachments(String from, String to, String subject, String date, String html,
                                         List<Object[]> attachments) {
        StringBuilder sb = new StringBuilder(headers(from, to, subject, date));
        sb.append("Content-Type: multipart/mixed; boundary=\"").append(BOUNDARY).append("\"\n\n");
        sb.append("--").append(BOUNDARY).append("\nContent-Type: text/html; charset=ISO-8859-1\n\n")
                .append(html).append("\n");
        for (Object[] a : attachments) {
            sb.append("--").append(BOUNDARY).append("\nContent-Type: ").append(a[1]).append("; name=\"")
                    .append(a[0]).append("\"\nContent-Transfer-Encoding: base64\n")
                    .append("Content-Disposition: attachment; filename=\"").append(a[0]).append("\"\n\n")
                    .append(Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString((byte[]) a[2])).append("\n");
        }
        return sb.append("--").append(BOUNDARY).append("--\n").toString();
    }

    private static String headers(String from, String to, String subject, String date) {
        return "From: " + from + "\nTo: " + to + "\nSubject: " + subject + "\nDate: " + date
                + "\nMIME-Version: 1.0\n";
    }
}
