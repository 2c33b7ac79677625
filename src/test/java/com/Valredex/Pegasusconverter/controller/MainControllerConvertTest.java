/*
 * Runs conversions through POST /main/convert after a mailbox has been loaded into the session,
 * then polls /main/progress-status until the job reports done and inspects the written files.
 * Before convert is called, the session must hold a loaded source and a selectedFolders list;
 * loadInbox sets both. text() turns each output file into searchable text: DOCX and PDF through
 * their libraries, EML and EMLX through JavaMail, and any other file as UTF-8. The pause test
 * builds a large mailbox so that the job is still running while it is paused, resumed and stopped.
 */
package com.Valredex.Pegasusconverter.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.Valredex.Pegasusconverter.PegasusSample;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

/** POST /main/convert and the progress, pause, resume and stop calls, through MainController. */
@SpringBootTest
@AutoConfigureMockMvc
class MainControllerConvertTest {

    /**
     * Shared by all tests; each test writes into its own subfolder so outputs from different tests
     * do not mix.
     */
    @TempDir static Path tmp;
    static String root;

    @BeforeAll
    static void writeSample() throws Exception {
        root = SampleMailbox.write(tmp.resolve("pegasus")).toString();
    }

    @Autowired MockMvc mvc;
    final MockHttpSession session = new MockHttpSession();

    /** The output of each format holds the Inbox's "Trip photos" mail: sender, subject, body and attachment name. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "EML  | eml  | <p>Hello <b>Bob</b>, notes attached.</p>",
            "MBOX | mbox | <p>Hello <b>Bob</b>, notes attached.</p>",
            "MBX  | mbox | <p>Hello <b>Bob</b>, notes attached.</p>",
            "CSV  | csv  | Hello Bob, notes attached.",
            "HTML | html | Hello <b>Bob</b>, notes attached.",
            "DOCX | docx | Hello Bob, notes attached.",
            "MD   | md   | Hello **Bob**, notes attached.",
            "EMLX | emlx | <p>Hello <b>Bob</b>, notes attached.</p>"})
    void convertWritesTheMailInEachFormat(String format, String ext, String body) throws Exception {
        loadInbox();
        // One output folder per format, so only this run's files are searched.
        Path dest = tmp.resolve(format);
        // convert answers at once with a job id; the files are complete only once the progress
        // reports done.
        awaitDone(convert(format, dest));
        List<String> texts = new ArrayList<>();
        try (Stream<Path> files = Files.walk(dest)) {
            // Files are picked by extension alone, and every matching file under dest is read.
            for (Path p : files.filter(p -> p.toString().endsWith("." + ext)).toList()) texts.add(text(p));
        }
        // The Inbox may produce several files or a single archive; the text that contains the
        // subject is the one checked, and orElseThrow fails the test if none does.
        String mail = texts.stream().filter(t -> t.contains("Trip photos")).findFirst().orElseThrow();
        // body is the form each format gives the HTML body: MBX lands in .mbox files, CSV and DOCX
        // drop the tags, and MD writes bold as **.
        for (String part : List.of("ann@example.com", body, "notes.txt"))
            assertTrue(mail.contains(part), part + " not in:\n" + mail);
    }

    @Test
    void convertWithoutDestinationIsRefused() throws Exception {
        loadInbox();
        // A request without destPath is refused with a 400 before any job starts.
        mvc.perform(post("/main/convert").session(session).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"outputFormat\":\"EML\"}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("No destination folder"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"eml", "pdf"})
    void convertsFromSeveralPmmFiles(String ext) throws Exception {
        mvc.perform(post("/main/load-pmm-files").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("[\"" + root + "/FOL00001.PMM\",\"" + root + "/FOL00002.PMM\"]"));
        // The export goes into a subfolder named PegasusExport_ plus the upper-case format, under
        // the destination.
        Path out = tmp.resolve("files-" + ext).resolve("PegasusExport_" + ext.toUpperCase());
        String jobId = convert(ext.toUpperCase(), out.getParent());
        // Each .PMM gets its own run under the job id, so the job is over once the last file's mail is there.
        await(() -> Files.exists(out.resolve("Re_ Quarterly report." + ext)));
        awaitDone(jobId);
        // File names come from the subjects, with ':' written as '_'; each file's text must carry
        // its own mail's body.
        assertTrue(text(out.resolve("Trip photos." + ext)).contains("notes attached."));
        assertTrue(text(out.resolve("Re_ Quarterly report." + ext)).contains("Great news, thanks."));
    }

    @Test
    void pauseResumeAndStopShowInProgressAndTheJobEndsStopped() throws Exception {
        Path bulk = tmp.resolve("bulk");
        List<String> codes = new ArrayList<>();
        // 20 folders of 50 mails each makes 1000 mails, so the job is still running when it is
        // paused.
        for (int f = 1; f <= 20; f++) {
            // %03d gives the codes BULK001 to BULK020.
            codes.add("BULK%03d".formatted(f));
            PegasusSample.folder(bulk, codes.get(f - 1), "Bulk " + f, IntStream.range(0, 50)
                    .mapToObj(i -> PegasusSample.plain("a@example.com", "b@example.com", "Bulk mail " + i,
                            "Mon, 02 Mar 2026 10:15:00 +0000", "Body of mail " + i))
                    .toList());
        }
        mvc.perform(post("/main/load-folder").param("path", bulk.toString()).session(session));
        // All 20 codes are selected, replacing whatever selection the session held before.
        session.setAttribute("selectedFolders", codes);
        String jobId = convert("HTML", tmp.resolve("stopped"));
        // Waits until the job has published its format, so the pause acts on a running job.
        await(() -> !progress(jobId).read("$.format", String.class).isEmpty());

        mvc.perform(post("/main/pause-conversion").param("jobId", jobId)).andExpect(jsonPath("$.ok").value(true));
        // The wait lets a mail that is already in progress finish before the count is read.
        Thread.sleep(300);
        DocumentContext paused = progress(jobId);
        assertEquals(true, paused.read("$.paused"));
        Thread.sleep(300);
        // After another 300 ms the converted count must not have moved while the job was paused.
        assertEquals(paused.read("$.converted", Integer.class), progress(jobId).read("$.converted", Integer.class));

        mvc.perform(post("/main/resume-conversion").param("jobId", jobId));
        // paused is cleared as soon as the resume call has answered.
        assertEquals(false, progress(jobId).read("$.paused"));
        // The count must grow past the paused value, which shows that work continued.
        await(() -> progress(jobId).read("$.converted", Integer.class) > paused.read("$.converted", Integer.class));

        mvc.perform(post("/main/cancel-conversion").param("jobId", jobId));
        // cancelled is set at once; done follows when the job winds down.
        assertEquals(true, progress(jobId).read("$.cancelled"));
        DocumentContext end = awaitDone(jobId);
        assertEquals("Stopped", end.read("$.currentFile"));
        // Stopping early leaves fewer mails converted than the total of 1000.
        assertTrue(end.read("$.converted", Integer.class) < end.read("$.total", Integer.class));
        assertTrue(end.read("$.log", List.class).contains("⊘ Conversion stopped by user"));
    }

    /** Loads the sample folder and picks its Inbox, as the saving-options page does for the session. */
    private void loadInbox() throws Exception {
        mvc.perform(post("/main/load-folder").param("path", root).session(session)).andExpect(status().isOk());
        session.setAttribute("selectedFolders", List.of("FOL00001"));
    }

