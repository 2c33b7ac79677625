/*
 * Exports mail folders as one UTF-8 CSV file each, plus copies of their attachment files. convert
 * turns the job map into folder tasks, counts messages for a progress estimate, then runs
 * convertFolder for each task and sums the counts into a ConversionResult and a shared
 * ProgressState. convertFolder loads a folder's messages through a parser and builds a
 * string-keyed map for each with buildEmailMap. It then applies passesFilter and writes a row
 * through writeCsvRow and csvRow. Each message's body and attachment data are dropped right after
 * its row, and the folder's parser data is evicted once its file is closed. Cancellation is polled
 * before each folder and before each message.
 */
package com.Valredex.Pegasusconverter.service;

import com.Valredex.Pegasusconverter.modal.ConversionOptions;
import com.Valredex.Pegasusconverter.modal.EmailMessage;
import com.Valredex.Pegasusconverter.modal.FolderInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * CsvConverterService - Converts Pegasus mail folders to CSV format.
 *
 * CSV format:
 *   - One .csv file per folder (named after the folder)
 *   - Columns: ID, From, To, CC, BCC, Subject, Date, Body, HasAttachments,
 *              AttachmentCount, AttachmentNames, Size, IsHTML
 *   - Body is HTML-stripped plain text
 *   - Attachments are saved in an "attachments/" subfolder
 */
@Service
public class CsvConverterService {

    /**
     * Supplies parsers by folder path, the folder structure used for display names, and eviction
     * of a parser once its folder is written.
     */
    @Autowired private PegasusService pegasusService;
    @Autowired private LicenseService licenseService;

    // =========================================================================
    // PUBLIC ENTRY POINT
    // =========================================================================

    public record ConversionResult(
            int converted, int skipped, int errors,
            String outputPath, List<String> log) {}

