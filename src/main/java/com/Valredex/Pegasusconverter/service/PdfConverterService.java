package com.Valredex.Pegasusconverter.service;

import com.Valredex.Pegasusconverter.modal.ConversionOptions;
import com.Valredex.Pegasusconverter.modal.EmailMessage;
import com.Valredex.Pegasusconverter.modal.FolderInfo;
import com.itextpdf.html2pdf.ConverterProperties;
import com.itextpdf.html2pdf.HtmlConverter;
import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.draw.SolidLine;
import com.itextpdf.kernel.pdf.filespec.PdfFileSpec;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.IElement;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.LineSeparator;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.properties.AreaBreakType;
import com.itextpdf.layout.properties.BorderRadius;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.UnitValue;
import com.itextpdf.layout.renderer.DocumentRenderer;
import com.itextpdf.styledxmlparser.resolver.resource.DefaultResourceRetriever;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PdfConverterService {

    @Autowired private PegasusService pegasusService;
    @Autowired private LicenseService licenseService;

    public record ProgressInfo(
            int converted,
            int skipped,
            int errors,
            int total,
            boolean done,
            String currentFile,
            List<String> recentLog) {}

    private boolean waitIfPausedOrCancelled(String jobId) {
        ProgressTracker.ProgressState ps = ProgressTracker.map.get(jobId);
        if (ps == null)
            return true;
        while (ProgressTracker.isPaused(jobId)) {
            if (ProgressTracker.isCancelled(jobId))
                return true;
            try {
                synchronized (ps) {
                    ps.wait(300);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return true;
            }
        }
        return ProgressTracker.isCancelled(jobId);
    }

    // ── Internal task models ───────────────────────────────────────────────
    private record FolderTask(
            String folderPath, String folderCode, String folderName) {
    }

    private record FolderResult(int converted, int skipped, int errors) {    }

    // ── Public result record ───────────────────────────────────────────────
    public record ConversionResult(
            int converted,
            int skipped,
            int errors,
            String outputPath,
            List<String> log) {
    }

    // ── Progress map ───────────────────────────────────────────────────────
    public static final Map<String, ProgressTracker.ProgressState> progressMap = ProgressTracker.map;

    // ── Design constants ───────────────────────────────────────────────────
    private static final DeviceRgb HEADER_BG = new DeviceRgb(26, 86, 219);
    private static final DeviceRgb HEADER_TEXT = new DeviceRgb(255, 255, 255);
    private static final DeviceRgb LABEL_COLOR = new DeviceRgb(100, 116, 139);
    private static final DeviceRgb VALUE_COLOR = new DeviceRgb(30, 41, 59);
    private static final DeviceRgb ATT_BG = new DeviceRgb(241, 245, 249);
    private static final DeviceRgb BORDER_COLOR = new DeviceRgb(226, 232, 240);

    private static final Pattern HTML_TAG = Pattern.compile("<[^>]+>");
    private static final Pattern MULTI_SPACE = Pattern.compile("\\s{2,}");

    // ═══════════════════════════════════════════════════════════════════════
    //  PUBLIC ENTRY
    // ═══════════════════════════════════════════════════════════════════════

    public ConversionResult convert(Map<String, Object> job) {

        String jobId = str(job, "jobId");
        final String sourceMode = str(job, "sourceMode");
        final String sourceFolderPath = str(job, "sourceFolderPath");
        final String destPath = str(job, "destPath");
        final String customFolder = str(job, "customFolderName");

        // Typed option objects from the job map
        ConversionOptions.Filters filters = (ConversionOptions.Filters) job.get("filters");
        ConversionOptions.MigrationOptions migOpts = (ConversionOptions.MigrationOptions) job.get("migrationOptions");

        // Use custom folder name if provided, otherwise default
        String outputFolderName = (customFolder != null && !customFolder.isBlank())
                ? sanitizeName(customFolder)
                : "PegasusExport_PDF";

        Path outputRoot = Paths.get(destPath, outputFolderName);

        List<FolderTask> tasks = resolveTasks(job, sourceMode, sourceFolderPath);
        ProgressTracker.ProgressState ps = ProgressTracker.create(
                jobId, -1, "PDF", outputRoot.toString());
        ps.addLog("🚀 PDF conversion started — " + tasks.size() + " folder(s)");

        // Read embed option once
        Boolean embedAttr = (Boolean) job.get("pdfEmbedAttachments");
        boolean embedAttachments = (embedAttr == null) ? true : embedAttr;

        int converted = 0, skipped = 0, errors = 0;
        try {
            for (FolderTask task : tasks) {
                if (waitIfPausedOrCancelled(jobId)) {
                    ps.addLog("⊘ Stopped by user.");
                    ps.converted = converted;
                    ps.skipped = skipped;
                    ps.errors = errors;
                    ps.done = true;
                    ps.currentFile = "Stopped";
                    return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
                }
                try {
                    FolderResult fr = convertFolder(task, outputRoot, filters, migOpts, ps, jobId, embedAttachments);
                    converted += fr.converted();
                    skipped += fr.skipped();
                    errors += fr.errors();

                    // Check if cancelled after folder completes
                    if (waitIfPausedOrCancelled(jobId)) {
                        ps.converted = converted;
                        ps.skipped = skipped;
                        ps.errors = errors;
                        ps.done = true;
                        ps.currentFile = "Stopped";
                        ps.addLog("⊘ Stopped by user after folder [" + task.folderCode() + "]");
                        return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
                    }
                } catch (Exception e) {
                    errors++;
                    ps.addLog("❌ Folder [" + task.folderCode() + "]: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            ps.addLog("❌ Fatal: " + e.getMessage());
        } finally {
            // Always mark done
            if (!ps.done) {
                ps.converted = converted;
                ps.skipped = skipped;
                ps.errors = errors;
                ps.done = true;
                ps.currentFile = "Done";
                ps.addLog("✅ Finished — converted=" + converted
                        + " skipped=" + skipped + " errors=" + errors);
            }
        }
        return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  FOLDER CONVERSION
    // ═══════════════════════════════════════════════════════════════════════

    private FolderResult convertFolder(FolderTask task,
            Path outputRoot,
            ConversionOptions.Filters filters,
            ConversionOptions.MigrationOptions migOpts,
            ProgressTracker.ProgressState ps,
            String jobId,
            boolean embedAttachments)
            throws Exception {

        PegasusParser parser = pegasusService.getOrCreateParser(task.folderPath());

        if (parser.getFolders().isEmpty())
            parser.parse();

        parser.loadFolderMessages(task.folderCode());

        FolderInfo folder = findFolderInParser(parser, task.folderCode());
        if (folder == null) {
            ps.addLog("⚠️ Folder not found: " + task.folderCode());
            return new FolderResult(0, 0, 0);
        }

        Path folderOut = (migOpts != null && migOpts.isMaintainFolderStructure())
                ? outputRoot.resolve(sanitizeName(task.folderName()))
                : outputRoot;

        Files.createDirectories(folderOut);

        int converted = 0, skipped = 0, errors = 0;
        boolean skipAttachmentFiles = (migOpts != null) && migOpts.isSkipAttachmentFiles();
        final Map<String, Integer> nameCount = new HashMap<>();

        // ── Demo limit: cap converted emails at 50 ──
        int DEMO_LIMIT = LicenseService.isDemo() ? 50 : Integer.MAX_VALUE;
        if (LicenseService.isDemo()) {
            ps.addLog("⚠️ Demo mode: Only first 50 emails per folder will be converted.");
        }

        Set<Integer> failedEmails = new HashSet<>();

        for (int i = 0; i < folder.messages.size(); i++) {
            if (i >= DEMO_LIMIT) {
                int remaining = folder.messages.size() - i;
                ps.skipped += remaining;
                skipped += remaining;
                ps.addLog("🔒 Demo limit reached. " + remaining + " email(s) skipped. Upgrade to convert all emails.");
                break;
            }

            if (waitIfPausedOrCancelled(jobId)) {
                ps.addLog("⊘ Stopped by user.");
                ps.converted += converted;
                ps.skipped += skipped;
                ps.errors += errors;
                ps.done = true;
                ps.currentFile = "Stopped";
                parser.evictFolderBodies(task.folderCode());
                folder.messages.clear();
                pegasusService.evictParser(task.folderPath());
                return new FolderResult(converted, skipped, errors);
            }

            EmailMessage msg = folder.messages.get(i);

            // Skip emails already marked as failed
            if (failedEmails.contains(i)) {
                continue;
            }

            try {
                // ── LOAD BODY ON DEMAND ──
                parser.loadBodyForMessage(msg);

                Map<String, Object> email = buildEmailMap(msg, i);

                if (filters != null && !passesFilter(email, filters)) {
                    skipped++;
                    ps.skipped++;
                    ps.addLog("⊘ Skipped (filter): " + str(email, "subject", "(no subject)"));
                    continue;
                }

                String fileName = buildFileName(email, migOpts, i);
                int cnt = nameCount.merge(fileName, 1, Integer::sum);

                if (cnt > 1) {
                    fileName = fileName + "_" + cnt;
                }
                // Without folder structure, every folder writes into the same output root: a name
                // already there takes a numeric suffix, "Report_1", "Report_2", ...
                String baseName = fileName;
                for (int c = 1; Files.exists(folderOut.resolve(fileName + ".pdf")); c++)
                    fileName = baseName + "_" + c;

                Path pdfPath = folderOut.resolve(fileName + ".pdf");

                ps.currentFile = fileName + ".pdf";
                ps.addLog("✓ Converting: " + str(email, "subject", "(no subject)"));

                writePdf(email, pdfPath,
                        embedAttachments && !skipAttachmentFiles);

                if (!skipAttachmentFiles && !embedAttachments) {
                    saveAttachments(email, folderOut, fileName);
                }

                converted++;
                ps.converted++;

            } catch (Exception e) {
                failedEmails.add(i);
                errors++;
                ps.errors++;
                ps.addLog("❌ Skipped permanently Email #" + i);

            } finally {
                // Wipe this specific email's body and attachments from RAM immediately
                msg.body = null;
                msg.bodyLoaded = false;
                if (msg.attachments != null) {
                    msg.attachments.clear();
                }
                if (msg.cidMap != null) {
                    msg.cidMap.clear();
                }
                msg.rawSnapshot = null;
            }
        }

        // Evict the parser and clear messages when the folder finishes.
        parser.evictFolderBodies(task.folderCode());
        folder.messages.clear();
        pegasusService.evictParser(task.folderPath());
        System.gc();

        ps.addLog("📁 [" + task.folderName() + "] converted="
                + converted + " skipped=" + skipped + " errors=" + errors);

        return new FolderResult(converted, skipped, errors);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  BUILD EMAIL MAP
    // ═══════════════════════════════════════════════════════════════════════

    private Map<String, Object> buildEmailMap(EmailMessage msg, int i) {
        String body = msg.body != null ? msg.body.trim() : "";
        String bodyText = msg.isHtml ? stripHtml(body) : body;

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", i);
        m.put("from", msg.from != null && !msg.from.isEmpty() ? msg.from : "Unknown");
        m.put("to", msg.to != null ? msg.to : "");
        m.put("subject", msg.subject != null && !msg.subject.isEmpty() ? msg.subject : "(No Subject)");
        m.put("date", msg.date != null ? msg.date : "");
        m.put("isHtml", msg.isHtml);
        m.put("body", body);
        m.put("bodyText", bodyText);

        m.put("attachments", buildAttachList(msg));
        m.put("attachCount", msg.attachments != null ? msg.attachments.size() : 0);
        m.put("size", estimateSize(msg));
        m.put("read", false);
        m.put("_msg", msg);
        return m;
    }

    // ── Find folder in parser by folder code ──────────────────────────────
    private FolderInfo findFolderInParser(PegasusParser parser, String code) {
        for (Map.Entry<String, FolderInfo> e : parser.getFolders().entrySet())
            if (e.getKey().equalsIgnoreCase(code))
                return e.getValue();
        return null;
    }

    // ── Save physical attachment files to disk ────────────────────────────
    private void saveAttachments(Map<String, Object> email, Path folderOut, String mailFileName) {
        List<?> atts = (List<?>) email.get("attachments");
        if (atts == null || atts.isEmpty())
            return;

        Path attachmentsRoot = folderOut.resolve("attachments");

        try {

            // ── SINGLE ATTACHMENT → no subfolder ──────────────────────
            if (atts.size() == 1) {

                Files.createDirectories(attachmentsRoot);

                Object att = atts.get(0);
                String name = sanitizeName(resolveAttachName(att));
                byte[] data = resolveAttachBytes(att);

                if (data != null) {
                    Files.write(freePath(attachmentsRoot, name), data);
                }

                return;
            }

            // ── MULTIPLE ATTACHMENTS → per mail folder ────────────────
            Path mailAttachDir = attachmentsRoot.resolve(sanitizeName(mailFileName));
            Files.createDirectories(mailAttachDir);

            for (Object att : atts) {

                String name = sanitizeName(resolveAttachName(att));
                byte[] data = resolveAttachBytes(att);

                if (data != null) {
                    Files.write(freePath(mailAttachDir, name), data);
                }
            }

        } catch (Exception e) {
            // The PDF is written by now; the mail counts as an error so the missing files are seen
            throw new IllegalStateException("Attachment files not written: " + e.getMessage(), e);
        }
    }

    /** name in dir, or name_1.ext, name_2.ext, ... when a file of that name is already there. */
    private Path freePath(Path dir, String name) {
        int dot = name.lastIndexOf('.');
        Path p = dir.resolve(name);
        for (int c = 1; Files.exists(p); c++)
            p = dir.resolve(dot > 0 ? name.substring(0, dot) + "_" + c + name.substring(dot) : name + "_" + c);
        return p;
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  PDF WRITER
    // ═══════════════════════════════════════════════════════════════════════

    private void writePdf(Map<String, Object> email, Path pdfPath, boolean embedAttachments) throws Exception {

        PdfFont fontRegular = PdfFontFactory.createFont("Helvetica");
        PdfFont fontBold = PdfFontFactory.createFont("Helvetica-Bold");

        try (PdfWriter writer = new PdfWriter(pdfPath.toFile());
                PdfDocument pdf = new PdfDocument(writer);
                Document doc = new Document(pdf, PageSize.A4)) {

            doc.setMargins(36, 40, 36, 40);

            // ── HEADER BANNER ─────────────────────────────────────────
            Table banner = new Table(UnitValue.createPercentArray(new float[] { 1 }))
                    .useAllAvailableWidth()
                    .setBackgroundColor(HEADER_BG)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0));

            banner.addCell(new Cell()
                    .setBorder(Border.NO_BORDER)
                    .setPadding(12)
                    .add(new Paragraph("Valredex Pegasus Mail Converter")
                            .setFont(fontBold).setFontSize(9)
                            .setFontColor(new DeviceRgb(191, 219, 255))
                            .setMarginBottom(2))
                    .add(new Paragraph(str(email, "subject", "(No Subject)"))
                            .setFont(fontBold).setFontSize(15)
                            .setFontColor(HEADER_TEXT)));

            doc.add(banner);
            doc.add(new Paragraph().setMarginBottom(10));

            // ── META TABLE ────────────────────────────────────────────
            Table meta = new Table(UnitValue.createPercentArray(new float[] { 18, 82 }))
                    .useAllAvailableWidth()
                    .setBorder(new SolidBorder(BORDER_COLOR, 1));
            meta.setBorderRadius(new BorderRadius(4));

            addMetaRow(meta, "From", str(email, "from", "—"), fontBold, fontRegular);
            addMetaRow(meta, "To", str(email, "to", "—"), fontBold, fontRegular);
            addMetaRow(meta, "Date", str(email, "date", "—"), fontBold, fontRegular);
            addMetaRow(meta, "Subject", str(email, "subject", "—"), fontBold, fontRegular);
            doc.add(meta);

            // ── ATTACHMENTS BOX ───────────────────────────────────────
            List<?> atts = (List<?>) email.get("attachments");
            if (atts != null && !atts.isEmpty()) {
                doc.add(new Paragraph().setMarginBottom(8));

                doc.add(new Paragraph("📎  Attachments").setFont(fontBold)
                        .setFontSize(9)
                        .setFontColor(LABEL_COLOR)
                        .setMarginBottom(4));

                Table attTable = new Table(UnitValue.createPercentArray(new float[] { 1 }))
                        .useAllAvailableWidth()
                        .setBackgroundColor(ATT_BG)
                        .setBorder(new SolidBorder(BORDER_COLOR, 1));

                // Handles both String attachment names and Map references
                for (Object att : atts) {
                    String displayName = resolveAttachDisplayName(att);
                    byte[] data = resolveAttachBytes(att);

                    String label = "📎 " + displayName;

                    if (data == null) {
                        label += " (Unresolvable)";
                    } else {

                        if (!embedAttachments) {
                            label += " (Exported separately)";
                        } else {

                            String lower = displayName.toLowerCase();

                            if (lower.endsWith(".png") ||
                                    lower.endsWith(".jpg") ||
                                    lower.endsWith(".jpeg")) {

                                label = "🖼 " + displayName + " (See below)";

                            } else if (lower.endsWith(".pdf")) {

                                label = "📄 " + displayName + " (See below)";

                            } else {

                                // Non-PDF files will be converted and embedded
                                label += " (See below)";
                            }
                        }
                    }
                    attTable.addCell(new Cell()
                            .setBorder(Border.NO_BORDER)
                            .add(new Paragraph(label)
                                    .setFont(fontRegular).setFontSize(10)));
                }
                doc.add(attTable);
            }

            doc.add(new Paragraph().setMarginBottom(12));

            LineSeparator ls = new LineSeparator(new SolidLine(0.5f));
            ls.setStrokeColor(BORDER_COLOR);
            doc.add(ls);

            doc.add(new Paragraph().setMarginBottom(10));

            // ── BODY TEXT — HTML emails rendered as styled text ────────
            boolean isHtml = Boolean.TRUE.equals(email.get("isHtml"));
            String rawBody = str(email, "body", "");
            String txtBody = str(email, "bodyText", "");

            EmailMessage rawMsg = (EmailMessage) email.get("_msg");
            if (rawBody.isBlank() && txtBody.isBlank()) {
                doc.add(new Paragraph("(No message body)")
                        .setFont(fontRegular).setFontSize(10)
                        .setFontColor(LABEL_COLOR).setItalic());
            } else if (isHtml && !rawBody.isBlank()) {
                try {
                    renderHtmlBody(rawBody, doc, rawMsg);
                } catch (Exception e) {
                    // Final fallback — strip html and render as plain text
                    String plain = stripHtml(rawBody);
                    doc.add(new Paragraph(cleanBodyText(plain))
                            .setFont(fontRegular).setFontSize(10.5f)
                            .setFontColor(VALUE_COLOR)
                            .setMultipliedLeading(1.5f));
                }
            } else {
                String plain = txtBody.isBlank() ? rawBody : txtBody;
                doc.add(new Paragraph(cleanBodyText(plain))
                        .setFont(fontRegular).setFontSize(10.5f)
                        .setFontColor(VALUE_COLOR)
                        .setMultipliedLeading(1.5f));
            }

            // ── APPEND ATTACHMENTS TO THE END ONLY IF ENABLED ──
            if (atts != null && !atts.isEmpty() && embedAttachments) {
                for (Object att : atts) {
                    byte[] data = resolveAttachBytes(att);
                    if (data == null)
                        continue;

                    String displayName = resolveAttachDisplayName(att);
                    String lower = displayName.toLowerCase();

                    if (lower.endsWith(".png") ||
                            lower.endsWith(".jpg") ||
                            lower.endsWith(".jpeg")) {

                        try {
                            doc.add(new AreaBreak(AreaBreakType.NEXT_PAGE));

                            ImageData imgData = ImageDataFactory.create(data);
                            Image img = new Image(imgData).setMaxWidth(400);
                            img.setHorizontalAlignment(HorizontalAlignment.CENTER);

                            doc.add(new Paragraph("🖼 " + displayName)
                                    .setFont(fontBold)
                                    .setFontSize(11));

                            doc.add(img);

                        } catch (Exception ignored) {
                        }

                    } else if (lower.endsWith(".pdf")) {
                        mergePdfAttachment(data, displayName, doc, pdf, fontRegular);
                    } else {
                        // Try Aspose conversion first (docx, txt, html, etc → PDF)
                        byte[] convertedPdf = AsposeAttachmentConverter.convertToPdf(data, lower);
                        if (convertedPdf != null) {
                            mergePdfAttachment(convertedPdf, displayName, doc, pdf, fontRegular);
                        } else {
                            try {
                                doc.add(new AreaBreak(AreaBreakType.NEXT_PAGE));
                                PdfFileSpec fs = PdfFileSpec.createEmbeddedFileSpec(
                                        pdf, data, displayName, displayName, null, null);
                                pdf.addFileAttachment(displayName, fs);
                                doc.add(new Paragraph("📎 Embedded file: " + displayName)
                                        .setFont(fontRegular)
                                        .setFontSize(11));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }
    }

    private void mergePdfAttachment(byte[] data, String name, Document doc, PdfDocument targetPdfDoc,
            PdfFont fontRegular) {
        // Reject anything smaller than 64 bytes
        if (data == null || data.length < 64) {
            doc.add(new Paragraph("⚠ Skipped invalid PDF attachment: " + name)
                    .setFont(fontRegular).setFontColor(LABEL_COLOR));
            return;
        }
        // Ensure it starts with the %PDF header signature
        boolean hasPdfHeader = data[0] == '%' && data[1] == 'P' && data[2] == 'D' && data[3] == 'F';

        if (!hasPdfHeader) {
            doc.add(new Paragraph("⚠ Skipped corrupt PDF attachment: " + name)
                    .setFont(fontRegular).setFontColor(LABEL_COLOR));
            return;
        }
        // Ensure it doesn't actually contain HTML disguised as PDF
        try {
            String preview = new String(data, 0, Math.min(data.length, 512),
                    StandardCharsets.ISO_8859_1)
                    .toLowerCase();

            if (preview.contains("<html") || preview.contains("<body") || preview.contains("<!doctype")) {
                doc.add(new Paragraph("⚠ Skipped attachment (HTML disguised as PDF): " + name)
                        .setFont(fontRegular).setFontColor(LABEL_COLOR));
                return;
            }
        } catch (Exception ignored) {
        }

        PdfDocument attPdf = null;
        PdfReader reader = null;
        try {
            reader = new PdfReader(new ByteArrayInputStream(data));
            reader.setUnethicalReading(true);
            attPdf = new PdfDocument(reader);
            int numPages = attPdf.getNumberOfPages();
            if (numPages > 0) {
                doc.flush();
                attPdf.copyPagesTo(1, numPages, targetPdfDoc);
                doc.setRenderer(new DocumentRenderer(doc));
                doc.add(new AreaBreak(AreaBreakType.NEXT_PAGE));
            }
        } catch (Exception e) {
            String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            doc.add(new Paragraph("⚠ Skipped PDF attachment (" + name + "): " + reason)
                    .setFont(fontRegular).setFontColor(LABEL_COLOR));
        } finally {
            if (attPdf != null) {
                try {
                    attPdf.close();
                } catch (Exception ignored) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Finds remote http(s) <img> links in HTML, downloads them, and converts them
     * to base64 data URIs so iText can render them without fetching.
     */
    private String embedExternalImages(String html) {
        if (html == null)
            return html;
        try {
            Pattern imgPattern = Pattern.compile(
                    "<img[^>]+src=[\"'](http[^\"']+)[\"'][^>]*>", Pattern.CASE_INSENSITIVE);
            Matcher matcher = imgPattern.matcher(html);

            while (matcher.find()) {
                String url = matcher.group(1);
                try {
                    // Download the image quietly
                    byte[] bytes = fetchRemoteImage(url);
                    if (bytes == null)
                        continue;
                    String b64 = Base64.getEncoder().encodeToString(bytes);

                    // Guess the mime type based on extension, default to jpeg
                    String mime = url.endsWith(".png") ? "image/png"
                            : url.endsWith(".gif") ? "image/gif" : "image/jpeg";
                    String dataUri = "data:" + mime + ";base64," + b64;

                    // Replace the URL in the HTML with the base64 data URI
                    html = html.replace(url, dataUri);
                } catch (Exception e) {
                    // Fail silently if the URL can't be read and keep going with the rest
                }
            }
        } catch (Exception e) {
        }
        return html;
    }

    /**
     * Downloads a remote image (at most 2 MB) from a public http(s) host,
     * following redirects only to public hosts. Returns null otherwise.
     */
    private byte[] fetchRemoteImage(String url) throws Exception {
        URL target = URI.create(url).toURL();
        for (int hop = 0; hop < 20; hop++) {
            if (!isPublicHttpHost(target))
                return null;
            HttpURLConnection conn = (HttpURLConnection) target.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            try {
                int code = conn.getResponseCode();
                if (code >= 300 && code < 400) {
                    String loc = conn.getHeaderField("Location");
                    if (loc == null)
                        return null;
                    target = target.toURI().resolve(loc).toURL();
                    continue;
                }
                try (InputStream in = conn.getInputStream()) {
                    byte[] bytes = in.readNBytes(2_000_001);
                    return bytes.length > 2_000_000 ? null : bytes;
                }
            } finally {
                conn.disconnect();
            }
        }
        return null;
    }

    private static boolean isPublicHttpHost(URL url) {
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
            return false;
        String host = url.getHost();
        if (host == null || host.isEmpty())
            return false;
        try {
            for (InetAddress a : InetAddress.getAllByName(host)) {
                if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
                        || a.isSiteLocalAddress() || a.isMulticastAddress()
                        || (a instanceof Inet6Address && (a.getAddress()[0] & 0xfe) == 0xfc))
                    return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Render HTML email body into the iText Document.
     */
    private void renderHtmlBody(String html, Document doc, EmailMessage msg) {
        if (html == null || html.isBlank()) {
            doc.add(new Paragraph("(No content)"));
            return;
        }

        try {
            // ── 1. SANITIZE: absolute first step, before any other processing ──

            // Remove control characters: 0x00–0x08, 0x0B, 0x0C, 0x0E–0x1F
            html = html.replace("\u0000", "");
            html = html.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");

            // Strip inline base64 data URIs
            html = html.replaceAll("(?i)data:[a-zA-Z0-9+/\\-]+;base64,[A-Za-z0-9+/=\\s]*", "");

            // Strip Microsoft Office namespaced tags (o:, v:, w:, x:)
            html = html.replaceAll("(?i)</?[ovwx]:[a-zA-Z]+[^>]*>", "");

            // Strip <script> blocks entirely
            html = html.replaceAll("(?is)<script[\\s\\S]*?</script>", "");

            // Strip zzz* elements
            html = html.replaceAll("(?i)</?zzz[a-z]*[^>]*>", "");

            // ── 2. REPLACE MAILTO LINKS WITH THEIR TEXT ──
            html = html.replaceAll(
                    "(?is)<a[^>]+href=[\"']mailto:[^\"']*[\"'][^>]*>(.*?)</a>",
                    "<span>$1</span>");

            // Strip bare <address@host> tokens
            html = html.replaceAll("<[a-zA-Z0-9._%+\\-]+@[a-zA-Z0-9.\\-]+>", "");

            // ── 3. NORMALIZE: newlines, spaces, excessive breaks ──────────────
            html = html.replaceAll("(?i)<br>", "<br/>");
            html = html.replaceAll("(?i)(<br\\s*/?>\\s*){4,}", "<br/><br/>"); // max 2 consecutive breaks

            // Strip QP soft line-breaks (= at end of line)
            html = html.replaceAll("=\r?\n", "");

            // Strip inline CSS that causes layout issues
            html = html.replaceAll("(?i)word-break\\s*:\\s*break-all;?", "");
            html = html.replaceAll("(?i)word-wrap\\s*:\\s*break-word;?", "");
            html = html.replaceAll("(?i)white-space\\s*:\\s*nowrap;?", "");
            html = html.replaceAll("(?i)width\\s*:\\s*[0-9]{1,2}px;?", ""); // remove tiny column widths
            html = html.replaceAll("(?i)display\\s*:\\s*inline-block;?", "");
            html = html.replaceAll("(?i)writing-mode\\s*:[^;]+;?", ""); // vertical text rotation

            // ── 3.5. EMBED EXTERNAL IMAGES ────────────────────────────────────
            // <img src="http..."> images are downloaded and converted to base64.
            html = embedExternalImages(html);

            // ── 4. INLINE CID IMAGES ───────────────────────────────────────────
            // Replace cid:xxx references with data URIs built from the cidMap files.
            if (msg != null && msg.cidMap != null && !msg.cidMap.isEmpty()) {
                for (var entry : msg.cidMap.entrySet()) {
                    String cid = entry.getKey().replaceAll("[<>]", "").trim();
                    String path = entry.getValue();
                    try {
                        File f = new File(path);
                        if (f.exists() && f.length() <= 2_000_000) { // skip files > 2MB
                            byte[] bytes = Files.readAllBytes(f.toPath());
                            String lowerPath = path.toLowerCase();
                            String mime = lowerPath.endsWith(".png") ? "image/png"
                                    : lowerPath.endsWith(".gif") ? "image/gif" : "image/jpeg";
                            String b64 = Base64.getEncoder().encodeToString(bytes);
                            String dataUri = "data:" + mime + ";base64," + b64;
                            // Replace all forms: cid:xxx, cid:<xxx>, cid: <xxx>
                            html = html.replaceAll("(?i)cid:\\s*<?" + Pattern.quote(cid) + ">?",
                                    dataUri);
                        }
                    } catch (Exception ignored) {
                        // Skip unreadable cid attachment
                    }
                }
            }

            // ── 5. EXTRACT BODY CONTENT ────────────────────────────────────────
            int bodyStart = html.toLowerCase().indexOf("<body");
            int bodyEnd = html.toLowerCase().lastIndexOf("</body>");

            String innerHtml;
            if (bodyStart >= 0 && bodyEnd > bodyStart) {
                innerHtml = html.substring(bodyStart, bodyEnd + 7);
            } else {
                innerHtml = "<body>" + html + "</body>";
            }

            // ── 6. WRAP IN SAFE CSS SKELETON ───────────────────────────────────
            // Normalises word-break and white-space on text elements.
            String safeHtml = "<html><head>"
                    + "<style>"
                    + "body{font-family:Helvetica,Arial,sans-serif;font-size:10pt;"
                    + "line-height:1.5;color:#1e293b;}"
                    + "p,div,span{word-break:normal !important;white-space:normal !important;}"
                    + "table{border-collapse:collapse;width:100%;}"
                    + "td,th{padding:4px 8px;}"
                    + "img{max-width:500px;height:auto;}"
                    + "</style></head>"
                    + innerHtml
                    + "</html>";

            // ── 7. CONFIGURE STRICT NETWORK LOCKDOWN RESOURCE LOADER ──
            ConverterProperties props = new ConverterProperties();
            props.setBaseUri("");
            props.setResourceRetriever(new DefaultResourceRetriever() {
                @Override
                public byte[] getByteArrayByUrl(URL url) {
                    // Deny all URL loading
                    return null;
                }

                @Override
                public InputStream getInputStreamByUrl(URL url) {
                    return null;
                }
            });

            List<IElement> elements = HtmlConverter.convertToElements(safeHtml, props);

            for (IElement el : elements) {
                if (el instanceof IBlockElement block) {
                    try {
                        doc.add(block);
                    } catch (Exception ignored) {
                        // Skip any individual block that fails — don't abort the whole body
                    }
                }
            }

        } catch (Exception e) {
            // Final fallback: strip raw HTML tags and render as plain text
            try {
                String plain = html.replaceAll("(?i)<br\\s*/?>", "\n")
                        .replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n")
                        .replaceAll("<[^>]+>", "")
                        .replace("&nbsp;", " ")
                        .replace("&amp;", "&")
                        .replace("&lt;", "<")
                        .replace("&gt;", ">")
                        .replace("&quot;", "\"")
                        .replace("&#39;", "'");
                doc.add(new Paragraph(cleanBodyText(plain)));
            } catch (Exception ignored) {
                doc.add(new Paragraph("(Content could not be rendered)"));
            }
        }
    }

    /**
     * Decode Quoted-Printable encoded string → Java String.
     * Handles: =XX hex bytes, soft line breaks (=\r\n or =\n).
     */
    private String decodeQuotedPrintable(String input) {
        if (input == null)
            return null;
        try {
            // Remove soft line breaks first
            input = input.replaceAll("=\\r?\\n", "");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (c == '=' && i + 2 < input.length()) {
                    String hex = input.substring(i + 1, i + 3);
                    try {
                        int byteVal = Integer.parseInt(hex, 16);
                        out.write(byteVal);
                        i += 2;
                    } catch (NumberFormatException e) {
                        out.write((byte) c); // keep raw = if not valid QP
                    }
                } else {
                    out.write((byte) c);
                }
            }
            return decodeBytes(out.toByteArray());
        } catch (Exception e) {
            return input;
        }
    }

    /**
     * Decode Base64 encoded email body → String.
     */
    private String decodeBase64Body(String input) {
        if (input == null)
            return null;
        try {
            byte[] decoded = Base64.getMimeDecoder().decode(input);
            return decodeBytes(decoded);
        } catch (Exception e) {
            return input;
        }
    }

    /**
     * Try UTF-8 first, fall back to Windows-1252.
     */
    private String decodeBytes(byte[] bytes) {
        try {
            // Try UTF-8
            String text = new String(bytes, StandardCharsets.UTF_8);
            // Basic check: if UTF-8 produced replacement characters, try Windows-1252
            if (text.contains("\uFFFD")) {
                text = new String(bytes, Charset.forName("Windows-1252"));
            }
            return text;
        } catch (Exception e) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Clean an email body string for rendering in PDF:
     * strips quoted-printable "=" soft-break artifacts.
     */
    private String cleanBodyText(String text) {
        if (text == null)
            return "";
        return text
                .replaceAll("=\r?\n", "") // QP soft line-breaks that survived
                .replaceAll("=(?=[\\r\\n])", ""); // standalone = at end of line
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  ATTACHMENT HELPERS
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Safely read attachment bytes from a Map with a "filePath" key.
     * Tries the raw path, a path with illegal characters replaced, and
     * sanitised file-name variants in the same directory.
     */
    private byte[] resolveAttachBytes(Object att) {
        try {
            if (!(att instanceof Map<?, ?> map))
                return null;

            Object pathObj = map.get("filePath");
            if (pathObj == null)
                return null;

            String rawPathStr = pathObj.toString();

            // Case 1: path already valid
            try {
                Path p = Paths.get(rawPathStr);
                if (Files.exists(p))
                    return readFile(p);
            } catch (Exception ignored) {
            }

            // Case 2: sanitize illegal filename characters only
            try {
                String safe = rawPathStr.replaceAll("[<>\"\\[\\]]", "_");

                Path p = Paths.get(safe);
                if (Files.exists(p))
                    return readFile(p);

                String dir = p.getParent() != null ? p.getParent().toString() : ".";

                int sep = Math.max(
                        rawPathStr.lastIndexOf('/'),
                        rawPathStr.lastIndexOf('\\'));

                String rawName = (sep >= 0) ? rawPathStr.substring(sep + 1) : rawPathStr;

                String[] candidates = {
                        rawName,
                        rawName.replaceAll("[<>\"\\[\\]]", "_"),
                        sanitizeName(rawName)
                };

                for (String candidate : candidates) {
                    if (candidate == null || candidate.isBlank())
                        continue;
                    try {
                        Path cp = Paths.get(dir, candidate);
                        if (Files.exists(cp))
                            return readFile(cp);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }

            return null;

        } catch (Exception e) {
            return null;
        }
    }

    /** Reads bytes only if file size <= 10 MB. Returns null otherwise. */
    private byte[] readFile(Path path) {
        try {
            if (Files.size(path) > 10_000_000)
                return null; // > 10 MB limit — skip

            return Files.readAllBytes(path);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns a human-readable display name for an attachment object.
     * Handles String (metadata-only), Map (path-based), and nulls gracefully.
     */
    private String resolveAttachDisplayName(Object att) {
        if (att instanceof String s)
            return s.isBlank() ? "attachment" : s;
        if (att instanceof Map<?, ?> map) {
            Object n = map.get("name");
            return (n != null && !n.toString().isBlank()) ? n.toString() : "attachment";
        }
        return "attachment";
    }

    private String resolveAttachName(Object att) {
        return sanitizeName(resolveAttachDisplayName(att));
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  FILTER
    // ═══════════════════════════════════════════════════════════════════════

    private boolean passesFilter(Map<String, Object> email, ConversionOptions.Filters f) {
        if (f == null)
            return true;

        if (f.getDateFrom() != null || f.getDateTo() != null) {
            String iso = extractIsoDate(str(email, "date", ""));
            String fromIso = normalizeFilterDate(f.getDateFrom());
            String toIso = normalizeFilterDate(f.getDateTo());
            if (iso == null)
                return false;
            if (fromIso != null && iso.compareTo(fromIso) < 0)
                return false;
            if (toIso != null && iso.compareTo(toIso) > 0)
                return false;
        }

        if (f.getSender() != null && !f.getSender().isBlank()) {
            if (!str(email, "from", "").toLowerCase().contains(f.getSender().toLowerCase()))
                return false;
        }

        if (f.getSubject() != null && !f.getSubject().isBlank()) {
            if (!str(email, "subject", "").toLowerCase().contains(f.getSubject().toLowerCase()))
                return false;
        }

        int attachCount = email.get("attachCount") instanceof Number n ? n.intValue() : 0;
        if (Boolean.TRUE.equals(f.getWithAttachments()) && attachCount == 0)
            return false;

        if (Boolean.TRUE.equals(f.getUnreadOnly())) {
            // Accept Boolean, Number or String read flags
            Object r = email.get("read");
            boolean isRead = r instanceof Boolean b ? b
                    : r instanceof Number n ? n.intValue() != 0
                            : r instanceof String s && (s.equalsIgnoreCase("true") || s.equals("1"));
            if (isRead)
                return false;
        }

        if (f.getSizeFilter() != null && !f.getSizeFilter().isBlank()) {
            long size = email.get("size") instanceof Number n ? n.longValue() : 0;
            boolean pass = switch (f.getSizeFilter()) {
                case "large" -> size >= 1024 * 1024;
                case "medium" -> size >= 100 * 1024 && size < 1024 * 1024;
                case "small" -> size > 0 && size < 100 * 1024;
                default -> true;
            };
            if (!pass)
                return false;
        }

        if (f.getKeywords() != null && !f.getKeywords().isEmpty()) {
            for (Map<String, String> kw : f.getKeywords()) {
                String field = kw.getOrDefault("field", "subject");
                String val = kw.getOrDefault("val", "").toLowerCase();
                if (val.isBlank())
                    continue;
                String target = switch (field) {
                    case "from" -> str(email, "from", "").toLowerCase();
                    case "to" -> str(email, "to", "").toLowerCase();
                    case "body" -> str(email, "bodyText", str(email, "body", "")).toLowerCase();
                    default -> str(email, "subject", "").toLowerCase();
                };
                if (!target.contains(val))
                    return false;
            }
        }

        return true;
    }

    private String normalizeFilterDate(String d) {
        if (d == null || d.isBlank())
            return null;
        try {
            return LocalDate.parse(d).toString(); // yyyy-MM-dd
        } catch (Exception e) {
            return null;
        }
    }

    private String extractIsoDate(String dateStr) {
        if (dateStr == null || dateStr.isBlank())
            return null;
        try {
            return ZonedDateTime.parse(
                    dateStr.trim(),
                    new DateTimeFormatterBuilder()
                            .parseCaseInsensitive()
                            .appendPattern("EEE MMM dd HH:mm:ss z yyyy")
                            .toFormatter(Locale.ENGLISH))
                    .toLocalDate()
                    .toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  ATTACHMENT LIST BUILDER
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Builds the attachment list from attachment paths and existing cid-map files.
     * A file name whose first '_' comes after more than 30 characters has that
     * prefix stripped. filePath is stored so resolveAttachBytes() can read the
     * bytes from disk.
     */
    private List<Map<String, Object>> buildAttachList(EmailMessage msg) {
        List<Map<String, Object>> list = new ArrayList<>();

        if (msg.attachments != null) {
            for (String path : msg.attachments) {
                File f = new File(path);
                String name = f.getName();

                int idx = name.indexOf('_');
                if (idx > 30 && idx < name.length() - 1)
                    name = name.substring(idx + 1);

                Map<String, Object> att = new LinkedHashMap<>();
                att.put("name", name);
                att.put("size", f.exists() ? f.length() : -1L);
                att.put("filePath", path);
                list.add(att);
            }
        }

        if (msg.cidMap != null) {
            for (var e : msg.cidMap.entrySet()) {
                File f = new File(e.getValue());
                if (!f.exists())
                    continue;

                String fp = f.getAbsolutePath();
                if (list.stream().anyMatch(m -> fp.equals(m.get("filePath"))))
                    continue;

                String name = f.getName();
                int idx = name.indexOf('_');
                if (idx > 30 && idx < name.length() - 1)
                    name = name.substring(idx + 1);

                Map<String, Object> att = new LinkedHashMap<>();
                att.put("name", name);
                att.put("size", f.length());
                att.put("filePath", fp);
                list.add(att);
            }
        }

        return list;
    }

    private long estimateSize(EmailMessage msg) {
        long s = msg.body != null ? msg.body.length() : 0;
        if (msg.attachments != null) {
            for (String p : msg.attachments) {
                File f = new File(p);
                if (f.exists())
                    s += f.length();
            }
        }
        return s;
    }

    // ── HTML strip ────────────────────────────────────────────────────────
    private String stripHtml(String html) {
        if (html == null || html.isEmpty())
            return "";
        String s = html
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n");
        s = HTML_TAG.matcher(s).replaceAll("");
        s = s.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'");
        s = MULTI_SPACE.matcher(s).replaceAll(" ");
        return s.trim();
    }

    // ── Metadata table row ────────────────────────────────────────────────
    private void addMetaRow(Table t, String label, String value, PdfFont bold, PdfFont regular) {
        t.addCell(new Cell()
                .setBorder(Border.NO_BORDER)
                .setBorderBottom(new SolidBorder(BORDER_COLOR, 0.5f))
                .setBackgroundColor(ATT_BG)
                .setPadding(6).setPaddingLeft(10)
                .add(new Paragraph(label).setFont(bold).setFontSize(9).setFontColor(LABEL_COLOR)));
        t.addCell(new Cell()
                .setBorder(Border.NO_BORDER)
                .setBorderBottom(new SolidBorder(BORDER_COLOR, 0.5f))
                .setPadding(6).setPaddingLeft(10)
                .add(new Paragraph(value).setFont(regular).setFontSize(10).setFontColor(VALUE_COLOR)));
    }

    // ── File name builder ─────────────────────────────────────────────────
    private String buildFileName(Map<String, Object> email, ConversionOptions.MigrationOptions opts, int idx) {
        if (opts != null && opts.isUseDateBasedNaming()) {
            String date = extractIsoDate(str(email, "date", ""));
            String subj = sanitizeName(str(email, "subject", "email"));
            if (subj.length() > 60)
                subj = subj.substring(0, 60);
            return (date == null ? "nodate" : date) + "_" + subj;
        }
        String subj = sanitizeName(str(email, "subject", "email_" + idx));
        return subj.length() > 80 ? subj.substring(0, 80) : subj;
    }

    private String sanitizeName(String name) {
        if (name == null || name.isBlank())
            return "untitled";
        return name.replaceAll("[\\\\/:*?\"<>|\\t\\r\\n]", "_")
                .replaceAll("[\\[\\]]", "_")
                .replaceAll("_+", "_")
                .replaceAll("^[_\\s.]+|[_\\s.]+$", "")
                .trim();
    }

    // ── Map helpers ───────────────────────────────────────────────────────
    private String str(Map<String, Object> m, String key, String def) {
        Object v = m.get(key);
        return v != null && !v.toString().isBlank() ? v.toString() : def;
    }

    private String str(Map<String, Object> m, String key) {
        return str(m, key, "");
    }

    // ── Resolve source file list ──────────────────────────────────────────
    private List<FolderTask> resolveTasks(Map<String, Object> job,
            String sourceMode,
            String sourceFolderPath) {

        List<FolderTask> tasks = new ArrayList<>();

        if ("file".equals(sourceMode)) {
            String fp = str(job, "currentFilePath");
            if (!fp.isBlank()) {
                File f = new File(fp);
                String code = f.getName().toUpperCase().replace(".PMM", "");
                tasks.add(new FolderTask(f.getParent(), code, code));
            }
            return tasks;
        }

        // selectedCodes: the folder codes to load; nameMap: code → display name
        List<String> selectedCodes = (List<String>) job.getOrDefault("selectedFolders", List.of());

        try {
            Map<String, Object> structure = pegasusService.parseFolderStructure(sourceFolderPath);

            List<Map<String, Object>> all = (List<Map<String, Object>>) structure.get("folders");

            Map<String, String> nameMap = new HashMap<>();

            if (all != null) {
                all.forEach(folderEntry -> nameMap.put(
                        String.valueOf(folderEntry.get("code")),
                        String.valueOf(folderEntry.get("name"))));
            }

            // Add requested folder tasks only
            for (String code : selectedCodes) {
                tasks.add(new FolderTask(sourceFolderPath, code, nameMap.getOrDefault(code, code)));
            }

            return tasks;

        } catch (Exception e) {
            // fallback: still create tasks using folder codes
            for (String code : selectedCodes) {
                tasks.add(new FolderTask(sourceFolderPath, code, code));
            }
            return tasks;
        }
    }
}
