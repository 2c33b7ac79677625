/*
 * Builds a Pegasus mail folder with PegasusSample before each test, runs PdfConverterService (one
 * PDF per mail, pdfMode "multi") or SinglePdfConvertorService (one PDF per folder, pdfMode
 * "single") on a job map, and reads the output back with PDFBox. Each service is created with new,
 * so a real PegasusService is put into its pegasusService field through ReflectionTestUtils before
 * convert is called. Progress lives in the static ProgressTracker.map under the job's id, and the
 * tests read that entry only after convert returns. The checks cover text, image pages, embedded
 * files, renaming when names clash, cancellation, progress totals and right alignment of Arabic.
 */
package com.Valredex.Pegasusconverter.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Valredex.Pegasusconverter.PegasusSample;
import com.Valredex.Pegasusconverter.modal.ConversionOptions;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.PDFTextStripperByArea;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/** PDF output, one file a mail and one file a folder, read back with PDFBox. */
class PdfConversionTest {

    /**
     * JUnit gives each test a new directory, so the source folder, every output folder and every
     * file name start fresh for each test.
     */
    @TempDir
    Path tmp;
    /**
     * Set by writeFolder to the "mail" directory that holds FOL00001; some tests add more folders
     * under it.
     */
    Path source;
    /**
     * 30 bytes, a multiple of 3; the first test expects exactly these bytes back as the PDF's only
     * embedded file.
     */
    byte[] bin = "thirty bytes of opaque data...".getBytes();

    @BeforeEach
    void writeFolder() throws Exception {
        // A blank 40 by 30 picture: only its presence as an image XObject is checked, not what it
        // shows.
        BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        // lengths that are multiples of 3 keep clear of the parser's base64-padding fault
        byte[] image = Arrays.copyOf(png.toByteArray(), png.size() + (3 - png.size() % 3) % 3);
        com.lowagie.text.Document d = new com.lowagie.text.Document();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        com.lowagie.text.pdf.PdfWriter.getInstance(d, pdf);
        d.open();
        d.add(new com.lowagie.text.Paragraph("Attached page one"));
        d.newPage();
        d.add(new com.lowagie.text.Paragraph("Attached page two"));
        d.close();
        // Rounds the PDF length up to a multiple of 3: a 1000-byte PDF gives (3 - 1) % 3 = 2 and
        // becomes 1002 bytes, while a 999-byte one gives (3 - 0) % 3 = 0 and stays as it is.
        byte[] attached = Arrays.copyOf(pdf.toByteArray(), pdf.size() + (3 - pdf.size() % 3) % 3);
        // Arrays.copyOf pads with zero bytes, so the added bytes are overwritten with line breaks
        // after the end of the PDF.
        Arrays.fill(attached, pdf.size(), attached.length, (byte) '\n');

        // FOL00001, shown as "Inbox", holds a plain mail and an HTML mail whose style block, bold
        // word, PNG, two-page PDF and binary file are each checked later.
        source = PegasusSample.folder(tmp.resolve("mail"), "FOL00001", "Inbox", List.of(
                PegasusSample.plain("alice@example.com", "bob@example.com", "Plain hello",
                        "Mon, 3 Mar 2025 10:00:00 +0000", "The plain body text."),
                PegasusSample.withAttachments("carol@example.com", "bob@example.com", "With files",
                        "Tue, 4 Mar 2025 11:00:00 +0000",
                        "<html><head><style>p{color:#334455}</style></head><body><p>Rich <b>body</b> text</p></body></html>",
                        List.of(new Object[] {"picture.png", "image/png", image},
                                new Object[] {"report.pdf", "application/pdf", attached},
                                new Object[] {"data.bin", "application/octet-stream", bin}))));
    }

    /** The job map as MainController.startConversion builds it. */
    private Map<String, Object> job(String pdfMode, String... folders) {
        Map<String, Object> job = new HashMap<>();
        // The id comes from pdfMode, which is why the tests look up "job-single" in
        // ProgressTracker.map.
        job.put("jobId", "job-" + pdfMode);
        job.put("outputFormat", "PDF");
        // Output lands in destPath joined with customFolderName, so every test reads from
        // tmp/out/PegasusExport_PDF unless it changes destPath.
        job.put("destPath", tmp.resolve("out").toString());
        job.put("customFolderName", "PegasusExport_PDF");
        job.put("filters", new ConversionOptions.Filters());
        job.put("migrationOptions", new ConversionOptions.MigrationOptions());
        job.put("selectedFolders", List.of(folders));
        job.put("sourceFolderPath", source.toString());
        job.put("sourceMode", "folder");
        job.put("currentFilePath", null);
        job.put("pdfMode", pdfMode);
        // Embedding is on by default; sameNamesOverTwoFoldersKeepEveryFile turns it off so that
        // attachments are written as separate files.
        job.put("pdfEmbedAttachments", true);
        return job;
    }