    /**
     * Runs a whole job and returns the summed counts, the output root and the log; the same counts
     * are mirrored into the ProgressState so a poller sees them live. Missing string keys read as
     * empty strings. The filters and migrationOptions entries must be null or of the cast types,
     * or the cast throws before any progress state exists.
     */
    @SuppressWarnings("unchecked")
    public ConversionResult convert(Map<String, Object> job) {
        String jobId           = str(job, "jobId");
        String sourceMode      = str(job, "sourceMode");
        String sourceFolderPath= str(job, "sourceFolderPath");
        String destPath        = str(job, "destPath");
        String customFolder    = str(job, "customFolderName");

        ConversionOptions.Filters filters = (ConversionOptions.Filters) job.get("filters");
        ConversionOptions.MigrationOptions migOpts = (ConversionOptions.MigrationOptions) job.get("migrationOptions");

        // ── Output root ──────────────────────────────────────────────────────
        String outputFolderName = (customFolder != null && !customFolder.isBlank())
                ? sanitizeName(customFolder) : "PegasusExport_CSV";
        // With no custom name the root is destPath/PegasusExport_CSV; a custom name goes through
        // sanitizeName, so "My/Export" becomes My_Export.
        Path outputRoot = Paths.get(destPath, outputFolderName);

        // ── Resolve folder list ───────────────────────────────────────────────
        List<FolderTask> tasks = resolveTasks(job, sourceMode, sourceFolderPath);

        // ── Estimate total ────────────────────────────────────────────────────
        int grandTotal = 0;
        // The estimate parses each folder only to count its messages, and any failure is
        // swallowed, so that folder adds nothing and the total can be lower than the real count.
        // It only sets the progress total, not the loop bounds.
        for (FolderTask t : tasks) {
            try {
                PegasusParser p = pegasusService.getOrCreateParser(t.folderPath());
                if (p.getFolders().isEmpty()) p.parse();
                FolderInfo fi = findFolderInParser(p, t.folderCode());
                if (fi != null) grandTotal += p.getMailCountFast(fi.pmiFile);
            } catch (Exception ignored) {}
        }

        // ── Init progress ─────────────────────────────────────────────────────
        ProgressTracker.ProgressState ps = ProgressTracker.create(
                jobId, grandTotal, "CSV", outputRoot.toString());
        ps.addLog("🚀 CSV conversion started — ~" + grandTotal + " emails across " + tasks.size() + " folder(s)");

        // Kept apart from the ps counters, which convertFolder already bumps per message; these
        // are copied into ps on every exit path.
        int converted = 0, skipped = 0, errors = 0;

        try {
            for (FolderTask task : tasks) {
                // Checked between folders only; a stop inside a folder is handled by
                // convertFolder's own check and then noticed by the isCancelled test below.
                if (ProgressTracker.checkPauseOrCancel(jobId, ps)) {
                    ps.addLog("⊘ Stopped by user.");
                    // Setting done here makes the finally block leave this Stopped state untouched
                    // even though it still runs on return.
                    ps.converted = converted; ps.skipped = skipped; ps.errors = errors;
                    ps.done = true; ps.currentFile = "Stopped";
                    return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
                }
                try {
                    FolderResult fr = convertFolder(task, outputRoot, filters, migOpts, ps, jobId);
                    converted += fr.converted();
                    skipped   += fr.skipped();
                    errors    += fr.errors();
                    // convertFolder returns early on cancel with partial counts; this check ends
                    // the job instead of moving on to the next folder.
                    if (ProgressTracker.isCancelled(jobId)) {
                        ps.converted = converted; ps.skipped = skipped; ps.errors = errors;
                        ps.done = true; ps.currentFile = "Stopped";
                        ps.addLog("⊘ Stopped by user after folder [" + task.folderCode() + "]");
                        return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
                    }
                } catch (Exception e) {
                    // A folder that throws as a whole counts as one error, whatever its message
                    // count, and the loop goes on with the next folder.
                    errors++;
                    ps.errors++;
                    ps.addLog("❌ Folder [" + task.folderCode() + "]: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // A fatal error is only logged; the finally block still records the totals reached so
            // far and marks the job done.
            ps.addLog("❌ Fatal: " + e.getMessage());
        } finally {
            // Both early returns set done first, so only a normal finish or a fatal error reaches
            // this block and writes the final totals and the Done state.
            if (!ps.done) {
                ps.converted = converted; ps.skipped = skipped; ps.errors = errors;
                ps.done = true; ps.currentFile = "Done";
                ps.addLog("✅ Finished — converted=" + converted
                        + " skipped=" + skipped + " errors=" + errors);
            }
        }

        return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
    }

    // =========================================================================
    // FOLDER EXPORT
    // =========================================================================

    private record FolderTask(String folderPath, String folderCode, String folderName) {}
    /**
     * Per-folder counts that convert adds into the job totals.
     */
    private record FolderResult(int converted, int skipped, int errors) {}

    /**
     * Exports one folder to its CSV file and returns its counts. The parser is parsed if it has no
     * folders yet, and the folder's messages are loaded before the FolderInfo is looked up,
     * because that lookup returns the object whose messages list is iterated below.
     */
    private FolderResult convertFolder(FolderTask task, Path outputRoot,
                                       ConversionOptions.Filters filters,
                                       ConversionOptions.MigrationOptions migOpts,
                                       ProgressTracker.ProgressState ps,
                                       String jobId) throws Exception {

        PegasusParser pegasusParser = pegasusService.getOrCreateParser(task.folderPath());
        if (pegasusParser.getFolders().isEmpty()) pegasusParser.parse();
        pegasusParser.loadFolderMessages(task.folderCode());
        FolderInfo folder = findFolderInParser(pegasusParser, task.folderCode());
        // An unknown code yields zero counts and no file, and it returns before the eviction steps
        // at the end.
        if (folder == null) {
            ps.addLog("⚠️ Folder not found: " + task.folderCode());
            return new FolderResult(0, 0, 0);
        }

        // With maintainFolderStructure each folder gets root/<name>/ holding its CSV and
        // attachments/. Otherwise every CSV and every attachment share the root, and only the
        // single-attachment renaming in saveAttachments keeps same-named files from different
        // folders apart.
        Path folderOut = (migOpts != null && migOpts.isMaintainFolderStructure())
                ? outputRoot.resolve(sanitizeName(task.folderName()))
                : outputRoot;
        Files.createDirectories(folderOut);

        // One CSV per folder
        String csvFileName = sanitizeName(task.folderName()) + ".csv";
        // A folder named "Sent Items" gives "Sent Items.csv". Two tasks whose names sanitize alike
        // write the same path, and since the writer opens it with append false, the later folder
        // replaces the earlier file.
        Path csvPath = folderOut.resolve(csvFileName);

        int converted = 0, skipped = 0, errors = 0;
        // This only stops the file copies; attachment names and counts are still written to the
        // CSV.
        boolean skipAttachmentFiles = (migOpts != null && migOpts.isSkipAttachmentFiles());

        ps.addLog("📧 Found " + folder.messages.size() + " emails in: " + task.folderName());
        ps.addLog("📄 Output file: " + csvFileName);

        // Limit check for demo mode (50 emails max in demo)
        int demoLimit = Integer.MAX_VALUE;
        // The limit is by message index, so messages dropped by the filter still use up the first
        // 50 places.
        if (LicenseService.isDemo()) {
            demoLimit = 50;
            ps.addLog("⚠️ Demo mode: Only first 50 emails per folder will be converted.");
        }

        // The writer truncates any existing file and is closed by try-with-resources before the
        // eviction below. A write failure inside the loop is caught per message and counted as an
        // error.
        try (BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(csvPath.toFile(), false),
                        StandardCharsets.UTF_8))) {

            // ── UTF-8 BOM ────────────────────────────────────────────────────
            bw.write('\uFEFF');

            // ── Header row ───────────────────────────────────────────────────
            bw.write(csvRow("ID", "From", "To", "CC", "BCC", "Subject",
                            "Date", "Body", "Has Attachments", "Attachment Count",
                            "Attachment Names", "Size (bytes)", "Is HTML"));

            for (int i = 0; i < folder.messages.size(); i++) {
                // Checked before every message. The early return repeats the eviction so parser
                // data is not kept for an abandoned folder, and convert then sees isCancelled and
                // stops the job.
                if (ProgressTracker.isCancelled(jobId)) {
                    ps.addLog("⊘ Stopped by user.");
                    ps.converted += converted; ps.skipped += skipped; ps.errors += errors;
                    ps.done = true; ps.currentFile = "Stopped";
                    // Must still evict before returning
                    pegasusParser.evictFolderBodies(task.folderCode());
                    folder.messages.clear();
                    pegasusService.evictParser(task.folderPath());
                    return new FolderResult(converted, skipped, errors);
                }

                // Stop processing if demo limit reached — mark remainder as skipped
                if (i >= demoLimit) {
                    // With 120 messages and the limit 50, this fires at i = 50 and counts 120 - 50
                    // = 70 as skipped in one step.
                    int remaining = folder.messages.size() - i;
                    ps.skipped += remaining;
                    skipped    += remaining;
                    ps.addLog("🔒 Demo limit reached. " + remaining + " email(s) skipped. Upgrade to convert all emails.");
                    break;
                }

                EmailMessage msg = folder.messages.get(i);
                try {
                    // Bodies are loaded one message at a time, so only the current message's body
                    // is held while the folder is written.
                    pegasusParser.loadBodyForMessage(msg);
                    Map<String, Object> email = buildEmailMap(msg, i);

                    // Filtering runs on the built map, so it sees the defaults buildEmailMap fills
                    // in, such as the placeholder sender and (No Subject).
                    if (filters != null && !passesFilter(email, filters)) {
                        skipped++; ps.skipped++;
                        ps.addLog("⊘ Skipped (filter): " + str(email, "subject", "(no subject)"));
                        continue;
                    }

                    ps.currentFile = str(email, "subject", "(no subject)");
                    ps.addLog("✓ Converting: " + ps.currentFile);

                    // ── Write CSV row ────────────────────────────────────────
                    writeCsvRow(bw, email, i);

                    // ── Attachments ──────────────────────────────────────────
                    if (!skipAttachmentFiles) {
                        // The base is the sanitized subject plus the index: subject "Q3 report" at
                        // index 7 gives "Q3 report_7", so mails with equal subjects get separate
                        // directories when they have several attachments.
                        saveAttachments(email, folderOut, sanitizeName(str(email, "subject",
                                "email_" + i)) + "_" + i);
                    }

                    // Counted only after the row and the copy step; saveAttachments swallows its
                    // own errors, so a failed copy still counts as converted.
                    converted++; ps.converted++;

                } catch (Exception e) {
                    // A failure in body loading, map building, filtering or row writing costs one
                    // error, and the loop continues with the next message.
                    errors++; ps.errors++;
                    ps.addLog("⚠️ Email #" + i + ": " + e.getMessage());
                } finally {
                    // Release body & attachment data
                    msg.body = null;
                    // Runs for filtered, failed and converted messages alike; the flag is reset
                    // together with the body so it matches the cleared state.
                    msg.bodyLoaded = false;
                    if (msg.attachments != null) msg.attachments.clear();
                    if (msg.cidMap != null) msg.cidMap.clear();
                    msg.rawSnapshot = null;
                }
            }
        }

        // Evict parser-owned body map + message list for this folder now that
        // everything has been written.
        pegasusParser.evictFolderBodies(task.folderCode());
        folder.messages.clear();           // release the ArrayList entries
        // The parser for this path is dropped after every folder, even when the next task shares
        // the path, so each task goes through getOrCreateParser and the parse check again.
        pegasusService.evictParser(task.folderPath());
        System.gc();                       // hint to reclaim folder memory

        ps.addLog("📁 [" + task.folderName() + "] → " + csvFileName
                + " | converted=" + converted + " skipped=" + skipped + " errors=" + errors);
        return new FolderResult(converted, skipped, errors);
    }

    // =========================================================================
    // CSV WRITING
    // =========================================================================

    @SuppressWarnings("unchecked")
    private void writeCsvRow(BufferedWriter bw, Map<String, Object> email, int idx) throws IOException {
        // The body column prefers the stored bodyText and strips tags from the raw body only when
        // that is blank.
        boolean isHtml   = Boolean.TRUE.equals(email.get("isHtml"));
        String rawBody   = str(email, "body", "");
        String txtBody   = str(email, "bodyText", "");
        String bodyText  = !txtBody.isBlank() ? txtBody : stripHtml(rawBody);

        // The count column reads attachCount, which buildEmailMap takes from msg.attachments
        // alone. The names column lists every entry of the attachments list, inline cidMap files
        // included, so a mail with only inline images shows No and 0 but still has names.
        List<Map<String, Object>> atts = (List<Map<String, Object>>) email.get("attachments");
        int attachCount = 0;
        Object countValue = email.get("attachCount");
        if (countValue instanceof Number n) attachCount = n.intValue();

        String attachNames = "";
        if (atts != null && !atts.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map<String, Object> att : atts) {
                // Names are joined as "a.pdf; b.png"; the field is quoted later only if a name
                // itself holds a comma, quote or line break.
                if (sb.length() > 0) sb.append("; ");
                sb.append(att.getOrDefault("name", "attachment"));
            }
            attachNames = sb.toString();
        }

        long size = 0;
        Object sizeValue = email.get("size");
        if (sizeValue instanceof Number n) size = n.longValue();

        // Column order must match the header written in convertFolder. The ID is idx + 1, the
        // message's one-based place in the folder, so filtered or failed messages leave gaps in
        // the IDs.
        bw.write(csvRow(
                String.valueOf(idx + 1),
                str(email, "from", ""),
                str(email, "to", ""),
                str(email, "cc", ""),
                str(email, "bcc", ""),
                str(email, "subject", ""),
                normalizeEmailDate(str(email, "date", "")),
                bodyText,
                attachCount > 0 ? "Yes" : "No",
                String.valueOf(attachCount),
                attachNames,
                String.valueOf(size),
                isHtml ? "Yes" : "No"
        ));
    }

