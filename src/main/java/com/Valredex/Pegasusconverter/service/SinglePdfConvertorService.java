/*
 * Converts the mail folders chosen in a job into PDF files, one or more part files per folder.
 * convert turns the job map into folder tasks and counts emails for the progress total, then calls
 * convertFolder for each task. convertFolder loads the folder's messages through the cached parser
 * and handles each message in turn: it builds a flat email map, applies filters, renders the
 * header and body to an in-memory PDF, and merges those pages plus attachment pages into a
 * SplitAwarePdfWriter, which starts new part files at size limits. A ProgressState registered
 * under the job id is shared by every step, and pause or cancel is checked before each folder and
 * each message. After every email, the message's body, attachments and cid map are cleared.
 */
package com.Valredex.Pegasusconverter.service;

import com.Valredex.Pegasusconverter.modal.ConversionOptions;
import com.Valredex.Pegasusconverter.modal.EmailMessage;
import com.Valredex.Pegasusconverter.modal.FolderInfo;
import com.itextpdf.html2pdf.ConverterProperties;
import com.itextpdf.html2pdf.HtmlConverter;
import com.itextpdf.html2pdf.resolver.font.DefaultFontProvider;
import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.WriterProperties;
import com.itextpdf.kernel.utils.PdfMerger;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.IElement;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.font.FontProvider;
import com.itextpdf.layout.properties.HorizontalAlignment;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.UnitValue;
import com.itextpdf.styledxmlparser.resolver.resource.DefaultResourceRetriever;
import com.itextpdf.styledxmlparser.resolver.resource.IResourceRetriever;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SinglePdfConvertorService {

    /**
     * Supplies one cached parser per source folder path; convertFolder evicts that parser once its
     * folder is finished or stopped, so the next task reparses from disk.
     */
    @Autowired private PegasusService  pegasusService;
    @Autowired private LicenseService  licenseService;

    /**
     * Byte caps. 500 MiB of appended content per part starts a new part, 50 MiB is the largest
     * single PDF blob appendPagesFromPdf will merge, and 40 MiB is the largest file readFile will
     * load; e.g. 500L * 1024 * 1024 = 524,288,000 bytes.
     */
    private static final long MAX_PDF_BYTES    = 500L * 1024 * 1024;
    private static final long MAX_ATTACH_BYTES =  50L * 1024 * 1024;
    private static final long MAX_READ_FILE_BYTES = 40L * 1024 * 1024;

    public static record ProgressInfo(
            int converted, int skipped, int errors, int total,
            boolean done, String currentFile, List<String> recentLog) {}

    /**
     * One unit of work: the directory holding the mailbox files, the code used to look the folder
     * up in the parser (case-insensitively), and the display name used for output file and folder
     * names.
     */
    private static record FolderTask(String folderPath, String folderCode, String folderName) {}
    /**
     * Returned by convertFolder, but convert takes its totals from the shared ProgressState
     * instead.
     */
    private static record FolderResult(int converted, int skipped, int errors) {}

    /**
     * Final counts, the output root and the log lines, as returned by convert on both normal and
     * stopped runs.
     */
    public static record ConversionResult(int converted, int skipped,
                                           int errors, String outputPath, List<String> log) {}



    /**
     * Font files tried in list order. The first existing file under 20,000,000 bytes is cached and
     * embedded; when none qualifies, the standard Helvetica fonts are used instead.
     */
    private static final String[] FONT_PATHS_REGULAR = {
        "C:/Windows/Fonts/arialuni.ttf",
        "C:/Windows/Fonts/tahoma.ttf",
        "C:/Windows/Fonts/arial.ttf",
        "C:/Windows/Fonts/times.ttf",
        "C:/Windows/Fonts/micross.ttf",
        "C:/Windows/Fonts/cour.ttf"
    };
    private static final String[] FONT_PATHS_BOLD = {
        "C:/Windows/Fonts/arialbd.ttf",
        "C:/Windows/Fonts/tahomabd.ttf",
        "C:/Windows/Fonts/Arial Bold.ttf",
        "C:/Windows/Fonts/timesbd.ttf",
        "C:/Windows/Fonts/courbd.ttf"
    };

    /**
     * Read once when the class initialises, so every rendered email reuses these bytes instead of
     * rereading the file. Null when no listed path is usable, for example on a machine without
     * these paths.
     */
    private static final byte[] CACHED_FONT_REGULAR = tryLoadFontBytes(FONT_PATHS_REGULAR);
    private static final byte[] CACHED_FONT_BOLD    = tryLoadFontBytes(FONT_PATHS_BOLD);

    /**
     * Returns the bytes of the first path that exists and is under the size limit. A read error on
     * one path just moves to the next, and null means no path succeeded.
     */
    private static byte[] tryLoadFontBytes(String[] paths) {
        for (String path : paths) {
            try {
                File f = new File(path);
                if (f.exists() && f.length() < 20_000_000L)
                    return Files.readAllBytes(f.toPath());
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Each call builds a fresh PdfFont from the cached bytes for the one document being rendered.
     * Identity-H with forced embedding lets glyphs beyond a single-byte code page, such as Arabic,
     * appear. The Helvetica fallback with Cp1252 covers only Western single-byte text.
     */
    private PdfFont loadRegularFont() throws Exception {
        if (CACHED_FONT_REGULAR != null)
            return PdfFontFactory.createFont(CACHED_FONT_REGULAR,
                    "Identity-H", PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
        return PdfFontFactory.createFont("Helvetica", "Cp1252");
    }

    /**
     * Same scheme as loadRegularFont, using the bold file list and Helvetica-Bold as the fallback.
     */
    private PdfFont loadBoldFont() throws Exception {
        if (CACHED_FONT_BOLD != null)
            return PdfFontFactory.createFont(CACHED_FONT_BOLD,
                    "Identity-H", PdfFontFactory.EmbeddingStrategy.FORCE_EMBEDDED);
        return PdfFontFactory.createFont("Helvetica-Bold", "Cp1252");
    }

    // ── Split-aware PDF writer ────────────────────────────────────────────────
    // Rolls to a new file after 200 emails, 1000 pages, or 500 MB.
    private static class SplitAwarePdfWriter implements Closeable {

        /**
         * Directory and stem of the part files. Parts are named stem_partN.pdf with N starting at
         * 1, e.g. Inbox_part1.pdf, then Inbox_part2.pdf after the first roll.
         */
        private final Path   baseDir;
        private final String baseName;

        /**
         * partIndex is the number of the part currently open. emailCount and currentSizeBytes
         * count only within that part: openNextPart resets them and rollIfNeeded reads them.
         */
        private int  partIndex    = 1;
        private int  emailCount   = 0;
        private long currentSizeBytes = 0;

        /**
         * The iText writer and document of the current part; closeCurrentPart sets both to null
         * until openNextPart runs again.
         */
        private PdfWriter   pdfWriter;
        private PdfDocument pdfDoc;
        private Path        currentPath;

        /**
         * Opens part 1 right away, so the first merge after construction already has a target
         * document.
         */
        SplitAwarePdfWriter(Path baseDir, String baseName) throws Exception {
            this.baseDir  = baseDir;
            this.baseName = baseName;
            openNextPart();
        }

        /**
         * Creates the file for the current partIndex with full compression and resets the per-part
         * counters. partIndex itself is advanced by rollIfNeeded, not here.
         */
        private void openNextPart() throws Exception {
            currentPath = baseDir.resolve(baseName + "_part" + partIndex + ".pdf");
            pdfWriter   = new PdfWriter(currentPath.toString(),
                    new WriterProperties().setFullCompressionMode(true));
            pdfDoc      = new PdfDocument(pdfWriter);
            pdfDoc.getDocumentInfo().setCreator("Valredex Pegasus Mail Converter");
            emailCount  = 0;
            currentSizeBytes = 0;
        }

        /**
         * Called before each email is written, so a roll happens only between emails and one
         * email's body and attachments stay in the same part. The checks run in order: 200 emails
         * in this part, then 1000 pages, then the byte counter against MAX_PDF_BYTES. E.g. the
         * 201st email finds emailCount at 200, so part 2 is opened before that email is written.
         */
        void rollIfNeeded() throws Exception {
            boolean shouldRoll = emailCount >= 200;
            // The page and size checks run only while a document is open.
            if (!shouldRoll && pdfDoc != null && !pdfDoc.isClosed()) {
                if (pdfDoc.getNumberOfPages() >= 1000) shouldRoll = true;
                if (!shouldRoll && currentSizeBytes >= MAX_PDF_BYTES) shouldRoll = true;
            }
            if (shouldRoll) {
                closeCurrentPart();
                // Nudge GC after closing the part to release iText buffers
                // before the next part begins.
                System.gc();
                // The index advances only after the old part is closed, so the finished file keeps
                // its own _partN name.
                partIndex++;
                openNextPart();
            }
        }

        PdfDocument getPdfDocument() { return pdfDoc; }

        /**
         * The caller invokes this after each written email; the 200-email roll rule depends on it.
         */
        void incrementEmailCount() { this.emailCount++; }

        /**
         * Merges every page of a PDF held in memory into the current part. Blobs under 100 bytes,
         * blobs over MAX_ATTACH_BYTES, data without a PDF header and end marker, and blobs that
         * fail to parse or merge are each logged (when a tracker is given) and dropped, so one bad
         * blob never stops the email.
         */
        void appendPagesFromPdf(byte[] pdfData, ProgressTracker.ProgressState ps) {
            if (pdfData == null || pdfData.length < 100) return;
            if (pdfData.length > MAX_ATTACH_BYTES) {
                if (ps != null) ps.addLog("⚠ Skipped oversized content (" + humanSizeStatic(pdfData.length) + " > 500 MB limit).");
                return;
            }
            // The size is added before the validity check, so bytes from a rejected blob still
            // move the part toward its size roll.
            currentSizeBytes += pdfData.length;

            // ── Fast header/EOF check — reject before touching iText ──
            if (!hasPdfHeaderAndEof(pdfData)) {
                if (ps != null) ps.addLog("⚠ Skipped: not a valid PDF.");
                return;
            }

            // ── Attempt merge — never propagate the exception upward ──────────
            try (PdfReader reader = new PdfReader(new ByteArrayInputStream(pdfData))) {
                // Lets iText open documents that carry an owner password or permission
                // restrictions instead of throwing.
                reader.setUnethicalReading(true);
                try (PdfDocument srcDoc = new PdfDocument(reader)) {
                    int pages = srcDoc.getNumberOfPages();
                    // A new merger copies pages 1 to pages inclusive onto the end of the current
                    // part; a source with no pages adds nothing.
                    if (pages > 0) new PdfMerger(pdfDoc).merge(srcDoc, 1, pages);
                }
            } catch (Exception e) {
                // Swallow ALL merge errors (NumberFormat, NullPointer, IOException,
                // XRef corruption, etc.) — each bad attachment just gets skipped.
                String msg = (e.getMessage() != null) ? e.getMessage() : "Corrupted PDF data";
                if (ps != null) ps.addLog("⚠ Skipping corrupted content: " + msg);
                return;
            }
        }

        /**
         * Closes the document first, which writes out the file, then the writer, each in its own
         * try so a failure in one still attempts the other. Both fields are then nulled so later
         * checks see no open part.
         */
        private void closeCurrentPart() {
            try { if (pdfDoc  != null && !pdfDoc.isClosed())  pdfDoc.close();  } catch (Exception ignored) {}
            try { if (pdfWriter != null)  pdfWriter.close(); } catch (Exception ignored) {}
            pdfDoc = null; pdfWriter = null;
        }

        /**
         * Finishes only the current part; earlier parts were already closed when the writer
         * rolled.
         */
        @Override public void close() { closeCurrentPart(); }

        int  getPartIndex()         { return partIndex; }
        Path getCurrentPath()       { return currentPath; }

        /**
         * Formats with binary units, e.g. 1,572,864 bytes gives 1.5 MB.
         */
        private static String humanSizeStatic(long bytes) {
            if (bytes < 1024)       return bytes + " B";
            if (bytes < 1_048_576)  return String.format("%.1f KB", bytes / 1024.0);
            if (bytes < 1_073_741_824L) return String.format("%.1f MB", bytes / 1_048_576.0);
            return String.format("%.1f GB", bytes / 1_073_741_824.0);
        }
    }

    // ── Color palette ─────────────────────────────────────────────────────────
    private static final DeviceRgb HEADER_BG   = new DeviceRgb(26,  86,  219);
    private static final DeviceRgb HEADER_TEXT = new DeviceRgb(255, 255, 255);
    private static final DeviceRgb LABEL_COLOR = new DeviceRgb(100, 116, 139);
    private static final DeviceRgb VALUE_COLOR = new DeviceRgb(30,  41,  59);
    private static final DeviceRgb ATT_BG      = new DeviceRgb(241, 245, 249);
    private static final DeviceRgb BORDER_COLOR= new DeviceRgb(226, 232, 240);

    /**
     * Precompiled for stripHtml and decodeEmailBody: any tag, runs of two or more whitespace
     * characters, and an equals sign followed by two hex digits.
     */
    private static final Pattern HTML_TAG      = Pattern.compile("<[^>]+>");
    private static final Pattern MULTI_SPACE   = Pattern.compile("\\s{2,}");
    private static final Pattern QP_PATTERN    = Pattern.compile("=[0-9A-Fa-f]{2}");

    /** Shared progress map, exposed for other services. */
    public static final Map<String, ProgressTracker.ProgressState> progressMap = ProgressTracker.map;

    /**
     * Runs a whole job synchronously from a map of loosely typed options: job id, source mode,
     * source and destination paths, custom folder name, filters, migration options and the
     * pdfEmbedAttachments flag. Progress is kept in a ProgressState registered under the job id,
     * so other callers can read it while this method runs. The returned result repeats the final
     * counts from that state.
     */
    public ConversionResult convert(Map<String, Object> job) {
        String jobId         = str(job, "jobId");
        String sourceMode    = str(job, "sourceMode");
        String sourceFolderPath = str(job, "sourceFolderPath");
        String destPath      = str(job, "destPath");
        String customFolder  = str(job, "customFolderName");
        // Cast directly, so the job map must hold exactly these types or null; null filters accept
        // every email.
        ConversionOptions.Filters filters = (ConversionOptions.Filters) job.get("filters");
        ConversionOptions.MigrationOptions migOpts = (ConversionOptions.MigrationOptions) job.get("migrationOptions");

        // A missing or blank custom name falls back to a fixed folder name. A custom name passes
        // through sanitizeName, e.g. "Q1: Mail" becomes "Q1_ Mail".
        String outputFolderName = (customFolder != null && !customFolder.isBlank())
                ? sanitizeName(customFolder) : "PegasusExport_PDF";
        Path outputRoot = Paths.get(destPath, outputFolderName);

        List<FolderTask> tasks = resolveTasks(job, sourceMode, sourceFolderPath);

        // The tracker entry is created before counting; its total is filled in afterwards from the
        // counted emails.
        ProgressTracker.ProgressState ps = ProgressTracker.create(jobId, -1, "PDF", outputRoot.toString());

        // Pre-counts emails across all tasks with the parser's fast count. A folder that throws or
        // is not found adds nothing, so the total can be lower than the number of messages later
        // handled.
        int totalEmails = 0;
        for (FolderTask task : tasks) {
            try {
                PegasusParser p = pegasusService.getOrCreateParser(task.folderPath());
                // The folder structure is parsed only when this cached parser has no folders yet;
                // otherwise the loaded one is reused.
                if (p.getFolders().isEmpty()) p.parse();
                FolderInfo f = findFolderInParser(p, task.folderCode());
                if (f != null) totalEmails += p.getMailCountFast(f.pmiFile);
            } catch (Exception ignored) {}
        }
        ps.total = totalEmails;
        ps.addLog("🚀 PDF conversion started — " + tasks.size() + " folder(s), " + totalEmails + " emails total");

        // Attachments are embedded unless the job sets pdfEmbedAttachments to false; a missing key
        // counts as true.
        Boolean embedAttr = (Boolean) job.get("pdfEmbedAttachments");
        boolean embedAttachments = (embedAttr == null || embedAttr);

        try {
            for (FolderTask task : tasks) {
                // Checked before each folder; on cancel, the partial counts already in the shared
                // state are returned at once.
                if (ProgressTracker.isCancelled(jobId)) {
                    ps.done = true; ps.currentFile = "Stopped";
                    ps.addLog("⊘ Stopped by user.");
                    return new ConversionResult(ps.converted, ps.skipped, ps.errors, outputRoot.toString(), ps.getLog());
                }
                try {
                    convertFolder(task, outputRoot, filters, migOpts, ps, jobId, embedAttachments);
                    // A cancel seen during the folder also ends the job here. By this point the
                    // folder's writer has closed its current part, so the pages written so far are
                    // kept.
                    if (ProgressTracker.isCancelled(jobId)) {
                        ps.done = true; ps.currentFile = "Stopped";
                        ps.addLog("⊘ Stopped by user after folder [" + task.folderCode() + "]");
                        return new ConversionResult(ps.converted, ps.skipped, ps.errors, outputRoot.toString(), ps.getLog());
                    }
                } catch (Exception e) {
                    String msg = (e.getMessage() != null) ? e.getMessage() : "";
                    // An error whose message mentions cidMap is logged as a warning without
                    // counting an error, and the continue also skips the gc call below for that
                    // folder.
                    if (msg.contains("cidMap")) {
                        ps.addLog("⚠ Ignored CID issue in folder [" + task.folderCode() + "]");
                        continue;
                    } else {
                        ps.errors++;
                        ps.addLog("❌ Folder [" + task.folderCode() + "]: " + msg);
                    }
                }
                // GC between folders — releases heavy folder-scope references before next folder
                System.gc();
            }
        } catch (Exception e) {
            ps.addLog("❌ Fatal: " + e.getMessage());
        } finally {
            // The early returns above have already set done and "Stopped".
            if (!ps.done) {
                // Normal completion: every task was attempted without a cancel return.
                ps.done = true; ps.currentFile = "Done";
                ps.addLog("✅ Conversion complete — " + ps.converted + " converted, " + ps.skipped + " skipped, " + ps.errors + " errors");
            }
        }
        return new ConversionResult(ps.converted, ps.skipped, ps.errors, outputRoot.toString(), ps.getLog());
    }

    /**
     * Converts one folder into one or more part files. The folder's message list is loaded into
     * the cached parser; then, for each message, the body is loaded, the email map is built and
     * filtered, and the email is rendered and appended. At the end the messages are cleared and
     * the parser's cached data is evicted. Counts go both to local variables, which feed the
     * folder summary and result, and to the shared ProgressState.
     */
    private FolderResult convertFolder(FolderTask task, Path outputRoot,
            ConversionOptions.Filters filters, ConversionOptions.MigrationOptions migOpts,
            ProgressTracker.ProgressState ps, String jobId, boolean embedAttachments) throws Exception {

        PegasusParser parser = pegasusService.getOrCreateParser(task.folderPath());
        if (parser.getFolders().isEmpty()) parser.parse();
        // Loads this folder's message list before the lookup below; bodies are fetched one message
        // at a time in the loop through loadBodyForMessage.
        parser.loadFolderMessages(task.folderCode());

        FolderInfo folder = findFolderInParser(parser, task.folderCode());
        if (folder == null) { ps.addLog("⚠️ Folder not found: " + task.folderCode()); return new FolderResult(0,0,0); }

        // With maintainFolderStructure, each folder gets its own subdirectory named after its
        // sanitized display name. Otherwise all part files share the output root, which is where
        // the name-collision loop below comes into play.
        Path folderOut = (migOpts != null && migOpts.isMaintainFolderStructure())
                ? outputRoot.resolve(sanitizeName(task.folderName())) : outputRoot;
        Files.createDirectories(folderOut);

        boolean skipAttachmentFiles = migOpts != null && migOpts.isSkipAttachmentFiles();
        // A blank display name falls back to the folder code as the file stem.
        String splitBaseName = sanitizeName(task.folderName().isBlank()
                ? task.folderCode() : task.folderName());
        // A folder of the same name already written here keeps its PDF: this one takes a numeric
        // suffix, "Inbox_1_part1.pdf", "Inbox_2_part1.pdf", ...
        String baseName = splitBaseName;
        // Only the _part1 file is probed, since every folder writer starts at part 1. E.g. if
        // Inbox_part1.pdf and Inbox_1_part1.pdf both exist, c reaches 2 and this folder writes
        // Inbox_2_part1.pdf.
        for (int c = 1; Files.exists(folderOut.resolve(splitBaseName + "_part1.pdf")); c++)
            splitBaseName = baseName + "_" + c;
        // One provider per folder, shared by the HTML conversion of every email in it. The flags
        // register the fonts shipped with pdfHTML, but not the standard PDF fonts or the system
        // fonts.
        FontProvider localFontProvider = new DefaultFontProvider(false, true, false);

        int converted = 0, skipped = 0, errors = 0;
        // Indices of messages whose conversion threw; each index is checked before its message is
        // handled.
        Set<Integer> failedEmails = new HashSet<>();
        // Unlimited unless the license service reports demo mode.
        int demoLimit = Integer.MAX_VALUE;
        if (LicenseService.isDemo()) {
            demoLimit = 50;
            ps.addLog("⚠️ Demo mode: Only first 50 emails per folder will be converted.");
        }

        try (SplitAwarePdfWriter splitWriter = new SplitAwarePdfWriter(folderOut, splitBaseName)) {
            for (int i = 0; i < folder.messages.size(); i++) {

                // The remaining messages are added to skipped in one step, e.g. a folder of 120
                // messages reaching index 50 adds 70 skipped.
                if (i >= demoLimit) {
                    ps.skipped += (folder.messages.size() - i);
                    ps.addLog("🔒 Demo limit reached. " + (folder.messages.size() - i) + " email(s) skipped. Upgrade to convert all emails.");
                    break;
                }

                // Checked before each message. On cancel, the same eviction as at the normal end
                // runs before returning, and try-with-resources still closes the current part, so
                // the emails already written are kept.
                if (ProgressTracker.checkPauseOrCancel(jobId, ps)) {
                    ps.addLog("⊘ Stopped by user.");
                    ps.done = true; ps.currentFile = "Stopped";
                    parser.evictFolderBodies(task.folderCode());
                    folder.messages.clear();
                    pegasusService.evictParser(task.folderPath());
                    return new FolderResult(converted, skipped, errors);
                }

                EmailMessage msg = folder.messages.get(i);
                if (failedEmails.contains(i)) continue;

                try {
                    parser.loadBodyForMessage(msg);
                    // Later steps read cidMap, so an absent map is replaced by an empty one.
                    if (msg.cidMap == null) msg.cidMap = new HashMap<>();
                    Map<String, Object> email = buildEmailMap(msg, i);
                    // Filters run on the built map after the body has loaded, so body keyword
                    // filters can see the text.
                    if (filters != null && !passesFilter(email, filters)) {
                        skipped++; ps.skipped++;
                        ps.addLog("⊘ Skipped (filter): " + str(email, "subject", "(no subject)"));
                        continue;
                    }
                    ps.currentFile = str(email, "subject", "email_" + i);
                    ps.addLog("✓ Converting: " + ps.currentFile);

                    // ── Render body + attachments into one or more PDF files ──
                    splitWriter.rollIfNeeded();
                    // Attachments are embedded only when the job asks for embedding and the
                    // migration options do not skip attachment files.
                    writeEmailToSplitWriter(email, splitWriter,
                            embedAttachments && !skipAttachmentFiles, ps, localFontProvider);
                    splitWriter.incrementEmailCount();

                    // When embedding is off, attachment files are copied next to the PDFs instead,
                    // under attachments/, using a name built from the email by buildFileName.
                    if (!skipAttachmentFiles && !embedAttachments) {
                        String mailFileName = buildFileName(email, migOpts, i);
                        saveAttachments(email, folderOut, mailFileName);
                    }
                    converted++; ps.converted++;

                } catch (Exception emailError) {
                    String exMsg = (emailError.getMessage() != null) ? emailError.getMessage() : "";
                    // A cidMap error is logged as a warning and counted as converted, not failed.
                    if (exMsg.contains("cidMap")) {
                        ps.addLog("⚠ Ignored CID issue in Email #" + i);
                        converted++; ps.converted++;
                        continue;
                    }
                    // A "Trailer not found" message, the text iText uses for broken PDF data,
                    // counts the email as skipped rather than as an error.
                    if (exMsg.contains("Trailer not found")) {
                        skipped++; ps.skipped++;
                        ps.addLog("⊘ Skipped corrupted Email #" + i);
                    } else {
                        errors++; ps.errors++;
                        ps.addLog("❌ Error Email #" + i + ": " + exMsg);
                    }
                    failedEmails.add(i);
                } finally {
                    // ── Strip everything from this email that iText has consumed ──
                    // Must happen even on exception so a failing email never
                    // leaves its bodies on the heap.
                    msg.body       = null;
                    msg.bodyLoaded = false;
                    if (msg.attachments != null) msg.attachments.clear();
                    if (msg.cidMap      != null) msg.cidMap.clear();
                    msg.rawSnapshot = null;
                }
            }

            ps.addLog("📁 [" + task.folderName() + "] converted=" + converted
                    + " skipped=" + skipped + " errors=" + errors
                    + " parts=" + splitWriter.getPartIndex());
        }

        // Releases the folder's loaded bodies, its message list and the cached parser so the next
        // folder starts without this one's data; the cancel path runs the same three steps.
        parser.evictFolderBodies(task.folderCode());
        folder.messages.clear();
        pegasusService.evictParser(task.folderPath());
        localFontProvider = null;
        System.gc();
        return new FolderResult(converted, skipped, errors);
    }

    /**
     * Appends one email to the current part: first its rendered header and body, then, in list
     * order, the pages for each attachment. Images become a page through renderImageToPdfBytes,
     * .pdf files are merged as they are, and other types go through the attachment converter. With
     * embedding off, attachment bytes are still read but nothing is appended. A failure on one
     * attachment is logged and the loop moves to the next.
     */
    private void writeEmailToSplitWriter(
            Map<String, Object> email, SplitAwarePdfWriter splitWriter,
            boolean embedAttachments, ProgressTracker.ProgressState ps, FontProvider fontProvider) throws Exception {

        byte[] bodyPdf = renderEmailToPdfBytes(email, fontProvider);
        splitWriter.appendPagesFromPdf(bodyPdf, ps);
        bodyPdf = null; // eligible for GC immediately after append

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) email.get("attachments");
        if (attachments == null || attachments.isEmpty()) return;

        for (Map<String, Object> att : attachments) {
            if (att == null) continue;
            String name = (String) att.get("name");
            byte[] data = null;
            try {
                // Bytes come from the attachment's filePath on disk; an attachment with no
                // readable file is skipped without a log line.
                data = resolveAttachBytes(att);
                if (data == null) continue;
                // The type is chosen from the lowercased name's extension alone, e.g. photo.JPG is
                // treated as an image and report.Pdf is merged directly.
                String lower = name != null ? name.toLowerCase() : "";

                if (isImageExtension(lower)) {
                    if (embedAttachments) {
                        byte[] imgPdf = renderImageToPdfBytes(data, name);
                        splitWriter.appendPagesFromPdf(imgPdf, ps);
                        // imgPdf GC'd at end of scope
                    }
                } else if (lower.endsWith(".pdf")) {
                    if (embedAttachments) splitWriter.appendPagesFromPdf(data, ps);
                } else {
                    if (embedAttachments) {
                        // A null result from the converter means no pages are added for that
                        // attachment.
                        byte[] convertedPdf = AsposeAttachmentConverter.convertToPdf(data, lower);
                        if (convertedPdf != null) {
                            splitWriter.appendPagesFromPdf(convertedPdf, ps);
                            // convertedPdf GC'd at end of scope
                        }
                    }
                }
            } catch (Exception attEx) {
                if (ps != null) ps.addLog("⚠ Attachment skipped [" + name + "]: " + attEx.getMessage());
            } finally {
                data = null; // release attachment bytes regardless of outcome
            }
        }
        // att.data byte[] objects are GC-eligible once each loop iteration ends
    }

    /**
     * Lays out one email as a standalone A4 PDF in memory: a banner with the subject, a
     * From/To/Date/Subject table, a numbered attachment list, then the body, either as HTML
     * through renderHtmlBody or as plain text. The bytes are copied out only after doc.close,
     * which finishes writing the PDF into the stream.
     */
    private byte[] renderEmailToPdfBytes(Map<String, Object> email, FontProvider fontProvider) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Initialize resources outside try to ensure they can be closed in finally
        PdfWriter writer = null;
        PdfDocument pdf = null;
        Document doc = null;

        try {
            writer = new PdfWriter(baos, new WriterProperties().setFullCompressionMode(true));
            pdf = new PdfDocument(writer);
            doc = new Document(pdf, PageSize.A4);
            // Margins in points: 36 top and bottom, 40 left and right. That leaves about 595 - 80
            // = 515 points of text width on A4, the width renderImageToPdfBytes fits images to.
            doc.setMargins(36, 40, 36, 40);

            PdfFont fontRegular = loadRegularFont();
            PdfFont fontBold = loadBoldFont();

            // ── Header banner ─────────────────────────────────────────────────────
            Table banner = new Table(UnitValue.createPercentArray(new float[]{1f}))
                    .useAllAvailableWidth()
                    .setBackgroundColor(HEADER_BG)
                    .setBorder(new SolidBorder(BORDER_COLOR, 0));
            // The single banner cell holds a small bold label line above the subject in 15 pt
            // bold.
            banner.addCell(new Cell().setBorder(Border.NO_BORDER).setPadding(12)
                    .add(new Paragraph("Valredex Pegasus Mail Converter")
                            .setFont(fontBold).setFontSize(9).setFontColor(new DeviceRgb(191, 219, 255)))
                    .add(new Paragraph(str(email, "subject", "(No Subject)"))
                            .setFont(fontBold).setFontSize(15).setFontColor(HEADER_TEXT)));
            doc.add(banner);
            doc.add(new Paragraph().setMarginBottom(10));

            // ── Meta table ────────────────────────────────────────────────────────
            Table meta = new Table(UnitValue.createPercentArray(new float[]{18, 82})).useAllAvailableWidth();
            // Each call fills one row of the 18/82 percent grid with a label cell and a value
            // cell; missing fields show a dash.
            addMetaRow(meta, "From",    str(email, "from",    "—"), fontBold, fontRegular);
            addMetaRow(meta, "To",      str(email, "to",      "—"), fontBold, fontRegular);
            addMetaRow(meta, "Date",    str(email, "date",    "—"), fontBold, fontRegular);
            addMetaRow(meta, "Subject", str(email, "subject", "—"), fontBold, fontRegular);
            doc.add(meta);
            doc.add(new Paragraph().setMarginBottom(8));

            // ── Attachments list ──────────────────────────────────────────────────
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> attachments = (List<Map<String, Object>>) email.get("attachments");
            // The list covers every attachment entry, including inline cid images as well as file
            // attachments.
            if (attachments != null && !attachments.isEmpty()) {
                doc.add(new Paragraph("📎 Attachments (" + attachments.size() + ")")
                        .setFont(fontBold).setFontSize(11));
                Table attTable = new Table(1).useAllAvailableWidth();
                for (int idx = 0; idx < attachments.size(); idx++) {
                    try {
                        Map<String, Object> att = attachments.get(idx);
                        if (att == null) continue;
                        String name = (String) att.get("name");
                        if (name == null) name = "attachment_" + (idx + 1);
                        // The size is shown only when positive; buildAttachList stores -1 for a
                        // missing file, so such entries show no size.
                        long sz = (att.get("size") instanceof Number n) ? n.longValue() : -1L;
                        String label = "📎 Attachment " + (idx + 1) + ": " + name
                                + (sz > 0 ? " [" + humanSize(sz) + "]" : "");
                        attTable.addCell(new Cell().setBorder(Border.NO_BORDER)
                                .add(new Paragraph(label).setFont(fontRegular).setFontSize(9.5f).setFontColor(VALUE_COLOR)));
                    } catch (Exception ignored) {}
                }
                doc.add(attTable);
                doc.add(new Paragraph().setMarginBottom(10));
            }

            // ── Body Section (HTML vs Text) ──────────────────────────────────────
            boolean isHtml = Boolean.TRUE.equals(email.get("isHtml"));
            // bodyText is the tag-stripped text built in buildEmailMap. The plain-text branch
            // prefers it and strips the raw body only when bodyText is blank.
            String rawBody = str(email, "body", "");
            String txtBody = str(email, "bodyText", "");

            // HTML bodies go through pdfHTML; an HTML email whose body is blank takes the
            // plain-text branch.
            if (isHtml && !rawBody.isBlank()) {
                renderHtmlBody(rawBody, doc, fontRegular, attachments, fontProvider);
            } else {
                String content = !txtBody.isBlank() ? txtBody : stripHtml(rawBody);
                // A single character from the Arabic Unicode block right-aligns the whole
                // paragraph; (?s) lets the match span line breaks.
                boolean isArabic = content.matches("(?s).*[\\u0600-\\u06FF].*");
                Paragraph p = new Paragraph(cleanBodyText(content))
                        .setFont(fontRegular).setFontSize(10.5f).setFontColor(VALUE_COLOR)
                        .setMultipliedLeading(1.5f);
                if (isArabic) p.setTextAlignment(TextAlignment.RIGHT);
                doc.add(p);
            }

            doc.close(); // Explicitly close BEFORE reading baos

            return baos.toByteArray();
        } finally {
            // Close iText resources even when rendering failed
            try { if (doc != null && pdf != null && !pdf.isClosed()) doc.close(); } catch (Exception ignored) {}
            try { if (pdf != null && !pdf.isClosed()) pdf.close(); } catch (Exception ignored) {}
            try { if (writer != null) writer.close(); } catch (Exception ignored) {}
            
            // Runs on success too; toByteArray has already returned its own copy of the bytes.
            baos.reset(); // Discard buffered bytes
        }
    }


    /**
     * Embed an image attachment as a PDF page.
     */
    private byte[] renderImageToPdfBytes(byte[] data, String name) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PdfWriter writer = null;
        PdfDocument pdf = null;
        Document doc = null;

        try {
            writer = new PdfWriter(baos, new WriterProperties().setFullCompressionMode(true));
            pdf = new PdfDocument(writer);
            doc = new Document(pdf, PageSize.A4);
            doc.setMargins(36, 40, 36, 40);
            PdfFont font = loadRegularFont();

            try {
                // The image format is detected from the bytes, not from the file name. A decoding
                // failure produces a page with an error line instead of throwing, so the
                // attachment still contributes a page.
                ImageData imgData = ImageDataFactory.create(data);
                Image img = new Image(imgData);
                // Scales to fit inside 515 by 700 points, the text area left by the margins, while
                // keeping the aspect ratio.
                img.scaleToFit(515, 700);
                img.setHorizontalAlignment(HorizontalAlignment.CENTER);
                doc.add(new Paragraph("🖼 Attachment: " + name).setFont(font).setFontSize(10).setFontColor(LABEL_COLOR));
                doc.add(img);
            } catch (Exception e) {
                doc.add(new Paragraph("⚠ Image render error: " + name).setFont(font).setFontColor(LABEL_COLOR));
            }

            doc.close(); // Finalize before byte extraction
            return baos.toByteArray();
        } finally {
            // Close resources in case of exception
            try { if (doc != null && pdf != null && !pdf.isClosed()) doc.close(); } catch (Exception ignored) {}
            try { if (pdf != null && !pdf.isClosed()) pdf.close(); } catch (Exception ignored) {}
            try { if (writer != null) writer.close(); } catch (Exception ignored) {}
            baos.reset();
        }
    }

    /**
     * Decodes quoted-printable when the text shows a soft line break or an =XX escape; otherwise,
     * or when that decode throws, the text goes through recoverArabicBytes.
     */
    private String decodeEmailBody(String raw) {
        if (raw == null || raw.isBlank()) return raw;
        // Quoted-Printable check
        if (raw.contains("=\r\n") || raw.contains("=\n") || QP_PATTERN.matcher(raw).find()) {
            try { return decodeQuotedPrintable(raw); } catch (Exception ignored) {}
        }
        return recoverArabicBytes(raw);
    }

    /**
     * For text with no Arabic characters, counts characters in the range 192 to 254. If they make
     * up more than 10 percent of the text, the characters are turned back into bytes with
     * ISO-8859-1 and decoded as Windows-1256, and the result is kept only if it now contains
     * Arabic. E.g. 30 such characters in 200 is 15 percent, so the decode is tried; 10 in 200 is 5
     * percent, so the text is left alone.
     */
    private String recoverArabicBytes(String input) {
        if (input == null || input.isEmpty()) return input;
        if (input.matches(".*[\\u0600-\\u06FF].*")) return input;
        int arabicBytes = 0;
        for (int i = 0; i < input.length(); i++) {
            int c = input.charAt(i);
            if (c >= 192 && c <= 254) arabicBytes++;
        }
        if (arabicBytes > 0 && (arabicBytes / (double)input.length()) > 0.1) {
            try {
                byte[] bytes = input.getBytes(StandardCharsets.ISO_8859_1);
                String recovered = new String(bytes, Charset.forName("Windows-1256"));
                if (recovered.matches(".*[\\u0600-\\u06FF].*")) return recovered;
            } catch (Exception ignored) {}
        }
        return input;
    }

    /**
     * Removes soft line breaks, turns each =XX into one byte and every other character into its
     * low byte, then decodes the bytes with the first charset in the list that gives no
     * replacement character. A Windows-1256 result that contains Arabic is also accepted.
     */
    private String decodeQuotedPrintable(String input) {
        if (input == null) return "";
        try {
            String unfolded = input.replace("=\r\n", "").replace("=\n", "");
            ByteArrayOutputStream baos = new ByteArrayOutputStream(unfolded.length());

            int i = 0;
            while (i < unfolded.length()) {
                char c = unfolded.charAt(i);
                // An = with fewer than two characters after it, or with non-hex characters, is
                // written as a literal byte. E.g. =41 becomes the single byte 0x41, while =ZZ
                // writes = and moves on by one character.
                if (c == '=' && i + 2 < unfolded.length()) {
                    try {
                        String hex = unfolded.substring(i + 1, i + 3);
                        baos.write(Integer.parseInt(hex, 16));
                        i += 3;
                        continue;
                    } catch (Exception ignored) {}
                }
                // Masking keeps only the low 8 bits, so a character above 255 loses its high byte.
                baos.write(c & 0xFF);
                i++;
            }
            byte[] bytes = baos.toByteArray();

            // ── Try multiple charsets — pick the first one that does not contain
            //    the Unicode replacement char U+FFFD ──────────────────────────
            for (String charsetName : new String[]{"UTF-8", "Windows-1256", "Windows-1252", "ISO-8859-1"}) {
                try {
                    String decoded = new String(bytes, Charset.forName(charsetName));
                    // Reject decodings that contain replacement characters
                    if (!decoded.contains("\uFFFD")) return decoded;
                    // For Windows-1256 specifically, accept if Arabic chars are present
                    if (charsetName.equals("Windows-1256")
                            && decoded.matches(".*[\\u0600-\\u06FF].*")) return decoded;
                } catch (Exception ignored) {}
            }
            // Latin-1 maps every byte to a character, so this last resort always returns a string.
            return new String(bytes, StandardCharsets.ISO_8859_1);
        } catch (Exception e) { return input; }
    }


    /**
     * A cheap structural check before iText parses anything. The four header signature bytes must
     * start at an offset from 0 to 10, and the %%EOF marker, in upper or lower case, must appear
     * in the last 100 bytes. Data under 100 bytes is rejected outright.
     */
    private static boolean hasPdfHeaderAndEof(byte[] data) {
        if (data == null || data.length < 100) return false;
        boolean startOk = false;
        for (int offset = 0; offset <= Math.min(10, data.length - 5); offset++) {
            if (data[offset] == 0x25 && data[offset+1] == 0x50 &&
                data[offset+2] == 0x44 && data[offset+3] == 0x46) {
                startOk = true; break;
            }
        }
        if (!startOk) return false;
        // Decoding as Latin-1 maps each byte to one character, so the window is exactly the last
        // 100 bytes.
        String end = new String(data, Math.max(0, data.length - 100),
                Math.min(100, data.length), StandardCharsets.ISO_8859_1);
        return end.contains("%%EOF") || end.contains("%%eof");
    }

    /**
     * Matches by suffix on a name the caller has already lowercased.
     */
    private boolean isImageExtension(String lower) {
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
            || lower.endsWith(".gif") || lower.endsWith(".bmp") || lower.endsWith(".tiff")
            || lower.endsWith(".tif") || lower.endsWith(".webp");
    }

    /**
     * Maps an image file suffix to its MIME type; null and unrecognised names, including .png
     * itself, give image/png.
     */
    private String guessMimeType(String fileName) {
        if (fileName == null) return "image/png";
        String lower = fileName.toLowerCase();
        if      (lower.endsWith(".jpg")  || lower.endsWith(".jpeg")) return "image/jpeg";
        else if (lower.endsWith(".gif"))                              return "image/gif";
        else if (lower.endsWith(".bmp"))                              return "image/bmp";
        else if (lower.endsWith(".webp"))                             return "image/webp";
        else if (lower.endsWith(".tiff") || lower.endsWith(".tif"))  return "image/tiff";
        return "image/png";
    }

    /**
     * Writes one email, with its attachments embedded, through a fresh split writer in the
     * target's directory. Because of the part suffix, the file created is name_part1.pdf rather
     * than pdfPath itself, e.g. mail.pdf yields mail_part1.pdf.
     */
    private void writePdf(Map<String, Object> email, Path pdfPath) throws Exception {
        Path tempDir   = pdfPath.getParent();
        String baseName = pdfPath.getFileName().toString().replaceAll("\\.pdf$", "");
        FontProvider fp = new DefaultFontProvider(false, true, false);
        try (SplitAwarePdfWriter writer = new SplitAwarePdfWriter(tempDir, baseName)) {
            writeEmailToSplitWriter(email, writer, true, null, fp);
        }
        fp = null; // done
    }

    // ── HTML renderer ─────────────────────────────────────────────────────────
    private void renderHtmlBody(String html, Document doc,
                            PdfFont fallbackFont, List<Map<String, Object>> attachments,
                            FontProvider fontProvider) {
        // A blank body still gets a placeholder paragraph, so the email has visible content.
        if (html == null || html.isBlank()) {
            doc.add(new Paragraph("(No content)").setFont(fallbackFont));
            return;
        }

        // Cleans the HTML with regex passes, wraps its body in a page with direction-aware CSS,
        // converts it to layout elements with pdfHTML and adds the block-level ones. Any
        // exception, or no block element added at all, ends in the catch below, which writes a
        // tag-stripped plain-text version instead.
        try {
            // ── 0. Build converter properties BEFORE preprocessing ────────────
            ConverterProperties props = new ConverterProperties();
            props.setFontProvider(fontProvider);
            // Inline cid images are served from the attachment list by the custom retriever, which
            // also decides which URL schemes may be fetched.
            props.setResourceRetriever(new CidResourceRetriever(attachments));

            // ── 1. General HTML sanitization ─────────────────
            // Null bytes + control chars break XML/XHTML parsing
            html = html.replace("\0", "");
            html = html.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
            // Word VML namespace tags v:, o:, w: issue
            html = html.replaceAll("(?i)</?[ovwx]:[a-zA-Z]+[^>]*>", "");
            // Script and placeholder tags
            html = html.replaceAll("(?is)<script[\\s\\S]*?</script>", "");
            html = html.replaceAll("(?i)</?zzz[a-z]*[^>]*>", "");
            // A mailto link is reduced to its inner text inside a span.
            html = html.replaceAll("(?is)<a[^>]+href=[\"']mailto:[^\"']*[\"'][^>]*>(.*?)</a>", "<span>$1</span>");
            // Bare <user@host> addresses that would parse as tags
            html = html.replaceAll("<[a-zA-Z0-9._%+\\-]+@[a-zA-Z0-9.\\-]+>", "");
            // Unclosed <br> tags break XHTML parser
            html = html.replaceAll("(?i)<br>", "<br/>");
            // 4+ consecutive <br/> → 2 to reduce whitespace bloat
            html = html.replaceAll("(?i)(<br\\s*/?>\\s*){4,}", "<br/><br/>");
            // QP soft line breaks left in the body
            html = html.replaceAll("=\r?\n", "");
            // Remove word-break/word-wrap from CSS — prevents per-char splitting
            html = html.replaceAll("(?i)word-break\\s*:\\s*break-all;?", "");
            html = html.replaceAll("(?i)word-wrap\\s*:\\s*break-word;?", "");
            // Remove anti-wrap rules that force nowrap per span
            html = html.replaceAll("(?i)white-space\\s*:\\s*nowrap;?", "");
            // Remove tiny forced widths that compress text to 1 char per line
            html = html.replaceAll("(?i)width\\s*:\\s*[0-9]{1,2}px;?", "");
            // Remove display:inline-block forced on every span
            html = html.replaceAll("(?i)display\\s*:\\s*inline-block;?", "");
            // Remove vertical-text writing-mode
            html = html.replaceAll("(?i)writing-mode\\s*:[^;]+;?", "");

            // ── 2. Extract body inner HTML ────────────────────────────────────
            String innerHtml;
            // Keeps the body tag itself through the last closing body tag; 7 is the length of
            // </body>. Anything outside the body, including head styles, is dropped, and HTML with
            // no body tag is wrapped whole.
            int bodyStart = html.toLowerCase().indexOf("<body");
            int bodyEnd   = html.toLowerCase().lastIndexOf("</body>");
            if (bodyStart >= 0 && bodyEnd > bodyStart) {
                innerHtml = html.substring(bodyStart, bodyEnd + 7);
            } else {
                innerHtml = "<body>" + html + "</body>";
            }

            // Detect if the body contains Arabic text to decide flow direction
            boolean isArabic = innerHtml.matches("(?s).*[\\u0600-\\u06FF].*");
            String dir = isArabic ? "rtl" : "ltr";
            String align = isArabic ? "right" : "left";

            // Helvetica is a reliable core Base14 font for fallback if no fonts found
            String safeHtml = "<html><head><style>"
                + "body{font-family:Helvetica,Arial,Tahoma,sans-serif;font-size:10pt;line-height:1.5;color:#1e293b;" + "direction:" + dir + ";text-align:" + align + ";}"
                + "p,div,span{word-break:normal !important;white-space:normal !important;text-align:" + align + ";}"
                + "table{border-collapse:collapse;width:100%;direction:" + dir + ";}"
                + "td,th{padding:4px 8px;text-align:" + align + ";}"
                + "img{max-width:500px;height:auto;}"  // ← prevent oversized images blowing up page
                + "</style></head>" + innerHtml + "</html>";

            // ── 3. Convert HTML to list of IElements ───────────────────
            List<IElement> elements = HtmlConverter.convertToElements(safeHtml, props);

            // Only block elements can be added directly to a Document; other element kinds are
            // skipped, and a failure adding one element skips just that element.
            boolean anyAdded = false;
            for (IElement el : elements) {
                // Must be block-level to add directly to Document; skip unsupported/table cells
                if (el instanceof IBlockElement) {
                    try {
                        doc.add((IBlockElement) el);
                        anyAdded = true;
                    } catch (Exception ignored) {
                        // Safe to skip issues with random unhandled elements
                    }
                }
            }

            if (!anyAdded) {
                // Nothing rendered: fall back to plain text
                throw new Exception("Fallback to plain text");
            }

        } catch (Exception e) {
            // ── 4. Final plain-text fallback ──────────────────────────────────────
            try {
                // Strip all HTML tags, converting <br> and block elements to newlines
                String plain = html
                    .replaceAll("(?i)<br\\s*/?>", "\n")
                    .replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n")
                    .replaceAll("<[^>]+>", "")
                        .replace("&nbsp;", " ").replace("&amp;", "&")
                    .replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&#39;", "'");
                // Uses html as far as the cleaning passes got before any exception, and decodes
                // only the six entities listed.
                doc.add(new Paragraph(cleanBodyText(plain)).setFont(fallbackFont));
            } catch (Exception ignored) {
                // If even the plain paragraph fails, a fixed notice is added; an exception from
                // this add would reach renderEmailToPdfBytes.
                doc.add(new Paragraph("(Content could not be rendered)").setFont(fallbackFont));
            }
        }
    }

    // ── Filter + helpers ───────────────────────────────────────────────────────
    private Map<String, Object> buildEmailMap(EmailMessage msg, int i) {
        // Flattens a message into the string-keyed map the filter and renderers read: the trimmed
        // body, a tag-stripped text version for HTML mail, defaults for a missing sender or
        // subject, the attachment list and an estimated size.
        String body     = msg.body != null ? msg.body.trim() : "";
        String bodyText = msg.isHtml ? stripHtml(body) : body;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id",          i);
        m.put("from",        msg.from != null && !msg.from.isEmpty() ? msg.from : "Unknown");
        m.put("to",          msg.to != null ? msg.to : "");
        m.put("subject",     msg.subject != null && !msg.subject.isEmpty() ? msg.subject : "(No Subject)");
        m.put("date",        msg.date != null ? msg.date : "");
        m.put("isHtml",      msg.isHtml);
        m.put("body",        body);
        m.put("bodyText",    bodyText);
        // ── Use buildAttachList so BOTH msg.attachments (file paths) and
        //    msg.cidMap (inline CID images) are included — not just msg.attachments
        m.put("attachments", buildAttachList(msg));
        // Counts only file attachments, not inline cid entries, so the with-attachments filter
        // ignores inline images.
        m.put("attachCount", msg.attachments != null ? msg.attachments.size() : 0);
        m.put("size",        estimateSize(msg));
        // Always false here, so the unread-only filter never rejects a map built by this method.
        m.put("read",        false);
        return m;
    }

    /**
     * Keys are compared case-insensitively, so the code INBOX finds a key stored as inbox; the
     * first match in iteration order wins.
     */
    private FolderInfo findFolderInParser(PegasusParser parser, String code) {
        for (Map.Entry<String, FolderInfo> e : parser.getFolders().entrySet())
            if (e.getKey().equalsIgnoreCase(code)) return e.getValue();
        return null;
    }

    /**
     * Same formatting as humanSizeStatic, e.g. 2048 gives 2.0 KB.
     */
    private String humanSize(long bytes) {
        if (bytes < 1024)          return bytes + " B";
        if (bytes < 1_048_576)     return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1_073_741_824) return String.format("%.1f MB", bytes / 1_048_576.0);
        return String.format("%.1f GB", bytes / 1_073_741_824.0);
    }

    /**
     * Removes leftover quoted-printable soft breaks: first = plus its line break, then any =
     * directly before a remaining line break. E.g. "ab=" followed by a newline and "c" becomes
     * "abc".
     */
    private String cleanBodyText(String text) {
        if (text == null) return "";
        // Strip residual QP soft line breaks (=\r\n or =\n) from plain text bodies
        return text.replaceAll("=\r?\n", "").replaceAll("=(?=[\\r\\n])", "");
    }

    /**
     * Finds an attachment's file from its filePath, trying in order: the path as given; the path
     * with <, >, quote and square brackets replaced by _; then, in the same directory, the raw
     * file name, its bracket-replaced form and its sanitized form. The first candidate that exists
     * returns readFile's result, so an oversized file yields null without the later candidates
     * being tried.
     */
    private byte[] resolveAttachBytes(Object att) {
        try {
            if (!(att instanceof Map)) return null;
            Map<?, ?> map = (Map<?, ?>) att;
            Object pathObj = map.get("filePath");
            if (pathObj == null) return null;

            String rawPathStr = pathObj.toString();

            try {
                // Paths.get can throw on characters the file system rejects, which is why each
                // attempt has its own try.
                Path p = Paths.get(rawPathStr);
                if (Files.exists(p)) return readFile(p);
            } catch (Exception ignored) {}

            try {
                String safe = rawPathStr.replaceAll("[<>\"\\[\\]]", "_");
                Path p = Paths.get(safe);
                if (Files.exists(p)) return readFile(p);

                // The directory comes from the cleaned path, while the name is cut from the raw
                // string at its last / or \ separator.
                String dir = p.getParent() != null ? p.getParent().toString() : ".";
                int sep = Math.max(rawPathStr.lastIndexOf('/'), rawPathStr.lastIndexOf('\\'));
                String rawName = sep >= 0 ? rawPathStr.substring(sep + 1) : rawPathStr;

                for (String candidate : new String[]{rawName, rawName.replaceAll("[<>\"\\[\\]]", "_"), sanitizeName(rawName)}) {
                    if (candidate == null || candidate.isBlank()) continue;
                    try {
                        Path cp = Paths.get(dir, candidate);
                        if (Files.exists(cp)) return readFile(cp);
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
            return null;
        } catch (Exception e) { return null; }
    }

    /**
     * Copies attachment files out next to the PDFs. A single attachment goes straight into
     * attachments/; several go into a subfolder named after the email's file name. Names pass
     * through sanitizeName and freePath, and an exception such as a failed directory creation or
     * write silently stops the rest of the copy.
     */
    @SuppressWarnings("unchecked")
    private void saveAttachments(Map<String, Object> email, Path folderOut, String mailFileName) {
        List<?> attachments = (List<?>) email.get("attachments");
        if (attachments == null || attachments.isEmpty()) return;

        Path attachmentsRoot = folderOut.resolve("attachments");

        try {
            if (attachments.size() == 1) {
                Files.createDirectories(attachmentsRoot);
                Object att = attachments.get(0);
                String name = sanitizeName(resolveAttachName(att));
                byte[] data = resolveAttachBytes(att);
                if (data != null) Files.write(freePath(attachmentsRoot, name), data);
            } else {
                Path mailAttachDir = attachmentsRoot.resolve(sanitizeName(mailFileName));
                Files.createDirectories(mailAttachDir);
                for (Object att : attachments) {
                    String name = sanitizeName(resolveAttachName(att));
                    byte[] data = resolveAttachBytes(att);
                    if (data != null) Files.write(freePath(mailAttachDir, name), data);
                }
            }
        } catch (Exception ignored) {}
    }

    /** name in dir, or name_1.ext, name_2.ext, ... when a file of that name is already there. */
    private Path freePath(Path dir, String name) {
        // The extension starts at the last dot only when that dot is not the first character, so
        // .hidden becomes .hidden_1 while a.b.txt becomes a.b_1.txt.
        int dot = name.lastIndexOf('.');
        Path p = dir.resolve(name);
        for (int c = 1; Files.exists(p); c++)
            p = dir.resolve(dot > 0 ? name.substring(0, dot) + "_" + c + name.substring(dot) : name + "_" + c);
        return p;
    }

    /**
     * Non-map entries and blank or missing names all give the name attachment.
     */
    private String resolveAttachName(Object att) {
        if (att instanceof Map) {
            Object n = ((Map<?,?>) att).get("name");
            return (n != null && !n.toString().isBlank()) ? n.toString() : "attachment";
        }
        return "attachment";
    }

    /**
     * Files over 40 MiB, unreadable files and size lookup errors all return null, so callers treat
     * them like a missing file.
     */
    private byte[] readFile(Path path) {
        try {
            if (Files.size(path) > MAX_READ_FILE_BYTES) return null;
            return Files.readAllBytes(path);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Applies each set filter in turn and rejects at the first that fails; unset or blank filters
     * pass. Date bounds are compared as ISO year-month-day strings, which sort like dates. When
     * any bound is set, an email whose date cannot be parsed is rejected, even if the bound itself
     * fails to parse.
     */
    @SuppressWarnings("unchecked")
    private boolean passesFilter(Map<String, Object> email, ConversionOptions.Filters f) {
        if (f == null) return true;
        if (f.getDateFrom() != null || f.getDateTo() != null) {
            String iso = extractIsoDate(str(email, "date", ""));
            String fromIso = normalizeFilterDate(f.getDateFrom());
            String toIso   = normalizeFilterDate(f.getDateTo());
            if (iso == null) return false;
            // Both bounds are inclusive: an email dated on the bound day itself passes.
            if (fromIso != null && iso.compareTo(fromIso) < 0) return false;
            if (toIso   != null && iso.compareTo(toIso)   > 0) return false;
        }
        // Sender and subject filters are case-insensitive substring matches.
        if (f.getSender()  != null && !f.getSender().isBlank()
                && !str(email,"from","").toLowerCase().contains(f.getSender().toLowerCase())) return false;
        if (f.getSubject() != null && !f.getSubject().isBlank()
                && !str(email,"subject","").toLowerCase().contains(f.getSubject().toLowerCase())) return false;
        int attachCount = (email.get("attachCount") instanceof Number n) ? n.intValue() : 0;
        if (Boolean.TRUE.equals(f.getWithAttachments()) && attachCount == 0) return false;
        if (Boolean.TRUE.equals(f.getUnreadOnly())) {
            Object r = email.get("read");
            // read may be a Boolean, a number (nonzero means read) or the strings true or 1.
            boolean isRead = r instanceof Boolean b ? b
                           : r instanceof Number n ? n.intValue() != 0
                           : r instanceof String s && (s.equalsIgnoreCase("true") || s.equals("1"));
            if (isRead) return false;
        }
        if (f.getSizeFilter() != null && !f.getSizeFilter().isBlank()) {
            long size = (email.get("size") instanceof Number n) ? n.longValue() : 0L;
            // Sizes are in bytes: small is 1 to 102,399, medium is 102,400 to 1,048,575, large is
            // from 1,048,576. A size of 0 fails every label, and an unknown label passes.
            boolean pass = switch (f.getSizeFilter()) {
                case "small"  -> size > 0 && size < 102_400;
                case "medium" -> size >= 102_400 && size < 1_048_576;
                case "large"  -> size >= 1_048_576;
                default       -> true;
            };
            if (!pass) return false;
        }
        // Every keyword must match. Each entry names a field, defaulting to subject, and a value;
        // blank values are ignored. Body keywords search the stripped text, falling back to the
        // raw body when that text is blank.
        if (f.getKeywords() != null && !f.getKeywords().isEmpty()) {
            for (Map<String,String> kw : f.getKeywords()) {
                String field = kw.getOrDefault("field","subject");
                String val   = kw.getOrDefault("val","").toLowerCase();
                if (val.isBlank()) continue;
                String target = switch (field) {
                    case "from"    -> str(email,"from","").toLowerCase();
                    case "to"      -> str(email,"to","").toLowerCase();
                    case "body"    -> str(email,"bodyText",str(email,"body","")).toLowerCase();
                    default        -> str(email,"subject","").toLowerCase();
                };
                if (!target.contains(val)) return false;
            }
        }
        return true;
    }

    /**
     * Accepts only ISO dates in year-month-day form; anything else becomes null, which means no
     * bound.
     */
    private String normalizeFilterDate(String d) {
        if (d == null || d.isBlank()) return null;
        try { return LocalDate.parse(d).toString(); } catch (Exception e) { return null; }
    }

    /**
     * Parses only the fixed English form given by the pattern: day name, month name, day, time,
     * zone and year. The result is the calendar date in the parsed zone; any other form returns
     * null.
     */
    private String extractIsoDate(String dateStr) {
        if (dateStr == null || dateStr.isBlank()) return null;
        try {
            ZonedDateTime zdt = ZonedDateTime.parse(dateStr.trim(),
                new DateTimeFormatterBuilder().parseCaseInsensitive()
                    .appendPattern("EEE MMM dd HH:mm:ss z yyyy").toFormatter(Locale.ENGLISH));
            return zdt.toLocalDate().toString();
        } catch (Exception ignored) { return null; }
    }

    /**
     * Builds the entries from file paths first, then adds inline cid files that exist and whose
     * absolute path is not already listed. A file name whose first underscore lies beyond position
     * 30 loses everything up to that underscore, e.g. a 32-character prefix, an underscore, then
     * photo.png gives photo.png.
     */
    private List<Map<String, Object>> buildAttachList(EmailMessage msg) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (msg.attachments != null) {
            for (String path : msg.attachments) {
                if (path == null || path.isBlank()) continue;
                File f = new File(path);
                String name = f.getName();
                int idx = name.indexOf('_');
                if (idx > 30 && idx < name.length() - 1) name = name.substring(idx + 1);

                Map<String, Object> att = new LinkedHashMap<>();
                att.put("name",     name);
                // -1 marks a path with no file behind it; the entry is still listed, and
                // resolveAttachBytes later returns null for it.
                att.put("size",     f.exists() ? f.length() : -1L);
                att.put("filePath", path);
                list.add(att);
            }
        }
        if (msg.cidMap != null) {
            for (Map.Entry<String, String> e : msg.cidMap.entrySet()) {
                if (e == null || e.getKey() == null || e.getValue() == null) continue;
                File f = new File(e.getValue());
                // Inline entries are listed only when their file exists.
                if (!f.exists()) continue; 
                
                String fp = f.getAbsolutePath();
                if (list.stream().anyMatch(m -> fp.equals(m.get("filePath")))) continue; // skip duplicates
                
                String name = f.getName();
                int idx = name.indexOf('_');
                if (idx > 30 && idx < name.length() - 1) name = name.substring(idx + 1);
                
                Map<String, Object> att = new LinkedHashMap<>();
                att.put("name",     name);
                // The cid key is kept on the entry, while the retriever matches by path and name.
                att.put("cid",      e.getKey());
                att.put("size",     f.length());
                att.put("filePath", fp);
                list.add(att);
            }
        }
        return list;
    }

    /**
     * Body length in characters plus the sizes of existing file attachments; inline cid files are
     * not counted.
     */
    private long estimateSize(EmailMessage msg) {
        long s = msg.body != null ? msg.body.length() : 0;
        if (msg.attachments != null)
            for (String p : msg.attachments)
                if (p != null && !p.isBlank()) { File f = new File(p); if (f.exists()) s += f.length(); }
        return s;
    }

    /**
     * Turns line breaks and closing block tags into newlines, removes every tag, decodes six
     * common entities, then collapses any run of two or more whitespace characters into one space
     * and trims. E.g. a closing paragraph, a newline and a new paragraph give two newlines in a
     * row, which become a single space.
     */
    private String stripHtml(String html) {
        if (html == null || html.isEmpty()) return "";
        String s = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n");
        s = HTML_TAG.matcher(s).replaceAll("");
        return MULTI_SPACE.matcher(s
                .replace("&nbsp;", " ").replace("&amp;", "&")
                .replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'"))
                .replaceAll(" ").trim();
    }

    /**
     * Adds one label/value row; the label cell gets the shaded background, and both cells keep
     * only a thin bottom border.
     */
    private void addMetaRow(Table t, String label, String value, PdfFont bold, PdfFont regular) {
        t.addCell(new Cell().setBorder(Border.NO_BORDER).setBorderBottom(new SolidBorder(BORDER_COLOR, 0.5f))
                .setBackgroundColor(ATT_BG).setPadding(6).setPaddingLeft(10)
                .add(new Paragraph(label).setFont(bold).setFontSize(9).setFontColor(LABEL_COLOR)));
        t.addCell(new Cell().setBorder(Border.NO_BORDER).setBorderBottom(new SolidBorder(BORDER_COLOR, 0.5f))
                .setPadding(6).setPaddingLeft(10)
                .add(new Paragraph(value).setFont(regular).setFontSize(10).setFontColor(VALUE_COLOR)));
    }

    /**
     * With date-based naming, the name is the ISO date or nodate, an underscore and up to 60
     * characters of sanitized subject; otherwise it is up to 80 characters of sanitized subject.
     * buildEmailMap already turns a blank subject into (No Subject), so that text is what appears.
     */
    private String buildFileName(Map<String, Object> email, ConversionOptions.MigrationOptions opts, int idx) {
        if (opts != null && opts.isUseDateBasedNaming()) {
            String date = extractIsoDate(str(email, "date", ""));
            String subj = sanitizeName(str(email, "subject", "email"));
            if (subj.length() > 60) subj = subj.substring(0, 60);
            return (date == null ? "nodate" : date) + "_" + subj;
        }
        String subj = sanitizeName(str(email, "subject", "email_" + idx));
        return subj.length() > 80 ? subj.substring(0, 80) : subj;
    }

    /**
     * Replaces path-unsafe characters, tabs, line breaks and square brackets with _, collapses
     * runs of _, then strips leading and trailing _, whitespace and dots; blank input gives
     * untitled. E.g. [Inbox]/Old becomes Inbox_Old.
     */
    private String sanitizeName(String name) {
        if (name == null || name.isBlank()) return "untitled";
        return name.replaceAll("[\\\\/:*?\"<>|\\t\\r\\n]", "_")
                   .replaceAll("[\\[\\]]", "_")
                   .replaceAll("_+", "_").replaceAll("^[_\\s.]+|[_\\s.]+$", "").trim();
    }

    /**
     * A value counts as present only when its text is non-blank; otherwise def is returned.
     */
    private String str(Map<String,Object> m, String key, String def) {
        Object v = m.get(key);
        return (v != null && !v.toString().isBlank()) ? v.toString() : def;
    }

    private String str(Map<String,Object> m, String key) { return str(m, key, ""); }

    /**
     * In file mode, one task is built from the file's directory, using the upper-cased file name
     * without .PMM as both code and display name, e.g. inbox.pmm gives INBOX. Otherwise each
     * selected code becomes a task under the source folder, named from the parsed folder structure
     * when possible, and by its own code when not found or when parsing throws.
     */
    private List<FolderTask> resolveTasks(Map<String,Object> job, String sourceMode, String sourceFolderPath) {
        List<FolderTask> tasks = new ArrayList<>();
        if ("file".equals(sourceMode)) {
            String fp = str(job, "currentFilePath");
            if (!fp.isBlank()) {
                File f = new File(fp);
                String code = f.getName().toUpperCase().replace(".PMM", "");
                tasks.add(new FolderTask(f.getParent(), code, code));
            }
        } else {
            @SuppressWarnings("unchecked")
            List<String> selected = (List<String>) job.getOrDefault("selectedFolders", List.of());
            try {
                Map<String,Object> structure = pegasusService.parseFolderStructure(sourceFolderPath);
                @SuppressWarnings("unchecked")
                List<Map<String,Object>> all = (List<Map<String,Object>>) structure.get("folders");
                Map<String,String> nameMap = new HashMap<>();
                if (all != null) all.forEach(f -> nameMap.put(String.valueOf(f.get("code")), String.valueOf(f.get("name"))));
                for (String code : selected)
                    tasks.add(new FolderTask(sourceFolderPath, code, nameMap.getOrDefault(code, code)));
            } catch (Exception e) {
                for (String code : selected) tasks.add(new FolderTask(sourceFolderPath, code, code));
            }
        }
        return tasks;
    }

    // ── CidResourceRetriever — resolves cid: images from attachments ──────────
    // Every <img src="cid:xxx"> is looked up against the attachment file paths
    // and names; the raw bytes are returned as a stream. No HTML mutation needed.
    private static class CidResourceRetriever implements IResourceRetriever {

        /**
         * The attachment entries of the email being rendered, searched by resolveCidData.
         */
        private final List<Map<String, Object>> attachments;
        /**
         * Serves the http, https and data URLs that pass the scheme check below.
         */
        private final DefaultResourceRetriever defaultRetriever = new DefaultResourceRetriever();

        CidResourceRetriever(List<Map<String, Object>> attachments) {
            this.attachments = attachments;
        }

        /**
         * cid URLs are answered from attachment bytes. When no attachment matches, the URL falls
         * through to the scheme check, which returns null for cid, so the image is simply left
         * out.
         */
        @Override
        public InputStream getInputStreamByUrl(URL url) throws IOException {
            if (url == null) return null;
            String urlStr = url.toString();
            // Handle cid: inline images — look up in attachment list
            if (urlStr.startsWith("cid:")) {
                // Strips surrounding angle brackets from the id, e.g. cid:<img01@host> becomes
                // img01@host.
                String cid = urlStr.substring(4).trim().replaceAll("^<|>$", "");
                byte[] data = resolveCidData(cid);
                if (data != null) return new ByteArrayInputStream(data);
            }
            // Remote (http://, https://) and data: resources use the default;
            // file:// and other local schemes are not read into the document
            String scheme = url.getProtocol() != null ? url.getProtocol().toLowerCase(Locale.ROOT) : "";
            if (!scheme.equals("http") && !scheme.equals("https") && !scheme.equals("data")) return null;
            return defaultRetriever.getInputStreamByUrl(url);
        }

        @Override
        public byte[] getByteArrayByUrl(URL url) throws IOException {
            // Reads the whole stream from getInputStreamByUrl, returning null when no stream is
            // available.
            try (InputStream is = getInputStreamByUrl(url)) {
                return is != null ? is.readAllBytes() : null;
            }
        }

        /**
         * Match a CID value against all attachments by a case-insensitive
         * substring match on the file path or the file name.
         */
        private byte[] resolveCidData(String cid) {
            if (attachments == null) return null;
            String cidLower = cid.toLowerCase();
            for (Map<String, Object> att : attachments) {
                if (att == null) continue;
                String fp   = att.get("filePath") != null ? att.get("filePath").toString().toLowerCase() : "";
                String nm   = att.get("name")     != null ? att.get("name").toString().toLowerCase()     : "";
                // A substring match means a short id can also match a longer path or name; the
                // first matching attachment in list order wins.
                boolean match = fp.contains(cidLower)
                             || nm.contains(cidLower);
                if (!match) continue;

                // Try inline data bytes first
                Object dataObj = att.get("data");
                // Entries from buildAttachList carry no data key, so in this class's flow the
                // bytes come from disk.
                if (dataObj instanceof byte[] b) return b;

                // Fallback: read from file on disk
                String path = (String) att.get("filePath");
                // An unreadable file moves the search on to the next matching attachment.
                if (path != null && new File(path).exists()) {
                    try { return Files.readAllBytes(Paths.get(path)); }
                    catch (IOException ignored) {}
                }
            }
            return null;
        }
    }
}