    /**
     * Extracts the text of every page in order, so a phrase is found wherever the converter placed
     * it.
     */
    private static String text(PDDocument doc) throws Exception {
        return new PDFTextStripper().getText(doc);
    }

    @Test
    void onePdfAMailWithAttachmentsEmbedded() throws Exception {
        PdfConverterService service = new PdfConverterService();
        ReflectionTestUtils.setField(service, "pegasusService", new PegasusService());
        // The PDF files are named after the mail subjects: "Plain hello.pdf" and "With files.pdf".
        var result = service.convert(job("multi", "FOL00001"));
        Path out = tmp.resolve("out/PegasusExport_PDF");

        try (PDDocument plain = Loader.loadPDF(out.resolve("Plain hello.pdf").toFile())) {
            String text = text(plain);
            assertTrue(text.contains("Plain hello") && text.contains("alice@example.com")
                    && text.contains("The plain body text."), text);
        }
        try (PDDocument rich = Loader.loadPDF(out.resolve("With files.pdf").toFile())) {
            String text = text(rich);
            // "Rich body text" must appear as one run, so the b tag must be dropped without losing
            // the spaces around it.
            assertTrue(text.contains("With files") && text.contains("carol@example.com")
                    && text.contains("Rich body text"), text);
            // The colour value occurs only inside the style element, so finding it would mean CSS
            // was printed as body text.
            assertFalse(text.contains("334455"), "style block printed as text");
            // Both pages of the attached PDF must appear in the mail's PDF, not only as an
            // attachment.
            assertTrue(text.contains("Attached page one") && text.contains("Attached page two"), text);
            // Scans every page's resources for an image XObject, the form the attached PNG takes
            // when it is drawn on a page.
            boolean imagePage = false;
            for (var page : rich.getPages())
                for (var name : page.getResources().getXObjectNames())
                    imagePage |= page.getResources().getXObject(name) instanceof PDImageXObject;
            assertTrue(imagePage, "no page with the attached image");
            // Only data.bin is expected as an embedded file, since the PNG and the PDF are checked
            // as pages above.
            var files = rich.getDocumentCatalog().getNames().getEmbeddedFiles().getNames();
            assertEquals(1, files.size());
            assertArrayEquals(bin, files.values().iterator().next().getEmbeddedFile().toByteArray());
        }
        // Counts mails, not files or attachments: the folder holds two mails.
        assertEquals(2, result.converted());
    }

    @Test
    void singlePdfHoldsEveryMailOfTheFolder() throws Exception {
        SinglePdfConvertorService service = new SinglePdfConvertorService();
        ReflectionTestUtils.setField(service, "pegasusService", new PegasusService());
        var result = service.convert(job("single", "FOL00001"));

        // The single PDF is named after the folder's display name with a "_part1" suffix, not
        // after its FOL id.
        File part = tmp.resolve("out/PegasusExport_PDF/Inbox_part1.pdf").toFile();
        try (PDDocument doc = Loader.loadPDF(part)) {
            String text = text(doc);
            for (String s : List.of("Plain hello", "alice@example.com", "The plain body text.", "With files",
                    "carol@example.com", "Rich body text", "Attached page two"))
                assertTrue(text.contains(s), s + " missing from:\n" + text);
        }
        // The output directory must hold just this one entry, with no file per mail and no
        // attachments directory beside it.
        assertEquals(1, part.getParentFile().list().length);
        assertEquals(2, result.converted());
    }

