/*
 * Calls the MSG, PST and RTF converter services directly, without Spring, on a source folder
 * written by PegasusSample, and reads the results back with Apache POI, a ZIP reader and the Swing
 * RTF reader. job() writes the source and returns the settings map that each service's convert
 * takes, and withParser supplies the parser those services would otherwise receive by injection.
 * outputs finds the written files under the out folder by glob. The last test converts a text
 * attachment to PDF through AsposeAttachmentConverter and reads the result with PDFBox.
 */
package com.Valredex.Pegasusconverter.service;

import com.Valredex.Pegasusconverter.PegasusSample;
import com.Valredex.Pegasusconverter.modal.ConversionOptions;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hsmf.MAPIMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

import javax.swing.text.rtf.RTFEditorKit;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** MSG, PST and RTF conversion of a small Pegasus folder, and attachment-to-PDF, through the services. */
class AsposeConvertersTest {

    /**
     * A new temporary folder for each test; the source and the output both sit under it.
     */
    @TempDir
    Path tmp;
    /**
     * Used as the mail's To value; the RTF test appends a Cc line to it before job() runs.
     */
    String to = "Bob Jones <bob@example.com>";

    /** A folder "Inbox" with one HTML mail carrying notes.txt; returns the job map as MainController builds it. */
    private Map<String, Object> job(String format) throws Exception {
        // Written under src; the folder code is what selectedFolders picks below.
        Path src = PegasusSample.folder(tmp.resolve("src"), "FOL00001", "Inbox", List.of(
                PegasusSample.withAttachments("Alice Smith <alice@example.com>", to,
                        "Quarterly report", "Mon, 06 Jan 2025 10:15:00 +0000",
                        "<html><body><p>Please find the report attached.</p></body></html>",
                        List.<Object[]>of(new Object[] { "notes.txt", "text/plain", "Hello notes".getBytes() }))));
        Map<String, Object> job = new HashMap<>();
        // A random job id on each call.
        job.put("jobId", UUID.randomUUID().toString());
        job.put("outputFormat", format);
        job.put("destPath", tmp.resolve("out").toString());
        // Output goes into this subfolder of destPath.
        job.put("customFolderName", "PegasusExport_" + format);
        // Default filters and migration options, so no mail is held back by a choice.
        job.put("filters", new ConversionOptions.Filters());
        job.put("migrationOptions", new ConversionOptions.MigrationOptions());
        job.put("selectedFolders", List.of("FOL00001"));
        job.put("sourceFolderPath", src.toString());
        // The source is a folder, so the file-mode entries below are null.
        job.put("sourceMode", "folder");
        job.put("currentFilePath", null);
        job.put("pdfMode", null);
        job.put("pdfEmbedAttachments", null);
        return job;
    }

    private static <T> T withParser(T service) {
        // Created with new, the service has nothing injected, so its private pegasusService is set
        // by reflection; without this the field stays null.
        ReflectionTestUtils.setField(service, "pegasusService", new PegasusService());
        return service;
    }

    private List<Path> outputs(String glob) throws Exception {
        try (Stream<Path> s = Files.walk(tmp.resolve("out"))) {
            return s.filter(p -> p.getFileSystem().getPathMatcher("glob:**/" + glob).matches(p)).toList();
        }
    }

    private static void assertMsg(InputStream in) throws Exception {
        try (MAPIMessage m = new MAPIMessage(in)) {
            assertEquals("Quarterly report", m.getSubject());
            // The sender chunk holds only the address, without the display name.
            assertEquals("alice@example.com", m.getMainChunks().getEmailFromChunk().getValue());
            assertEquals("bob@example.com", m.getRecipientEmailAddress());
            assertTrue(m.getTextBody().contains("Please find the report attached."));
            assertTrue(m.getHtmlBody().contains("<p>Please find the report attached.</p>"));
            // Only the first attachment is checked; its long file name must keep the original
            // name.
            assertEquals("notes.txt", m.getAttachmentFiles()[0].getAttachLongFileName().getValue());
        }
    }

