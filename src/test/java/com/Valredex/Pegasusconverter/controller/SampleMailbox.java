/*
 * Writes, through PegasusSample, the mailbox the controller tests use: an Inbox with a plain mail,
 * an HTML mail carrying NOTES as notes.txt, and a raw multipart/related mail whose HTML shows LOGO
 * by Content-ID, plus a Sent Items with one reply and a readme.txt beside them. NOTES and LOGO are
 * kept as fields so the tests can compare the streamed bytes exactly.
 */
package com.Valredex.Pegasusconverter.controller;

import com.Valredex.Pegasusconverter.PegasusSample;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/** The Pegasus folder the MainController tests work on: an Inbox of three mails and a Sent Items of one. */
final class SampleMailbox {

    /**
     * ASCII bytes, so the streamed attachment can be compared byte for byte.
     */
    static final byte[] NOTES = "Trip notes: bring boots and a map.\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * Built once when the class loads; the raw Newsletter mail embeds these same bytes.
     */
    static final byte[] LOGO = png();

    private SampleMailbox() {
    }

    /** Writes Inbox (FOL00001) and Sent Items (FOL00002), plus a file that is not a .PMM, and returns dir. */
    static Path write(Path dir) throws IOException {
        // The third Inbox mail is raw MIME with '\n' line ends, and its base64 body uses
        // 76-character lines with '\n' separators to match; the image's Content-ID equals the cid:
        // reference in its HTML.
        PegasusSample.folder(dir, "FOL00001", "Inbox", List.of(
                PegasusSample.plain("Ann Example <ann@example.com>", "bob@example.com", "Quarterly report",
                        "Mon, 02 Mar 2026 10:15:00 +0000", "Numbers are up.\nSee you Monday."),
                PegasusSample.withAttachments("Ann Example <ann@example.com>", "bob@example.com", "Trip photos",
                        "Tue, 03 Mar 2026 11:00:00 +0000", "<p>Hello <b>Bob</b>, notes attached.</p>",
                        List.<Object[]>of(new Object[] {"notes.txt", "text/plain", NOTES})),
                "From: News Desk <news@example.org>\nTo: bob@example.com\nSubject: Newsletter\n"
                        + "Date: Wed, 04 Mar 2026 09:00:00 +0000\nMIME-Version: 1.0\n"
                        + "Content-Type: multipart/related; boundary=\"REL-b0undary\"\n\n"
                        + "--REL-b0undary\nContent-Type: text/html; charset=ISO-8859-1\n\n"
                        + "<p>Our new logo: <img src=\"cid:logo@example.org\"></p>\n"
                        + "--REL-b0undary\nContent-Type: image/png; name=\"logo.png\"\n"
                        + "Content-Transfer-Encoding: base64\nContent-ID: <logo@example.org>\n"
                        + "Content-Disposition: inline; filename=\"logo.png\"\n\n"
                        + Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(LOGO) + "\n"
                        + "--REL-b0undary--\n"));
        PegasusSample.folder(dir, "FOL00002", "Sent Items", List.of(
                PegasusSample.plain("Bob Sample <bob@example.com>", "ann@example.com", "Re: Quarterly report",
                        "Mon, 02 Mar 2026 12:00:00 +0000", "Great news, thanks.")));
        // A file that is not a .PMM, so the tests can check that it is skipped or refused.
        Files.writeString(dir.resolve("readme.txt"), "not a mailbox");
        return dir;
    }

    private static byte[] png() {
        try {
            // A 4×4 RGB image with one coloured pixel, which keeps the PNG small.
            BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
            img.setRGB(1, 1, 0x3366CC);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            // A static field initializer cannot throw checked exceptions, so the IOException is
            // wrapped.
            throw new UncheckedIOException(e);
        }
    }
}