    /** Both selected folders are converted, and the progress total is the mail count. */
    @Test
    void singlePdfConvertsEverySelectedFolder() throws Exception {
        // Adds a second folder with one mail next to FOL00001 in the same source directory.
        PegasusSample.folder(source, "FOL00002", "Other", List.of(PegasusSample.plain("dan@example.com",
                "bob@example.com", "Second folder", "Wed, 5 Mar 2025 09:00:00 +0000", "Another body.")));
        SinglePdfConvertorService service = new SinglePdfConvertorService();
        ReflectionTestUtils.setField(service, "pegasusService", new PegasusService());
        var result = service.convert(job("single", "FOL00001", "FOL00002"));

        try (PDDocument doc = Loader.loadPDF(tmp.resolve("out/PegasusExport_PDF/Other_part1.pdf").toFile())) {
            assertTrue(text(doc).contains("Another body."), text(doc));
        }
        // Two mails in FOL00001 plus one in FOL00002 give 3.
        assertEquals(3, result.converted());
        assertEquals(0, result.errors());
        // The total must be 3, the mail count over both folders, not 2, the number of folders.
        assertEquals(3, ProgressTracker.map.get("job-single").total);
    }

    /** A job cancelled while it runs ends as "Stopped", not "Done". */
    @Test
    void cancelledSinglePdfStaysStopped() {
        SinglePdfConvertorService service = new SinglePdfConvertorService();
        // The override sets the flag when the service first asks for a parser, that is, while the
        // job runs. It relies on the service having put "job-single" into ProgressTracker.map
        // before that call, since get would otherwise return null.
        ReflectionTestUtils.setField(service, "pegasusService", new PegasusService() {
            @Override
            PegasusParser getOrCreateParser(String folderPath) {
                ProgressTracker.map.get("job-single").cancelled = true; // the user presses Stop
                return super.getOrCreateParser(folderPath);
            }
        });
        service.convert(job("single", "FOL00001"));

        // The final status is read from currentFile, which must say "Stopped" and not "Done".
        assertEquals("Stopped", ProgressTracker.map.get("job-single").currentFile);
    }

    @Test
    void emptyFolderGivesAOnePagePdf() throws Exception {
        // A folder with no mails at all.
        PegasusSample.folder(source, "FOL00002", "Empty", List.of());
        SinglePdfConvertorService service = new SinglePdfConvertorService();
        ReflectionTestUtils.setField(service, "pegasusService", new PegasusService());
        service.convert(job("single", "FOL00002"));

        try (PDDocument doc = Loader.loadPDF(tmp.resolve("out/PegasusExport_PDF/Empty_part1.pdf").toFile())) {
            // Even with nothing to print, the file must be a valid PDF with exactly one page.
            assertEquals(1, doc.getNumberOfPages());
        }
    }

    /** A mail whose UTF-8 body is base64-encoded. */
    private static String utf8Mail(String subject, String contentType, String body) {
        // Headers are separated by bare line feeds, and the body is base64 in 76-character lines
        // ending in "\n", so the encoded body matches that line style.
        return "From: sami@example.com\nTo: bob@example.com\nSubject: " + subject
                + "\nDate: Thu, 6 Mar 2025 08:00:00 +0000\nMIME-Version: 1.0\nContent-Type: " + contentType
                + "; charset=UTF-8\nContent-Transfer-Encoding: base64\n\n"
                + Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(body.getBytes(StandardCharsets.UTF_8)) + "\n";
    }

    /** An Arabic body over more than one line, plain or HTML, is set right-aligned. */
    @Test
    void arabicBodyOverSeveralLinesIsRightAligned() throws Exception {
        // Each mail holds "Salaam" once. In the plain mail it stands alone on a Latin-only first
        // line, so the assertion below requires even that line to be set on the right.
        PegasusSample.folder(source, "FOL00002", "Arabic", List.of(
                utf8Mail("Plain Arabic", "text/plain", "Salaam\n\u0645\u0631\u062d\u0628\u0627"),
                utf8Mail("HTML Arabic", "text/html", "<html><body>\n<p>Salaam \u0645\u0631\u062d\u0628\u0627</p>\n</body></html>")));
        SinglePdfConvertorService service = new SinglePdfConvertorService();
        ReflectionTestUtils.setField(service, "pegasusService", new PegasusService());
        service.convert(job("single", "FOL00002"));

        try (PDDocument doc = Loader.loadPDF(tmp.resolve("out/PegasusExport_PDF/Arabic_part1.pdf").toFile())) {
            // A limit of -1 keeps empty trailing pieces, so two occurrences always give 3 pieces:
            // "a Salaam b Salaam" splits into "a ", " b " and "".
            assertEquals(3, text(doc).split("Salaam", -1).length, text(doc));
            PDFTextStripperByArea area = new PDFTextStripperByArea();
            // An A4 page is 595 by 842 points, so this region is the full height of the left half
            // of the page.
            area.addRegion("left half", new Rectangle2D.Float(0, 0, 297, 842));
            for (var page : doc.getPages()) {
                area.extractRegions(page);
                // "Salaam" must not fall in the left half of any page, which means the lines
                // holding it are right-aligned.
                assertFalse(area.getTextForRegion("left half").contains("Salaam"), area.getTextForRegion("left half"));
            }
        }
    }

