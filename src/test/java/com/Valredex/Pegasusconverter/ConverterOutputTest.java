/*
 * End-to-end tests of the converter services. Each test builds a one-folder Pegasus mailbox with
 * PegasusSample and runs a converter through run(), which fills a job map and calls the service's
 * convert method by reflection. The tests then read the files written under the output directory.
 * They check file naming, text that must not be decoded twice, Cc handling, HTML sanitising, CSV
 * formula handling, same-named attachments and PST bodies. Every converter gets a fresh
 * PegasusService and its own source and output directories under the shared temp directory.
 */
package com.Valredex.Pegasusconverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.apache.poi.hsmf.MAPIMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

import com.Valredex.Pegasusconverter.modal.ConversionOptions;
import com.Valredex.Pegasusconverter.service.CsvConverterService;
import com.Valredex.Pegasusconverter.service.EmlConverterService;
import com.Valredex.Pegasusconverter.service.HtmlConverterService;
import com.Valredex.Pegasusconverter.service.MboxConverterService;
import com.Valredex.Pegasusconverter.service.MdConverterService;
import com.Valredex.Pegasusconverter.service.MbxConverterService;
import com.Valredex.Pegasusconverter.service.MsgConverterService;
import com.Valredex.Pegasusconverter.service.PdfConverterService;
import com.Valredex.Pegasusconverter.service.PegasusService;
import com.Valredex.Pegasusconverter.service.PstConverterService;
import com.Valredex.Pegasusconverter.service.RtfConverterService;
import com.Valredex.Pegasusconverter.service.SinglePdfConvertorService;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/** EML, HTML, MBOX, MBX, CSV, PST, RTF, MSG and PDF output. */
class ConverterOutputTest {

    /**
     * The readable text that the parser must produce from QP_TEXT. Assertions look for this exact
     * string in the output.
     */
    static final String TEXT = "Price 5€, 日本語, ?id=12ab";
    /**
     * LF line ends and one fixed date. Every date-naming assertion expects 2024-01-15 from this
     * Date header.
     */
    static final String HEAD = "From: a@example.com\nTo: b@example.com\nSubject: Offer\n"
            + "Date: Mon, 15 Jan 2024 12:00:00 +0000\nMIME-Version: 1.0\n";
    /**
     * QP_TEXT is TEXT in quoted-printable form. Here =3D stands for '=', so a single decode gives
     * "?id=12ab". Decoding a second time would turn "=12" into one control byte and the TEXT check
     * would fail.
     */
    static final String QP_TEXT = "Price 5=E2=82=AC, =E6=97=A5=E6=9C=AC=E8=AA=9E, ?id=3D12ab";
    /**
     * The second body line begins with "From ", which an mbox writer must escape so it is not read
     * as a new message.
     */
    static final String PLAIN = HEAD + "Content-Type: text/plain; charset=UTF-8\n"
            + "Content-Transfer-Encoding: quoted-printable\n\n" + QP_TEXT + "\nFrom here on we talk.\n";

    /**
     * JUnit makes a fresh directory for each test. run() puts src-<format> and out-<format> under
     * it, so converters in one test do not share files.
     */
    @TempDir
    Path dir;

