/*
 * Tests of PegasusService's mail listing and single-mail preview against folders written by
 * PegasusSample. The listing test checks line-ending forms, a leading Received: header and a
 * message missing from the index. The preview tests check MIME decoding: quoted-printable text
 * with soft line breaks, base64 padding, inline images collected into a content-id map, and long
 * plain bodies kept line for line.
 */
package com.Valredex.Pegasusconverter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.Valredex.Pegasusconverter.service.PegasusService;

/** Listing and preview of sample mail. */
class SampleMailTest {

    @TempDir
    Path dir;

    /** Each mail is listed once, with LF, CRLF or a Received: line before From:; pass 2 still finds an unindexed one. */
    @Test
    void listsEveryMailOnce() throws Exception {
        int n = 0;
        // Three forms of the same three mails: unchanged LF, CRLF line ends, and a folded
        // Received: header placed before From:.
        for (UnaryOperator<String> form : List.<UnaryOperator<String>>of(m -> m, m -> m.replace("\n", "\r\n"),
                m -> "Received: from mx.example.net\n\tby mail.example.com; Mon, 15 Jan 2024 12:00:00 +0000\n" + m)) {
            Path root = dir.resolve("r" + n++);
            List<String> mails = List.of(1, 2, 3).stream().map(i -> form.apply(PegasusSample.plain("a@example.com",
                    "b@example.com", "Mail " + i, "Mon, 15 Jan 2024 12:00:00 +0000", "Short body " + i))).toList();
            PegasusSample.folder(root, "FOL1", "Inbox", mails);
            byte[] pmi = Files.readAllBytes(root.resolve("FOL1.PMI"));
            // The index holds a 128-byte header plus 8 bytes per mail, 152 bytes for three.
            // Cutting it to 144 drops mail 3's offset and length record while its bytes stay in
            // the PMM.
            Files.write(root.resolve("FOL1.PMI"), Arrays.copyOf(pmi, pmi.length - 8)); // mail 3 not indexed
            Map<String, Object> page = new PegasusService().loadEmailsMetadata(root.toString(), "FOL1", 0, 50);
            List<?> subjects = ((List<Map<String, Object>>) page.get("emails")).stream().map(e -> e.get("subject")).toList();
            // The subjects must come out in order and each exactly once, so the unindexed mail is
            // neither lost nor listed twice.
            assertEquals(List.of("Mail 1", "Mail 2", "Mail 3"), subjects);
        }
    }

    /** Base64 attachments keep their padding, the inline image is kept, QP decodes, body lines stay. */
    @Test
    void previewKeepsAttachmentsInlineImageAndText() throws Exception {
        byte[] pdf = "%PDF-1.4 tiny".getBytes(StandardCharsets.ISO_8859_1); // 13 bytes: base64 ends in "=="
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4 };             // 8 bytes: ends in "="
        // "li=\nne" is a quoted-printable soft line break that must join into "line". =3D in the
        // img src turns into '='.
        String mail = "From: a@example.com\nTo: b@example.com\nSubject: Offer\nDate: Mon, 15 Jan 2024 12:00:00 +0000\n"
                + "MIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"M\"\n\n"
                + "--M\nContent-Type: multipart/related; boundary=\"R\"\n\n"
                + "--R\nContent-Type: text/html; charset=UTF-8\nContent-Transfer-Encoding: quoted-printable\n\n"
                + "<html><body><p>Price 5=E2=82=AC, =E6=97=A5=E6=9C=AC=E8=AA=9E, see ?id=3D12ab for a long li=\nne.</p>\n"
                + "Tomorrow we meet<img src=3D\"cid:logo@x\"></body></html>\n"
                + "--R\nContent-Type: image/png\nContent-Transfer-Encoding: base64\nContent-ID: <logo@x>\n"
                + "Content-Disposition: inline; filename=\"logo.png\"\n\n" + Base64.getEncoder().encodeToString(png)
                + "\n--R--\n"
                + "--M\nContent-Type: application/pdf\nContent-Transfer-Encoding: base64\n"
                + "Content-Disposition: attachment; filename=\"a.pdf\"\n\n" + Base64.getEncoder().encodeToString(pdf)
                + "\n--M--\n";
        Path root = PegasusSample.folder(dir, "FOL1", "Inbox", List.of(mail));

        Map<String, Object> r = new PegasusService().loadSingleEmailBody(root.toString(), "FOL1", 0);

        String body = (String) r.get("body");
        assertTrue(body.contains("Price 5€, 日本語, see ?id=12ab for a long line."), body);
        assertTrue(body.contains("Tomorrow we meet"), body);
        // The preview body must hold no cid: reference; the image is served from the file named in
        // cidMap.
        assertFalse(body.contains("cid:"), body);
        Map<String, String> cid = (Map<String, String>) r.get("cidMap");
        assertArrayEquals(png, Files.readAllBytes(Path.of(cid.get("logo@x"))));
        List<Map<String, Object>> atts = (List<Map<String, Object>>) r.get("attachments");
        // Only the PDF counts as an attachment. The inline PNG goes to cidMap instead.
        assertEquals(1, atts.size());
        assertArrayEquals(pdf, Files.readAllBytes(Path.of((String) atts.get(0).get("filePath"))));
    }

    /** A plain body over 1,000 chars keeps its long prose lines. */
    @Test
    void longPlainBodyKeepsItsSentences() throws Exception {
        // The line is 66 characters plus LF; twenty of them make 1,340 characters, over the 1,000
        // mark.
        String line = "We went through the budget plan and agree with most of the points.";
        Path root = PegasusSample.folder(dir, "FOL1", "Inbox", List.of(PegasusSample.plain("a@example.com",
                "b@example.com", "Notes", "Mon, 15 Jan 2024 12:00:00 +0000", (line + "\n").repeat(20))));

        String body = (String) new PegasusService().loadSingleEmailBody(root.toString(), "FOL1", 0).get("body");

        // An exact match, apart from the trailing newline, shows no line was rewrapped, joined or
        // dropped.
        assertEquals((line + "\n").repeat(20).trim(), body);
    }
}