    private String convert(String format, Path dest) throws Exception {
        // destPath is put into the JSON without escaping, so the path must not contain a quote or
        // a backslash.
        String json = mvc.perform(post("/main/convert").session(session).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"outputFormat\":\"" + format + "\",\"destPath\":\"" + dest + "\"}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // jobId names the job in all later progress, pause, resume and cancel calls.
        return JsonPath.read(json, "$.jobId");
    }

    private DocumentContext progress(String jobId) throws Exception {
        return JsonPath.parse(mvc.perform(get("/main/progress-status").param("jobId", jobId))
                .andReturn().getResponse().getContentAsString());
    }

    private DocumentContext awaitDone(String jobId) throws Exception {
        // Polls until done is true, then reads once more so that the returned state is the final
        // one.
        await(() -> progress(jobId).read("$.done", Boolean.class));
        return progress(jobId);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // A 30-second limit: after each false answer the loop waits 50 ms, and an exception thrown
        // by the condition ends the wait at once.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /** The readable text of one output file; an .emlx is first checked for Apple Mail's layout. */
    private static String text(Path p) throws Exception {
        String name = p.toString();
        if (name.endsWith(".docx")) {
            try (InputStream in = Files.newInputStream(p); var x = new XWPFWordExtractor(new XWPFDocument(in))) {
                return x.getText();
            }
        }
        if (name.endsWith(".pdf")) {
            try (PDDocument pdf = Loader.loadPDF(p.toFile())) {
                return new PDFTextStripper().getText(pdf);
            }
        }
        byte[] raw = Files.readAllBytes(p);
        if (name.endsWith(".eml")) return mimeText(raw);
        if (name.endsWith(".emlx")) {
            // ISO-8859-1 maps each byte to exactly one char, so the index of the first '\n' is
            // also its byte offset.
            int nl = new String(raw, StandardCharsets.ISO_8859_1).indexOf('\n');
            // The first line gives the length, in bytes, of the MIME message that follows it.
            int length = Integer.parseInt(new String(raw, 0, nl, StandardCharsets.US_ASCII).trim());
            // The plist is whatever follows the message: with a first line "120", nl is 3, the
            // message is bytes 4 to 123, and the plist starts at byte 124.
            String plist = new String(raw, nl + 1 + length, raw.length - nl - 1 - length, StandardCharsets.UTF_8);
            assertTrue(plist.startsWith("<?xml") && plist.contains("<key>subject</key>")
                    && plist.endsWith("</plist>\n"), plist);
            // Only the message bytes, without the length line or the plist, go to the MIME parser.
            return mimeText(Arrays.copyOfRange(raw, nl + 1, nl + 1 + length));
        }
        // CSV, HTML, MD, MBOX and any other format are read as UTF-8 text.
        return new String(raw, StandardCharsets.UTF_8);
    }

    /** Header lines, decoded text parts and attachment names of a MIME message. */
    private static String mimeText(byte[] raw) throws Exception {
        // A null session is enough to parse a message held in memory.
        MimeMessage m = new MimeMessage(null, new ByteArrayInputStream(raw));
        StringBuilder sb = new StringBuilder(String.join("\n", Collections.list(m.getAllHeaderLines())));
        appendParts(sb, m);
        return sb.toString();
    }

    private static void appendParts(StringBuilder sb, Part p) throws Exception {
        // A part with a file name adds only that name, even when it is text, so attachment
        // contents stay out; multiparts are walked in order, and other non-text parts add nothing.
        if (p.getFileName() != null) sb.append('\n').append(p.getFileName());
        else if (p.getContent() instanceof Multipart mp)
            for (int i = 0; i < mp.getCount(); i++) appendParts(sb, mp.getBodyPart(i));
        else if (p.isMimeType("text/*")) sb.append('\n').append(p.getContent());
    }
}
