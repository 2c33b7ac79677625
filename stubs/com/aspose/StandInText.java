package com.aspose;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Not part of any Aspose library: the small text helper shared by the Aspose stand-ins in stubs/
 * (text decoding, HTML to paragraphs, and paragraphs or tables to a PDF through OpenPDF).
 */
public final class StandInText {

    private StandInText() {
    }

    /** Bytes of a text file as a string: UTF-8 when valid, else Windows-1252; binary data throws. */
    public static String decode(byte[] b) throws IOException {
        for (byte x : b)
            if (x == 0) throw new IOException("Not a text document");
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString().replace("\uFEFF", "");
        } catch (CharacterCodingException e) {
            return new String(b, Charset.forName("windows-1252"));
        }
    }

    /** Lines of a text, trailing blanks removed. */
    public static List<String> lines(String text) {
        return Arrays.stream(text.split("\\r\\n|\\r|\\n", -1)).map(String::stripTrailing).toList();
    }

    /** The non-blank paragraphs of an HTML text: a break at every block element and br. */
    public static List<String> paragraphs(String html) {
        StringBuilder sb = new StringBuilder();
        Jsoup.parse(html).body().traverse(new NodeVisitor() {
            public void head(Node n, int depth) {
                if (n instanceof TextNode t)
                    sb.append("pre".equals(t.parentNode().nodeName()) ? t.getWholeText() : t.text());
                else if (n.nodeName().equals("br") || n instanceof Element e && e.isBlock())
                    sb.append('\n');
            }

            public void tail(Node n, int depth) {
                if (n instanceof Element e && e.isBlock()) sb.append('\n');
            }
        });
        return lines(sb.toString()).stream().map(String::strip).filter(s -> !s.isEmpty()).toList();
    }

    /** Writes a PDF: each section starts a page; its rows are paragraphs (first cell), or a table. */
    public static void pdf(OutputStream out, List<List<String[]>> sections, boolean table, boolean landscape)
            throws IOException {
        Document doc = new Document(landscape ? PageSize.A4.rotate() : PageSize.A4, 36, 36, 36, 36);
        PdfWriter.getInstance(doc, out);
        doc.open();
        Font font = new Font(BaseFont.createFont("font-fallback/LiberationSans-Regular.ttf", BaseFont.IDENTITY_H,
                BaseFont.EMBEDDED), table ? 8 : 11);
        for (List<String[]> rows : sections) {
            doc.newPage();
            int cols = rows.stream().mapToInt(r -> r.length).max().orElse(0);
            if (table && cols > 0) {
                PdfPTable t = new PdfPTable(cols);
                t.setWidthPercentage(100);
                for (String[] r : rows)
                    for (int c = 0; c < cols; c++) t.addCell(new Phrase(c < r.length ? r[c] : "", font));
                doc.add(t);
            } else {
                for (String[] r : rows) doc.add(new Paragraph(r.length == 0 || r[0].isEmpty() ? " " : r[0], font));
            }
            if (cols == 0) doc.add(new Paragraph(" ", font));
        }
        doc.close();
    }
}
