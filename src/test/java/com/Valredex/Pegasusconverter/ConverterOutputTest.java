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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

import com.Valredex.Pegasusconverter.modal.ConversionOptions;
import com.Valredex.Pegasusconverter.service.EmlConverterService;
import com.Valredex.Pegasusconverter.service.HtmlConverterService;
import com.Valredex.Pegasusconverter.service.MboxConverterService;
import com.Valredex.Pegasusconverter.service.PegasusService;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/** EML, HTML and MBOX output (issue 7, items 5-8). */
class ConverterOutputTest {

    static final String TEXT = "Price 5€, 日本語, ?id=12ab";

    @TempDir
    Path dir;

    /** A blank "to" date lets mail through, date naming uses the mail's date, EML text is not decoded twice. */
    @Test
    void emlAndHtmlKeepTextAndNameByDate() throws Exception {
        ConversionOptions.Filters filters = new ConversionOptions.Filters();
        filters.setDateFrom("2024-01-01");
        filters.setDateTo("");
        ConversionOptions.MigrationOptions opts = new ConversionOptions.MigrationOptions();
        opts.setUseDateBasedNaming(true);

        File[] eml = run(new EmlConverterService(), "EML", filters, opts);
        File[] html = run(new HtmlConverterService(), "HTML", filters, opts);

        assertEquals("2024-01-15_Offer.eml", eml[0].getName());
        assertEquals("2024-01-15_Offer.html", html[0].getName());
        Object content = new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(eml[0])).getContent();
        assertTrue(content.toString().contains(TEXT), content.toString());
    }

    /** Body lines beginning with "From " are escaped, and the text is not decoded twice. */
    @Test
    void mboxEscapesFromLinesAndKeepsText() throws Exception {
        File[] out = run(new MboxConverterService(), "MBOX", null, null);

        List<String> lines = Files.readAllLines(out[0].toPath(), StandardCharsets.UTF_8);
        assertEquals(1, lines.stream().filter(l -> l.startsWith("From ")).count(), String.join("\n", lines));
        byte[] mbox = Files.readAllBytes(out[0].toPath());
        int start = new String(mbox, StandardCharsets.ISO_8859_1).indexOf('\n') + 1;
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()),
                new java.io.ByteArrayInputStream(Arrays.copyOfRange(mbox, start, mbox.length)));
        String body = msg.getContent().toString();
        assertTrue(body.contains(TEXT) && body.contains(">From here on"), body);
    }

    /** Converts the one-mail folder as MainController.startConversion starts a job; returns the files written. */
    private File[] run(Object converter, String format, ConversionOptions.Filters filters,
                       ConversionOptions.MigrationOptions opts) throws Exception {
        Path src = dir.resolve("src-" + format);
        PegasusSample.folder(src, "FOL1", "Inbox", List.of("From: a@example.com\nTo: b@example.com\nSubject: Offer\n"
                + "Date: Mon, 15 Jan 2024 12:00:00 +0000\nMIME-Version: 1.0\n"
                + "Content-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: quoted-printable\n\n"
                + "Price 5=E2=82=AC, =E6=97=A5=E6=9C=AC=E8=AA=9E, ?id=3D12ab\nFrom here on we talk.\n"));
        PegasusService pegasus = new PegasusService();
        ReflectionTestUtils.setField(converter, "pegasusService", pegasus);
        Path dest = dir.resolve("out-" + format);
        Map<String, Object> job = new HashMap<>();
        job.put("jobId", UUID.randomUUID().toString());
        job.put("outputFormat", format);
        job.put("destPath", dest.toString());
        job.put("customFolderName", pegasus.resolveUniqueFolderName(dest.toString(), "PegasusExport_" + format));
        job.put("filters", filters);
        job.put("migrationOptions", opts);
        job.put("selectedFolders", List.of("FOL1"));
        job.put("sourceFolderPath", src.toString());
        job.put("sourceMode", "folder");
        ReflectionTestUtils.invokeMethod(converter, "convert", job);
        try (var files = Files.walk(dest)) {
            return files.filter(Files::isRegularFile).map(Path::toFile).toArray(File[]::new);
        }
    }
}