    /** A blank "to" date lets mail through, date naming uses the mail's date, EML text is not decoded twice. */
    @Test
    void emlAndHtmlKeepTextAndNameByDate() throws Exception {
        // The mail's date, 2024-01-15, is after dateFrom. A blank dateTo has to mean no upper
        // bound; if the mail were filtered out, no file would be written and eml[0] would throw.
        ConversionOptions.Filters filters = new ConversionOptions.Filters();
        filters.setDateFrom("2024-01-01");
        filters.setDateTo("");
        ConversionOptions.MigrationOptions opts = new ConversionOptions.MigrationOptions();
        opts.setUseDateBasedNaming(true);

        // One plain mail with no attachments gives one output file, so index 0 is that mail's
        // file.
        File[] eml = run(new EmlConverterService(), "EML", filters, opts, PLAIN);
        File[] html = run(new HtmlConverterService(), "HTML", filters, opts, PLAIN);

        assertEquals("2024-01-15_Offer.eml", eml[0].getName());
        assertEquals("2024-01-15_Offer.html", html[0].getName());
        // Jakarta Mail decodes the transfer encoding once. Finding TEXT in the result shows the
        // converter wrote the encoding and the text consistently.
        Object content = new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(eml[0])).getContent();
        assertTrue(content.toString().contains(TEXT), content.toString());
    }

    /** Body lines beginning with "From " are escaped, and the text is not decoded twice. */
    @Test
    void mboxEscapesFromLinesAndKeepsText() throws Exception {
        File[] out = run(new MboxConverterService(), "MBOX", null, null, PLAIN);

        List<String> lines = Files.readAllLines(out[0].toPath(), StandardCharsets.UTF_8);
        // Only the envelope line may start with "From ". The body's "From here on" must appear as
        // ">From here on".
        assertEquals(1, lines.stream().filter(l -> l.startsWith("From ")).count(), String.join("\n", lines));
        byte[] mbox = Files.readAllBytes(out[0].toPath());
        // ISO-8859-1 maps each byte to one char, so the index of the first LF is also a byte
        // offset. The MIME parse then starts just past the envelope line.
        int start = new String(mbox, StandardCharsets.ISO_8859_1).indexOf('\n') + 1;
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()),
                new java.io.ByteArrayInputStream(Arrays.copyOfRange(mbox, start, mbox.length)));
        String body = msg.getContent().toString();
        assertTrue(body.contains(TEXT) && body.contains(">From here on"), body);
    }

    /** A mail's Cc is written after To:, and a mail without one gets no Cc line. */
    @Test
    void mboxKeepsCc() throws Exception {
        String cc = "Cc: Carol Singer <carol@example.net>, dave@example.net\n";
        // Two mails: the first has a two-address Cc header placed before To:, and the second has
        // none. One Cc line in the whole mbox shows the second mail gets no empty Cc.
        File[] out = run(new MboxConverterService(), "MBOX", null, null, PLAIN.replace("To:", cc + "To:"), PLAIN);

        List<String> lines = Files.readAllLines(out[0].toPath(), StandardCharsets.UTF_8);
        List<String> ccLines = lines.stream().filter(l -> l.startsWith("Cc:")).toList();
        assertEquals(1, ccLines.size(), String.join("\n", lines));
        // The line above the Cc line must be the To: line, which checks that Cc is written after
        // To.
        assertEquals("To: b@example.com", lines.get(lines.indexOf(ccLines.get(0)) - 1));
        assertTrue(ccLines.get(0).contains("carol@example.net") && ccLines.get(0).contains("dave@example.net"));
    }

    /** EML and HTML keep a mail's Cc. */
    @Test
    void emlAndHtmlKeepCc() throws Exception {
        String mail = PLAIN.replace("To:", "Cc: carol@example.net\nTo:");
        File[] eml = run(new EmlConverterService(), "EML", null, null, mail);
        File[] html = run(new HtmlConverterService(), "HTML", null, null, mail);
        File[] md = run(new MdConverterService(), "MD", null, null, mail);

        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(eml[0]));
        // getHeader joins every Cc header with commas, so a duplicated header would fail this
        // equality.
        assertEquals("carol@example.net", m.getHeader("Cc", ","));
        // The address must appear as element text in the HTML page.
        assertTrue(Files.readString(html[0].toPath()).contains(">carol@example.net<"));
        assertTrue(Files.readString(md[0].toPath()).contains("**Cc:** carol@example.net"));
    }

    /** The HTML page keeps the mail's formatting, links and inline image, without its script and event handler. */
    @Test
    void htmlKeepsFormattingWithoutScripts() throws Exception {
        // The source has a script in head, an onclick handler, an inline style, a link and a cid:
        // image.
        File[] out = run(new HtmlConverterService(), "HTML", null, null, HEAD + "Content-Type: text/html; charset=UTF-8\n\n"
                + "<html><head><script>var visits = 1;</script></head><body><p style=\"color:#336699\">Hello <b>Bob</b>, "
                + "see <a href=\"https://example.com/offer\" onclick=\"count()\">our offer</a>.</p>"
                + "<img src=\"cid:logo@example.com\" alt=\"Logo\"></body></html>\n");

        String page = Files.readString(out[0].toPath());
        assertTrue(!page.contains("<script") && !page.contains("visits") && !page.contains("onclick"), page);
        // The kept fragments must match the source exactly, apart from the removed onclick. The
        // style, href, cid: src and alt attributes survive unchanged.
        for (String kept : List.of("<p style=\"color:#336699\">Hello <b>Bob</b>, see <a href=\"https://example.com/offer\">our offer</a>.</p>",
                "<img src=\"cid:logo@example.com\" alt=\"Logo\">"))
            assertTrue(page.contains(kept), page);
    }

    /** CSV fields that start like a formula are shown as text; two mails' attachments of one name are both kept. */
    @Test
    void csvNeutralisesFormulasAndKeepsSameNamedAttachments() throws Exception {
        // Three mails: a subject starting with '=', then two reports that each attach a file named
        // report.pdf.
        File[] out = run(new CsvConverterService(), "CSV", null, null,
                PLAIN.replace("Subject: Offer", "Subject: === Weekly digest ==="), report("March"), report("April"));

        String csv = Files.readString(Arrays.stream(out).filter(f -> f.getName().endsWith(".csv")).findFirst().orElseThrow().toPath());
        // The formula-like subject is written with a leading apostrophe, as a field of its own
        // between commas.
        assertTrue(csv.contains(",'=== Weekly digest ===,"), csv);
        // The second report.pdf becomes report_1.pdf. The March-then-April contents show the first
        // mail keeps the plain name.
        assertEquals(List.of("March", "April"), attachments(out, "report.pdf", "report_1.pdf"));
    }

    /** MBX writes the parser's text as it is, the mail's Cc, and keeps two mails' attachments of one name. */
    @Test
    void mbxKeepsTextCcAndSameNamedAttachments() throws Exception {
        // The mails are a plain QP mail with Cc, a second plain mail, an HTML mail holding escaped
        // entities, and two reports with same-named attachments.
        File[] out = run(new MbxConverterService(), "MBX", null, null, PLAIN.replace("To:", "Cc: carol@example.net\nTo:"),
                PegasusSample.plain("a@example.com", "b@example.com", "Meeting", "Mon, 15 Jan 2024 12:00:00 +0000",
                        "Meeting moved to Friday at noon"),
                HEAD + "Content-Type: text/html; charset=UTF-8\n\n<p>Write &lt;b&gt; for bold.</p>\n",
                report("March"), report("April"));

        String mbox = Files.readString(Arrays.stream(out).filter(f -> f.getName().endsWith(".mbox")).findFirst().orElseThrow().toPath());
        // The HTML part must appear with &lt; and &gt; still escaped, so MBX writes the parser's
        // text without unescaping it.
        for (String part : List.of(TEXT, "Meeting moved to Friday at noon", "<p>Write &lt;b&gt; for bold.</p>", "Cc: carol@example.net"))
            assertTrue(mbox.contains(part), part + " not in:\n" + mbox);
        assertEquals(List.of("March", "April"), attachments(out, "report.pdf", "report_1.pdf"));
    }

    /**
     * Each report's attachment bytes are the month name, so a file's content shows which mail it
     * came from.
     */
    private static String report(String month) {
        return PegasusSample.withAttachments("a@example.com", "b@example.com", "Report " + month,
                "Mon, 15 Jan 2024 12:00:00 +0000", "<p>Figures attached.</p>",
                List.<Object[]>of(new Object[] {"report.pdf", "application/pdf", month.getBytes()}));
    }

    /** The contents of the named files among those written. */
    private static List<String> attachments(File[] out, String... names) throws Exception {
        // Names are read in the order given. orElseThrow fails the test when a named file was not
        // written.
        List<String> texts = new java.util.ArrayList<>();
        for (String name : names)
            texts.add(Files.readString(Arrays.stream(out).filter(f -> f.getName().equals(name)).findFirst().orElseThrow().toPath()));
        return texts;
    }

    /** The PST's HTML body is the parser's decoded text, not decoded a second time. */
    @Test
    void pstKeepsHtmlText() throws Exception {
        // The HTML body is quoted-printable, so the PST check also fails if the text is decoded
        // twice.
        File[] pst = run(new PstConverterService(), "PST", null, null, HEAD + "Content-Type: text/html; charset=UTF-8\n"
                + "Content-Transfer-Encoding: quoted-printable\n\n<html><body><p>" + QP_TEXT + "</p></body></html>\n");

        // The test reads the PST output as a ZIP holding one MSG entry per mail under the folder
        // name, and parses it with Apache POI.
        try (ZipFile zip = new ZipFile(pst[0]);
             MAPIMessage m = new MAPIMessage(zip.getInputStream(zip.getEntry("Inbox/1.msg")))) {
            assertTrue(m.getHtmlBody().contains(TEXT), m.getHtmlBody());
        }
    }

    /** An inline image keeps its cid: reference in the PST's HTML body and is attached with that content id. */
    @Test
    void pstKeepsInlineImageCid() throws Exception {
        String cid = "logo123@shop.example.de";
        File[] pst = run(new PstConverterService(), "PST", null, null, HEAD
                + "Content-Type: multipart/related; boundary=\"rel\"\n\n--rel\nContent-Type: text/html; charset=UTF-8\n\n"
                + "<html><body><img src=\"cid:" + cid + "\"></body></html>\n--rel\nContent-Type: image/png; name=\"logo.png\"\n"
                + "Content-Transfer-Encoding: base64\nContent-ID: <" + cid + ">\nContent-Disposition: inline; filename=\"logo.png\"\n\n"
                + "iVBORw0KGgo=\n--rel--\n");

        try (ZipFile zip = new ZipFile(pst[0]);
             MAPIMessage m = new MAPIMessage(zip.getInputStream(zip.getEntry("Inbox/1.msg")))) {
            assertTrue(m.getHtmlBody().contains("src=\"cid:" + cid + "\""), m.getHtmlBody());
            // The inline image must be among the attachments with the same content id the HTML
            // refers to, so the cid: link still resolves.
            assertTrue(Arrays.stream(m.getAttachmentFiles()).anyMatch(a -> a.getAttachContentId() != null
                    && cid.equals(a.getAttachContentId().getValue())));
        }
    }

    /** Date-based naming takes yyyy-MM-dd from the mail's date (single PDF: the attachments folder of a mail). */
    @Test
    void rtfMsgAndPdfNameByDate() throws Exception {
        ConversionOptions.MigrationOptions opts = new ConversionOptions.MigrationOptions();
        opts.setUseDateBasedNaming(true);
        // Two attachments make the PDF converters write an attachments folder. That folder's name
        // is what the single-PDF check matches.
        String mail = PegasusSample.withAttachments("a@example.com", "b@example.com", "Offer",
                "Mon, 15 Jan 2024 12:00:00 +0000", "<p>Hello</p>",
                List.of(new Object[] {"a.txt", "text/plain", "abc".getBytes()},
                        new Object[] {"b.txt", "text/plain", "def".getBytes()}));

        // The format passed to run() is the class's simple name, so the four converters get
        // separate source and output directories.
        for (Object converter : List.of(new RtfConverterService(), new MsgConverterService(), new PdfConverterService(),
                new SinglePdfConvertorService())) {
            // Each path is given as parent folder plus file name, so a date-named folder counts as
            // a match as well as a date-named file.
            List<String> names = Arrays.stream(run(converter, converter.getClass().getSimpleName(), null, opts, mail))
                    .map(f -> f.getParentFile().getName() + "/" + f.getName()).toList();
            assertTrue(names.stream().anyMatch(n -> n.contains("2024-01-15_Offer")), names.toString());
        }
    }

    /** Converts a one-folder mailbox as MainController.startConversion starts a job; returns the files written. */
    private File[] run(Object converter, String format, ConversionOptions.Filters filters,
                       ConversionOptions.MigrationOptions opts, String... mails) throws Exception {
        // PegasusSample.folder appends to CACHE.PM. Running the same format twice in one test
        // would add a second folder line to this directory.
        Path src = dir.resolve("src-" + format);
        PegasusSample.folder(src, "FOL1", "Inbox", List.of(mails));
        PegasusService pegasus = new PegasusService();
        // The private pegasusService field is set the way Spring would inject it, because the
        // converters are created with new here.
        ReflectionTestUtils.setField(converter, "pegasusService", pegasus);
        Path dest = dir.resolve("out-" + format);
        Map<String, Object> job = new HashMap<>();
        job.put("jobId", UUID.randomUUID().toString());
        job.put("outputFormat", format);
        job.put("destPath", dest.toString());
        // PegasusService picks a folder name under dest starting from PegasusExport_<format>.
        job.put("customFolderName", pegasus.resolveUniqueFolderName(dest.toString(), "PegasusExport_" + format));
        job.put("filters", filters);
        job.put("migrationOptions", opts);
        job.put("selectedFolders", List.of("FOL1"));
        job.put("sourceFolderPath", src.toString());
        job.put("sourceMode", "folder");
        job.put("pdfEmbedAttachments", false);
        // The walk below runs right after convert returns, so the test relies on all output being
        // on disk by then.
        ReflectionTestUtils.invokeMethod(converter, "convert", job);
        // Every regular file at any depth is returned. Tests either look files up by name or have
        // exactly one.
        try (var files = Files.walk(dest)) {
            return files.filter(Files::isRegularFile).map(Path::toFile).toArray(File[]::new);
        }
    }
}
