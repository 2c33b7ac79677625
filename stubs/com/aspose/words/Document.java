/*
 * Reads all input bytes once and picks a reader from the load option or the first bytes: the OLE2
 * or ZIP signature, the RTF header, HTML markers, or else plain text. Only a list of paragraph
 * strings is kept, and save writes it out as PDF, RTF or DOCX.
 */
package com.aspose.words;

import com.aspose.StandInText;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import javax.swing.text.rtf.RTFEditorKit;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Aspose.Words library's Document, at the level of paragraphs of text. Loads
 * MHTML (Jakarta Mail), doc/docx (POI), rtf (the JDK's RTF kit), html (jsoup) and text; saves RTF
 * (own writer), DOCX (POI XWPF) and PDF (OpenPDF). Unreadable input throws.
 */
public class Document {

    private final List<String> paragraphs;

    public Document(InputStream in) throws Exception {
        this(in, new LoadOptions());
    }

    public Document(InputStream in, LoadOptions options) throws Exception {
        byte[] b = in.readAllBytes();
        String head = new String(b, 0, Math.min(b.length, 1024), StandardCharsets.ISO_8859_1);
        if (options.loadFormat == LoadFormat.MHTML) {
            String html = html(new MimeMessage(null, new ByteArrayInputStream(b)));
            if (html == null) throw new IOException("No HTML part in the MHTML");
            paragraphs = StandInText.paragraphs(html);
        } else if (head.startsWith("\u00D0\u00CF\u0011\u00E0") || head.startsWith("PK")) {
            try (POITextExtractor x = ExtractorFactory.createExtractor(new ByteArrayInputStream(b))) {
                paragraphs = StandInText.lines(x.getText().strip());
            }
        } else if (head.startsWith("{\\rtf")) {
            RTFEditorKit kit = new RTFEditorKit();
            javax.swing.text.Document d = kit.createDefaultDocument();
            kit.read(new ByteArrayInputStream(b), d, 0);
            paragraphs = StandInText.lines(d.getText(0, d.getLength()).strip());
        } else {
            String text = StandInText.decode(b);
            String lower = head.toLowerCase(Locale.ROOT);
            paragraphs = lower.contains("<html") || lower.contains("<!doctype html")
                    ? StandInText.paragraphs(text) : StandInText.lines(text.stripTrailing());
        }
    }

    private static String html(Part p) throws Exception {
        if (p.isMimeType("text/html")) return p.getContent().toString();
        if (p.getContent() instanceof Multipart mp)
            for (int i = 0; i < mp.getCount(); i++) {
                String h = html(mp.getBodyPart(i));
                if (h != null) return h;
            }
        return null;
    }

    public void save(String path, int saveFormat) throws Exception {
        try (OutputStream out = Files.newOutputStream(Path.of(path))) {
            save(out, saveFormat);
        }
    }

    /**
     * Only the paragraph text is written, so the input's formatting, tables and images do not
     * reach the output, unlike Aspose.Words, which keeps the full document model.
     */
    public void save(OutputStream out, int saveFormat) throws Exception {
        switch (saveFormat) {
        case SaveFormat.PDF -> StandInText.pdf(out, List.of(paragraphs.stream().map(p -> new String[] { p }).toList()),
                false, false);
        case SaveFormat.RTF -> out.write(rtf().getBytes(StandardCharsets.US_ASCII));
        case SaveFormat.DOCX -> {
            try (XWPFDocument d = new XWPFDocument()) {
                for (String p : paragraphs) d.createParagraph().createRun().setText(p);
                d.write(out);
            }
        }
        default -> throw new IllegalArgumentException("Unsupported save format: " + saveFormat);
        }
    }

    /** Plain RTF: one \par a paragraph, non-ASCII as \\uN?. */
    private String rtf() {
        StringBuilder sb = new StringBuilder("{\\rtf1\\ansi\\ansicpg1252\\deff0{\\fonttbl{\\f0\\fswiss Arial;}}\\f0\\fs22\n");
        for (String p : paragraphs) {
            for (char c : p.toCharArray()) {
                if (c == '\\' || c == '{' || c == '}') sb.append('\\').append(c);
                else if (c == '\t') sb.append("\\tab ");
                else if (c >= 0x20 && c < 0x80) sb.append(c);
                else if (c >= 0x80) sb.append("\\u").append((int) (short) c).append('?');
            }
            sb.append("\\par\n");
        }
        return sb.append("}\n").toString();
    }
}
