package com.Valredex.Pegasusconverter.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.vladsch.flexmark.html2md.converter.FlexmarkHtmlConverter;

/**
 * Converts Pegasus Mail emails into one Markdown file each: the header block (From, To, Cc,
 * Date, Subject), the attachments listed, then the body (HTML bodies turned into Markdown). Everything
 * else, filters, options, demo limit, pause and stop, is HtmlConverterService's.
 */
@Service
public class MdConverterService extends HtmlConverterService {

    @Override
    protected String format() { return "MD"; }

    @Override
    protected void writeHtml(Map<String, Object> email, Path mdPath,
                             boolean skipAttachmentFiles) throws Exception {
        String body = str(email, "body", "");
        String date = normalizeEmailDate(str(email, "date", ""));
        StringBuilder sb = new StringBuilder();
        sb.append("# ").append(str(email, "subject", "(No Subject)")).append("\n\n");
        sb.append("**From:** ").append(str(email, "from", "unknown@unknown.com")).append("  \n");
        sb.append("**To:** ").append(str(email, "to", "—")).append("  \n");
        if (!str(email, "cc", "").isBlank()) sb.append("**Cc:** ").append(str(email, "cc", "")).append("  \n");
        sb.append("**Date:** ").append(date.isBlank() ? "—" : date).append("  \n");
        sb.append("**Subject:** ").append(str(email, "subject", "(No Subject)")).append("\n\n");

        // As in the HTML output, only attachment files present on disk are listed, as file links.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> attachList = (List<Map<String, Object>>) email.get("attachments");
        if (!skipAttachmentFiles && attachList != null) {
            StringBuilder list = new StringBuilder();
            for (Map<String, Object> a : attachList) {
                File f = new File(str(a, "filePath", ""));
                if (!f.isFile()) continue;
                list.append("- [").append(str(a, "name", "attachment")).append("](<")
                    .append(f.toURI()).append(">) (").append(formatSize(f.length())).append(")\n");
            }
            if (!list.isEmpty()) sb.append("**Attachments:**\n\n").append(list).append("\n");
        }

        sb.append("---\n\n");
        if (body.isBlank()) sb.append("*(No message body)*\n");
        else sb.append(Boolean.TRUE.equals(email.get("isHtml"))
                ? FlexmarkHtmlConverter.builder().build().convert(body) : body + "\n");

        Files.writeString(mdPath, sb, StandardCharsets.UTF_8);
    }
}
