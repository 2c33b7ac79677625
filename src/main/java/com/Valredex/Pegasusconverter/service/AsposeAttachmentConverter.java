/*
 * Converts an attachment's bytes to PDF bytes with the Aspose libraries. The loader is chosen by
 * file extension: Words for documents and plain text or code files, Cells for spreadsheets and
 * CSV, and Slides for presentations. It returns null for null input, for an unsupported extension,
 * or when loading or saving throws.
 */
package com.Valredex.Pegasusconverter.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class AsposeAttachmentConverter {

    public static byte[] convertToPdf(byte[] data, String fileName) {
        if (data == null || fileName == null) return null;
        // Lowercasing makes the extension match case-insensitive, so "REPORT.DOCX" takes the Words
        // branch.
        String lower = fileName.toLowerCase();
        try {
            // Text, markup and source files are all loaded by the Words library and rendered as a
            // document.
            if (lower.endsWith(".doc") || lower.endsWith(".docx") || lower.endsWith(".rtf")
                    || lower.endsWith(".txt") || lower.endsWith(".html") || lower.endsWith(".htm")
                    || lower.endsWith(".xml") || lower.endsWith(".java") || lower.endsWith(".json")
                    || lower.endsWith(".cpp") || lower.endsWith(".c") || lower.endsWith(".h")
                    || lower.endsWith(".php") || lower.endsWith(".js") || lower.endsWith(".css")
                    || lower.endsWith(".log") || lower.endsWith(".ini") || lower.endsWith(".md")) {

                com.aspose.words.Document doc = new com.aspose.words.Document(new ByteArrayInputStream(data));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                doc.save(out, com.aspose.words.SaveFormat.PDF);
                return out.toByteArray();
            }
            if (lower.endsWith(".xls") || lower.endsWith(".xlsx") || lower.endsWith(".csv")) {
                com.aspose.cells.Workbook wb = new com.aspose.cells.Workbook(new ByteArrayInputStream(data));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                wb.save(out, com.aspose.cells.SaveFormat.PDF);
                return out.toByteArray();
            }
            if (lower.endsWith(".ppt") || lower.endsWith(".pptx")) {
                com.aspose.slides.Presentation pres = new com.aspose.slides.Presentation(new ByteArrayInputStream(data));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    pres.save(out, com.aspose.slides.SaveFormat.Pdf);
                } finally {
                    // The presentation is disposed in finally, so its resources are released even
                    // when the save throws.
                    pres.dispose();
                }
                return out.toByteArray();
            }
        } catch (Exception e) {
            // Any failure is logged to stderr and swallowed, and the method falls through to
            // return null.
            System.err.println("Failed to convert attachment to PDF: " + fileName + " - " + e.getMessage());
        }
        return null;
    }
}