    @Test
    void msgConversionWritesOutlookMessageOfTheMail() throws Exception {
        // convert writes under destPath; one mail must give exactly one .msg.
        withParser(new MsgConverterService()).convert(job("MSG"));
        List<Path> msgs = outputs("*.msg");
        assertEquals(1, msgs.size());
        try (InputStream in = Files.newInputStream(msgs.get(0))) {
            assertMsg(in);
        }
    }

    @Test
    void pstConversionStoresTheMailInInbox() throws Exception {
        withParser(new PstConverterService()).convert(job("PST"));
        List<Path> psts = outputs("*.pst");
        assertEquals(1, psts.size());
        // The .pst is opened as a ZIP archive with a folder entry and a numbered .msg per mail,
        // compared in entry order.
        try (ZipFile zip = new ZipFile(psts.get(0).toFile())) {
            List<String> names = zip.stream().map(ZipEntry::getName).toList();
            assertEquals(List.of("Inbox/", "Inbox/1.msg"), names);
            // The stored message must pass the same checks as the standalone .msg.
            assertMsg(zip.getInputStream(zip.getEntry("Inbox/1.msg")));
        }
    }

    @Test
    void rtfConversionWritesHeaderBlockAndBody() throws Exception {
        // The To value gains a line of its own, which the mail must carry as a Cc header.
        to += "\nCc: Carol White <carol@example.com>";
        withParser(new RtfConverterService()).convert(job("RTF"));
        List<Path> rtfs = outputs("*.rtf");
        assertEquals(1, rtfs.size());
        RTFEditorKit kit = new RTFEditorKit();
        javax.swing.text.Document doc = kit.createDefaultDocument();
        try (InputStream in = Files.newInputStream(rtfs.get(0))) {
            // RTFEditorKit turns the RTF into plain text for the checks below.
            kit.read(in, doc, 0);
        }
        String text = doc.getText(0, doc.getLength());
        assertTrue(text.contains("From: Alice Smith <alice@example.com>"), text);
        // To and Cc show addresses only, while From keeps the display name.
        assertTrue(text.contains("To: bob@example.com"), text);
        assertTrue(text.contains("Cc: carol@example.com"), text);
        assertTrue(text.contains("Subject: Quarterly report"), text);
        assertTrue(text.contains("Attachments: notes.txt"), text);
        // The header block must come before the body.
        assertTrue(text.indexOf("Subject:") < text.indexOf("Please find the report attached."), text);
    }

    /** Without folder structure, the same mail in two folders, each with its one attachment: both RTFs and attachments are kept. */
    @Test
    void rtfOfTheSameMailInTwoFoldersKeepsBoth() throws Exception {
        Map<String, Object> job = job("RTF");
        // Same sender, subject and date as the Inbox mail, but a different body and different
        // attachment bytes.
        PegasusSample.folder(tmp.resolve("src"), "FOL00002", "Sent", List.of(
                PegasusSample.withAttachments("Alice Smith <alice@example.com>", to,
                        "Quarterly report", "Mon, 06 Jan 2025 10:15:00 +0000", "<html><body><p>A copy.</p></body></html>",
                        List.<Object[]>of(new Object[] { "notes.txt", "text/plain", "Other notes".getBytes() }))));
        job.put("selectedFolders", List.of("FOL00001", "FOL00002"));
        withParser(new RtfConverterService()).convert(job);

        assertEquals(2, outputs("*.rtf").size());
        List<String> notes = new ArrayList<>();
        // notes*.txt matches the attachment whatever is added to its name to keep the two files
        // apart.
        for (Path p : outputs("notes*.txt")) notes.add(Files.readString(p));
        // Sorted, because the walk order is not fixed.
        assertEquals(List.of("Hello notes", "Other notes"), notes.stream().sorted().toList());
    }

    @Test
    void textAttachmentBecomesPdfWithItsText() throws Exception {
        // The extension is upper case and the text holds non-ASCII letters; the PDF text must keep
        // both lines intact.
        byte[] pdf = AsposeAttachmentConverter.convertToPdf("First line\nZweite Zeile: äöü\n".getBytes(StandardCharsets.UTF_8),
                "readme.TXT");
        try (var doc = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("First line") && text.contains("Zweite Zeile: äöü"), text);
        }
    }
}