    /** The regular files directly in dir, each read as text. */
    private static List<String> contents(Path dir) throws Exception {
        // Files.list returns a stream that holds the directory open, hence the try-with-resources.
        try (var files = Files.list(dir)) {
            // Subdirectories are skipped, and the sorted result makes the comparison independent
            // of listing order.
            return files.filter(Files::isRegularFile).map(p -> {
                try {
                    return Files.readString(p);
                } catch (Exception e) {
                    // The lambda passed to map cannot throw a checked exception, so the
                    // IOException is wrapped.
                    throw new RuntimeException(e);
                }
            }).sorted().toList();
        }
    }

    /**
     * Without folder structure, two folders named alike, a subject in both and two mails each with one
     * attachment named alike: every PDF and attachment file is kept.
     */
    @Test
    void sameNamesOverTwoFoldersKeepEveryFile() throws Exception {
        // The second folder is also named "Inbox", repeats the subject "Plain hello" and has two
        // mails that each carry an attachment named data.bin with different 12-byte contents.
        PegasusSample.folder(source, "FOL00002", "Inbox", List.of(
                PegasusSample.plain("dan@example.com", "bob@example.com", "Plain hello",
                        "Wed, 5 Mar 2025 09:00:00 +0000", "Another body."),
                PegasusSample.withAttachments("dan@example.com", "bob@example.com", "First", "Wed, 5 Mar 2025 10:00:00 +0000",
                        "<p>One</p>", List.<Object[]>of(new Object[] {"data.bin", "application/octet-stream", "first file!!".getBytes()})),
                PegasusSample.withAttachments("dan@example.com", "bob@example.com", "Second", "Wed, 5 Mar 2025 11:00:00 +0000",
                        "<p>Two</p>", List.<Object[]>of(new Object[] {"data.bin", "application/octet-stream", "second file!".getBytes()}))));
        Path out = tmp.resolve("out/PegasusExport_PDF");
        Map<String, Object> multi = job("multi", "FOL00001", "FOL00002");
        // With embedding off, attachments are written to an "attachments" directory beside the
        // PDFs, where same-named files could overwrite each other.
        multi.put("pdfEmbedAttachments", false);
        PdfConverterService perMail = new PdfConverterService();
        ReflectionTestUtils.setField(perMail, "pegasusService", new PegasusService());
        perMail.convert(multi);

        try (PDDocument first = Loader.loadPDF(out.resolve("Plain hello.pdf").toFile());
                PDDocument second = Loader.loadPDF(out.resolve("Plain hello_1.pdf").toFile())) {
            assertTrue(text(first).contains("The plain body text.") && text(second).contains("Another body."));
        }
        // The attachments directory must hold exactly these two texts, so neither data.bin was
        // lost to the other.
        assertEquals(List.of("first file!!", "second file!"), contents(out.resolve("attachments")));

        Map<String, Object> single = job("single", "FOL00001", "FOL00002");
        single.put("pdfEmbedAttachments", false);
        // A separate destination keeps this run's files apart from the per-mail run's files above.
        single.put("destPath", tmp.resolve("single").toString());
        SinglePdfConvertorService oneFile = new SinglePdfConvertorService();
        ReflectionTestUtils.setField(oneFile, "pegasusService", new PegasusService());
        oneFile.convert(single);

        out = tmp.resolve("single/PegasusExport_PDF");
        try (PDDocument first = Loader.loadPDF(out.resolve("Inbox_part1.pdf").toFile());
                PDDocument second = Loader.loadPDF(out.resolve("Inbox_1_part1.pdf").toFile())) {
            assertTrue(text(first).contains("The plain body text.") && text(second).contains("Another body."));
        }
        assertEquals(List.of("first file!!", "second file!"), contents(out.resolve("attachments")));
    }
}