    /**
     * Builds one CSV row terminated by CRLF.
     * Fields are quoted only when needed; internal double-quotes are escaped as "".
     */
    private String csvRow(String... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) sb.append(',');
            // A null field becomes an empty cell, so every row has as many cells as arguments;
            // line breaks inside a field stay within its quotes.
            sb.append(escapeCsvField(fields[i] != null ? fields[i] : ""));
        }
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * Wraps the field in double-quotes when it contains a comma, quote, line break
     * or leading/trailing space; doubles any internal double-quotes.
     */
    private String escapeCsvField(String value) {
        // Remove null bytes
        value = value.replace("\0", "");
        // A field starting with = + - @, a tab or a CR gets a leading ', so a spreadsheet shows it
        // as text and does not evaluate it as a formula.
        if (!value.isEmpty() && "=+-@\t\r".indexOf(value.charAt(0)) >= 0) value = "'" + value;
        // The formula prefix is added before this test, so the apostrophe ends up inside any
        // quotes: =SUM(A1,B1) becomes '=SUM(A1,B1) and, holding a comma, is written as
        // "'=SUM(A1,B1)", while -5 becomes '-5 with no quotes.
        boolean needsQuote = value.contains(",") || value.contains("\"") ||
                             value.contains("\n") || value.contains("\r") ||
                             value.startsWith(" ") || value.endsWith(" ");
        if (needsQuote) {
            // A value such as say "hi" is written as "say ""hi""".
            return '"' + value.replace("\"", "\"\"") + '"';
        }
        return value;
    }

    // =========================================================================
    // ATTACHMENTS
    // =========================================================================

    /**
     * Saves attachments into:
     *   folderOut/attachments/...                 (single attachment)
     *   folderOut/attachments/mailBaseName/...    (multiple attachments)
     */
    @SuppressWarnings("unchecked")
    private void saveAttachments(Map<String, Object> email, Path folderOut, String mailFileBase) {
        // Only files that still exist at their filePath are copied; entries without a path or with
        // a missing file are passed over silently. Any IO error ends the method quietly, leaving
        // the rest of that mail's attachments uncopied.
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) email.get("attachments");
        if (attachments == null || attachments.isEmpty()) return;

        Path attachmentsRoot = folderOut.resolve("attachments");

        try {
            // If only ONE attachment, no per-mail folder
            if (attachments.size() == 1) {
                Files.createDirectories(attachmentsRoot);

                Map<String, Object> att = attachments.get(0);
                String name = sanitizeName(att.getOrDefault("name", "attachment").toString());
                String filePath = att.containsKey("filePath") ? att.get("filePath").toString() : null;
                if (filePath != null && new File(filePath).exists()) {
                    // Another mail's attachment of the same name is kept: this one becomes
                    // name_1.ext, name_2.ext, ... in the shared folder.
                    Path target = attachmentsRoot.resolve(name);
                    // If report.pdf is taken, the copy becomes report_1.pdf, then report_2.pdf; a
                    // name with no dot after its first character, such as README, becomes
                    // README_1. The loop stops at the first free name.
                    int dot = name.lastIndexOf('.');
                    for (int n = 1; Files.exists(target); n++)
                        target = attachmentsRoot.resolve(dot > 0
                                ? name.substring(0, dot) + "_" + n + name.substring(dot) : name + "_" + n);
                    Files.copy(Paths.get(filePath), target, StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            }

            // MULTIPLE attachments: attachments/mailBaseName/<files...>
            Path mailAttachDir = attachmentsRoot.resolve(sanitizeName(mailFileBase));
            // Inside one mail's directory names are not made unique, so two attachments with the
            // same sanitized name overwrite each other and the last one remains.
            Files.createDirectories(mailAttachDir);

            for (Map<String, Object> att : attachments) {
                String name = sanitizeName(att.getOrDefault("name", "attachment").toString());
                String filePath = att.containsKey("filePath") ? att.get("filePath").toString() : null;
                if (filePath != null && new File(filePath).exists()) {
                    Files.copy(Paths.get(filePath), mailAttachDir.resolve(name),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (Exception ignored) {}
    }

    // =========================================================================
    // HELPERS
    // =========================================================================

    private Map<String, Object> buildEmailMap(EmailMessage msg, int i) {
        // The body is trimmed, and bodyText is the tag-stripped body for HTML mail or the same
        // trimmed body otherwise. An empty sender or subject gets a placeholder, so filters and
        // the CSV never see those two as empty.
        String body     = msg.body != null ? msg.body.trim() : "";
        String bodyText = msg.isHtml ? stripHtml(body) : body;

        Map<String, Object> m = new LinkedHashMap<>();
        // Zero-based index; the CSV's ID column shows idx + 1 instead.
        m.put("id",        i);
        m.put("from",      (msg.from != null && !msg.from.isEmpty())       ? msg.from    : "unknown@unknown.com");
        m.put("to",        msg.to   != null ? msg.to   : "");
        m.put("cc",        msg.cc   != null ? msg.cc   : "");
        m.put("bcc",       msg.bcc  != null ? msg.bcc  : "");
        m.put("subject",   (msg.subject != null && !msg.subject.isEmpty()) ? msg.subject  : "(No Subject)");
        m.put("date",      msg.date != null ? msg.date : "");
        m.put("isHtml",    msg.isHtml);
        m.put("body",      body);
        m.put("bodyText",  bodyText);
        m.put("attachments", buildAttachList(msg));
        m.put("attachCount", msg.attachments != null ? msg.attachments.size() : 0);
        m.put("size",      estimateSize(msg));
        // Always false here, so the unreadOnly filter never drops a mail built by this method.
        m.put("read",      false);
        return m;
    }

    /**
     * Keys are matched case-insensitively and the first match wins, so "inbox" finds a folder
     * stored as INBOX.
     */
    private FolderInfo findFolderInParser(PegasusParser p, String code) {
        for (var e : p.getFolders().entrySet())
            if (e.getKey().equalsIgnoreCase(code)) return e.getValue();
        return null;
    }

    @SuppressWarnings("unchecked")
    private boolean passesFilter(Map<String, Object> email, ConversionOptions.Filters f) {
        // Every criterion that is set must hold; the method returns false at the first one that
        // fails.
        if (f == null) return true;

        // Both sides become yyyy-MM-dd strings, whose text order equals date order, so compareTo
        // acts as a date comparison with inclusive bounds. A bound that fails to parse turns null
        // and is ignored, but a mail whose own date cannot be read is dropped whenever either
        // bound is set.
        if (f.getDateFrom() != null || f.getDateTo() != null) {
            String iso = extractIsoDate(str(email, "date", ""));
            String fromIso = normalizeFilterDate(f.getDateFrom());
            String toIso   = normalizeFilterDate(f.getDateTo());
            if (iso == null) return false;
            if (fromIso != null && iso.compareTo(fromIso) < 0) return false;
            if (toIso   != null && iso.compareTo(toIso) > 0) return false;
        }

        // Case-insensitive substring match: sender "smith" matches a from value containing
        // "Smith".
        if (f.getSender() != null && !f.getSender().isBlank()) {
            if (!str(email, "from", "").toLowerCase().contains(f.getSender().toLowerCase()))
                return false;
        }

        if (f.getSubject() != null && !f.getSubject().isBlank()) {
            if (!str(email, "subject", "").toLowerCase().contains(f.getSubject().toLowerCase()))
                return false;
        }

        int attachCount = 0;
        Object countValue = email.get("attachCount");
        if (countValue instanceof Number n) attachCount = n.intValue();
        // If both attachment flags are true, no mail can pass.
        if (Boolean.TRUE.equals(f.getWithAttachments()) && attachCount == 0) return false;
        if (Boolean.TRUE.equals(f.getWithoutAttachments()) && attachCount > 0) return false;

        if (Boolean.TRUE.equals(f.getUnreadOnly())) {
            Object r = email.get("read");
            // The read value may be a Boolean, a number or a string such as "true" or "1";
            // anything else counts as unread.
            boolean isRead = (r instanceof Boolean b) ? b : (r instanceof Number n) ? n.intValue() != 0 : (r instanceof String s) ? s.equalsIgnoreCase("true") || s.equals("1") : false;
            if (isRead) return false;
        }

        if (f.getSizeFilter() != null && !f.getSizeFilter().isBlank()) {
            long size = 0;
            Object sizeValue = email.get("size");
            if (sizeValue instanceof Number n) size = n.longValue();
            // In bytes, small is 1 to 102399, medium 102400 to 1048575 and large 1048576 or more,
            // so 150000 is medium. A size of 0 fits none of the three buckets, while an unknown
            // filter value lets every mail pass.
            boolean pass = switch (f.getSizeFilter()) {
                case "small"  -> size > 0 && size < 100 * 1024;
                case "medium" -> size >= 100 * 1024 && size < 1024 * 1024;
                case "large"  -> size >= 1024 * 1024;
                default -> true;
            };
            if (!pass) return false;
        }

        // Each keyword entry must match. An entry with no field or an unknown one searches the
        // subject, and body searches bodyText, falling back to body when that is blank; entries
        // with a blank value are ignored.
        if (f.getKeywords() != null && !f.getKeywords().isEmpty()) {
            for (Map<String, String> kw : f.getKeywords()) {
                String field = kw.getOrDefault("field", "subject");
                String val   = kw.getOrDefault("val", "").toLowerCase();
                if (val.isBlank()) continue;
                String fieldText = switch (field) {
                    case "from"    -> str(email, "from", "").toLowerCase();
                    case "to"      -> str(email, "to", "").toLowerCase();
                    case "body"    -> str(email, "bodyText", str(email, "body", "")).toLowerCase();
                    default        -> str(email, "subject", "").toLowerCase();
                };
                if (!fieldText.contains(val)) return false;
            }
        }
        return true;
    }

    /**
     * Rewrites a date that one of these zone-bearing patterns can parse into a single layout with
     * a numeric offset; the first pattern that parses wins. Whitespace runs are collapsed first,
     * and a date no pattern accepts is returned as that collapsed text, so the CSV keeps the
     * original wording.
     */
    private String normalizeEmailDate(String rawDate) {
        if (rawDate == null || rawDate.isBlank()) return "";
        rawDate = rawDate.trim().replaceAll("\\s+", " ");
        DateTimeFormatter[] fmts = {
                DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss z", Locale.ENGLISH),
                new DateTimeFormatterBuilder().parseCaseInsensitive()
                        .appendPattern("EEE MMM dd HH:mm:ss z yyyy").toFormatter(Locale.ENGLISH),
                new DateTimeFormatterBuilder().parseCaseInsensitive()
                        .appendPattern("EEE MMM  d HH:mm:ss z yyyy").toFormatter(Locale.ENGLISH),
                DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
        };
        // The numeric offset in the output means a named zone such as GMT is written as +0000.
        DateTimeFormatter rfc2822Out = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        for (DateTimeFormatter fmt : fmts) {
            try {
                ZonedDateTime zdt = ZonedDateTime.parse(rawDate, fmt);
                return zdt.format(rfc2822Out);
            } catch (Exception ignored) {}
        }
        return rawDate;
    }

    /**
     * Accepts only ISO yyyy-MM-dd; anything else returns null, which passesFilter treats as no
     * bound.
     */
    private String normalizeFilterDate(String d) {
        if (d == null || d.isBlank()) return null;
        try { return LocalDate.parse(d).toString(); } catch (Exception e) { return null; }
    }

    /**
     * Reduces a mail date to yyyy-MM-dd for filtering, or null if nothing parses. Unlike
     * normalizeEmailDate it also accepts patterns without a zone and date-only forms; parseBest
     * yields a ZonedDateTime, LocalDateTime or LocalDate, tried in that order. The day is taken in
     * the mail's own offset, with no conversion to another zone.
     */
    private String extractIsoDate(String dateStr) {
        if (dateStr == null || dateStr.isBlank()) return null;
        dateStr = dateStr.trim().replaceAll("\\s+", " ");
        DateTimeFormatter[] fmts = {
                DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss z", Locale.ENGLISH),
                new DateTimeFormatterBuilder().parseCaseInsensitive()
                        .appendPattern("EEE MMM dd HH:mm:ss z yyyy").toFormatter(Locale.ENGLISH),
                new DateTimeFormatterBuilder().parseCaseInsensitive()
                        .appendPattern("EEE MMM d HH:mm:ss z yyyy").toFormatter(Locale.ENGLISH),
                DateTimeFormatter.ofPattern("MMM dd yyyy HH:mm:ss",    Locale.ENGLISH),
                DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss",     Locale.ENGLISH),
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss",     Locale.ENGLISH),
                DateTimeFormatter.ofPattern("yyyy-MM-dd",              Locale.ENGLISH),
                DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm Z",   Locale.ENGLISH),
                DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH),
                DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH)
        };
        for (DateTimeFormatter fmt : fmts) {
            try {
                TemporalAccessor ta = fmt.parseBest(dateStr, ZonedDateTime::from, LocalDateTime::from, LocalDate::from);
                if (ta instanceof ZonedDateTime zdt) return zdt.toLocalDate().toString();
                if (ta instanceof LocalDateTime ldt) return ldt.toLocalDate().toString();
                if (ta instanceof LocalDate ld)      return ld.toString();
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Lists the message's attachment paths first, then inline files from cidMap that exist and are
     * not yet listed. When a file name's first underscore is past index 30 and is not its last
     * character, everything up to and including it is cut from the shown name. A listed attachment
     * whose file is missing gets size -1.
     */
    private List<Map<String, Object>> buildAttachList(EmailMessage msg) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (msg.attachments != null) {
            for (String path : msg.attachments) {
                File f = new File(path);
                String name = f.getName();
                int idx = name.indexOf('_');
                if (idx > 30 && idx < name.length() - 1) name = name.substring(idx + 1);
                Map<String, Object> att = new LinkedHashMap<>();
                att.put("name", name); att.put("size", f.exists() ? f.length() : -1L); att.put("filePath", path);
                list.add(att);
            }
        }
        if (msg.cidMap != null) {
            for (var e : msg.cidMap.entrySet()) {
                File f = new File(e.getValue());
                if (!f.exists()) continue;
                String fp = f.getAbsolutePath();
                // The cid file's absolute path is compared with each stored filePath, and entries
                // from the first loop hold their path as given.
                if (list.stream().anyMatch(m -> fp.equals(m.get("filePath")))) continue;
                String name = f.getName();
                int idx = name.indexOf('_');
                if (idx > 30 && idx < name.length() - 1) name = name.substring(idx + 1);
                Map<String, Object> att = new LinkedHashMap<>();
                att.put("name", name); att.put("size", f.length()); att.put("filePath", fp);
                list.add(att);
            }
        }
        return list;
    }

    /**
     * Counts the body's characters plus the lengths of attachment files that exist; inline cidMap
     * files are not added. The result feeds the Size column and the size filter.
     */
    private long estimateSize(EmailMessage msg) {
        long total = msg.body != null ? msg.body.length() : 0;
        if (msg.attachments != null)
            for (String p : msg.attachments) { File f = new File(p); if (f.exists()) total += f.length(); }
        return total;
    }

    /**
     * For example <p>A&amp;B</p><br>x becomes A&B x: both tags turn into newlines, the p tag is
     * removed, the entity is decoded, and the two newlines collapse to a space.
     */
    private String stripHtml(String html) {
        if (html == null || html.isEmpty()) return "";
        // Line-break and block-closing tags become newlines before all other tags are removed.
        // Entities are decoded after tag removal, so a decoded &lt; is not taken as a tag. Any run
        // of two or more whitespace characters becomes one space, while a lone newline stays.
        String s = html.replaceAll("(?i)<br\\s*/?>", "\n")
                       .replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n")
                       .replaceAll("<[^>]+>", "");
        s = s.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
             .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'");
        return s.replaceAll("\\s{2,}", " ").trim();
    }

    /**
     * Makes a name usable as one path segment. "Inbox: [Work]" becomes "Inbox_ _Work": the colon
     * and brackets turn into underscores and the trailing one is trimmed. Null or blank gives
     * untitled, but a name made only of dots, underscores or spaces ends up empty.
     */
    private String sanitizeName(String name) {
        if (name == null || name.isBlank()) return "untitled";
        return name.replaceAll("[\\\\/:*?\"<>|\\t\\r\\n]", "_")
                   .replaceAll("[\\[\\]]", "_")
                   .replaceAll("_+", "_")
                   .replaceAll("^[_\\s.]+|[_\\s.]+$", "")
                   .trim();
    }

    /**
     * A missing, null or blank value yields def, so a subject of only spaces reads as the default.
     */
    private String str(Map<String, Object> m, String key, String def) {
        Object v = m.get(key);
        return (v != null && !v.toString().isBlank()) ? v.toString() : def;
    }
    private String str(Map<String, Object> m, String key) { return str(m, key, ""); }

    @SuppressWarnings("unchecked")
    private List<FolderTask> resolveTasks(Map<String, Object> job, String sourceMode,
                                          String sourceFolderPath) {
        // In file mode a single task comes from currentFilePath: a file named inbox.pmm gives code
        // and name INBOX, and its directory becomes the parser path. Otherwise each selected code
        // becomes a task named from the parsed folder structure, falling back to the code when it
        // is unknown or parsing fails; without selectedFolders there are no tasks and the run is
        // empty.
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
        List<String> selected = (List<String>) job.getOrDefault("selectedFolders", List.of());
        try {
            Map<String, Object> structure = pegasusService.parseFolderStructure(sourceFolderPath);
            List<Map<String, Object>> all  = (List<Map<String, Object>>) structure.get("folders");
            Map<String, String> nameMap = new HashMap<>();
            if (all != null)
                all.forEach(f -> nameMap.put(String.valueOf(f.get("code")), String.valueOf(f.get("name"))));
            for (String code : selected)
                tasks.add(new FolderTask(sourceFolderPath, code, nameMap.getOrDefault(code, code)));
        } catch (Exception e) {
            for (String code : selected)
                tasks.add(new FolderTask(sourceFolderPath, code, code));
        }
        return tasks;
    }
}
