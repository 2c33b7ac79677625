/*
 * Converts Pegasus mail folders named in a job map into one MIME .eml file per message, under an
 * output folder in the job's destination. convert turns the job into folder tasks and makes a
 * counting pass to estimate the total. It then hands each task to convertFolder, which loads the
 * folder's messages, reduces each message to a field map, applies the filters, picks a free file
 * name and writes the file through writeEml. A shared ProgressState receives counters, the current
 * file and log lines throughout, and a pause or cancel ends the run at the next check. After each
 * folder its parser and message bodies are evicted, so only one folder's data stays in memory.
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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmlConverterService {

    /**
     * Supplies parsers cached by source directory and parses folder structures; convertFolder
     * evicts a folder's parser as soon as that folder is finished.
     */
    @Autowired private PegasusService pegasusService;
    @Autowired private LicenseService licenseService;

    /**
     * One folder to convert: the directory the parser is cached under, the folder code (matched
     * case-insensitively), and the display name used for the output subfolder and log lines.
     */
    private record FolderTask(String folderPath, String folderCode, String folderName) {}
    /**
     * Counts for a single folder, which convert adds to its running totals.
     */
    private record FolderResult(int converted, int skipped, int errors) {}

    /**
     * Returned to the caller with the summed counts, the output root path and the progress log as
     * it stood at the end.
     */
    public record ConversionResult(int converted, int skipped, int errors,
                                   String outputPath, List<String> log) {}

    /**
     * An attachment whose file was found on disk when the message was written; its name goes
     * unchanged into the part headers.
     */
    private record AttachInfo(String name, String filePath) {}

    /** The format's name; it also names the default output folder and, lower-cased, the file extension. */
    protected String format() { return "EML"; }

    /**
     * Filters and migration options may be absent from the job; null filters accept every message
     * and null options give flat output with subject-based names.
     */
    public ConversionResult convert(Map<String, Object> job) {
        String jobId            = str(job, "jobId");
        String sourceMode       = str(job, "sourceMode");
        String sourceFolderPath = str(job, "sourceFolderPath");
        String destPath         = str(job, "destPath");
        String customFolder     = str(job, "customFolderName");
        ConversionOptions.Filters filters = (ConversionOptions.Filters) job.get("filters");
        ConversionOptions.MigrationOptions migOpts = (ConversionOptions.MigrationOptions) job.get("migrationOptions");

        // A blank custom name falls back to "PegasusExport_" plus the format, e.g.
        // "PegasusExport_EML". A custom name " My Mail? " is sanitized to "My Mail".
        String outputFolderName = (customFolder != null && !customFolder.isBlank())
            ? sanitizeName(customFolder) : "PegasusExport_" + format();
        Path outputRoot = Paths.get(destPath, outputFolderName);

        List<FolderTask> tasks = resolveTasks(job, sourceMode, sourceFolderPath);

        // This counting pass parses each folder's index only to size the progress bar. Failures
        // are swallowed here, so an unreadable folder only lowers the estimate, and its real error
        // is reported by the main loop below.
        int grandTotal = 0;
        for (FolderTask t : tasks) {
            try {
                PegasusParser parser = pegasusService.getOrCreateParser(t.folderPath());
                if (parser.getFolders().isEmpty()) parser.parse();
                FolderInfo fi = findFolderInParser(parser, t.folderCode());
                if (fi != null) grandTotal += parser.getMailCountFast(fi.pmiFile);
            } catch (Exception ignored) {}
        }

        ProgressTracker.ProgressState ps =
            ProgressTracker.create(jobId, grandTotal, format(), outputRoot.toString());
        ps.addLog("🚀 " + format() + " conversion started — ~" + grandTotal + " emails across " + tasks.size() + " folder(s)");

        int converted = 0, skipped = 0, errors = 0;
        try {
            for (FolderTask task : tasks) {
                // Checked before each folder. On stop, the final totals are copied into the state
                // and done is set, so the finally block below leaves the state alone.
                if (ProgressTracker.checkPauseOrCancel(jobId, ps)) {
                    ps.addLog("⊘ Stopped by user.");
                    ps.converted = converted; ps.skipped = skipped; ps.errors = errors;
                    ps.done = true; ps.currentFile = "Stopped";
                    return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
                }
                try {
                    FolderResult fr = convertFolder(task, outputRoot, filters, migOpts, ps, jobId);
                    // convertFolder has already bumped the shared counters one message at a time;
                    // these locals carry the totals for the returned result.
                    converted += fr.converted(); skipped += fr.skipped(); errors += fr.errors();
                    // If convertFolder returned because of a cancel, the run ends here and the
                    // state counters are overwritten with the summed totals.
                    if (ProgressTracker.isCancelled(jobId)) {
                        ps.converted = converted; ps.skipped = skipped; ps.errors = errors;
                        ps.done = true; ps.currentFile = "Stopped";
                        ps.addLog("⊘ Stopped by user after folder [" + task.folderCode() + "]");
                        return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
                    }
                } catch (Exception e) {
                    // A failure of the whole folder (parse, lookup or directory creation) counts
                    // as a single error, however many messages the folder held.
                    errors++; ps.errors++;
                    ps.addLog("❌ Folder [" + task.folderCode() + "]: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            ps.addLog("❌ Fatal: " + e.getMessage());
        } finally {
            // Runs after a normal finish or a fatal error. The early-return paths set done first,
            // so their "Stopped" status is kept.
            if (!ps.done) {
                ps.converted = converted; ps.skipped = skipped; ps.errors = errors;
                ps.done = true; ps.currentFile = "Done";
                ps.addLog("✅ Finished — converted=" + converted + " skipped=" + skipped + " errors=" + errors);
            }
        }

        return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
    }

    /**
     * Converts every message of one folder and returns its counts. Each message is loaded,
     * converted and then released before the next, and the parser is evicted on both the normal
     * and the cancelled exit.
     */
    private FolderResult convertFolder(FolderTask task, Path outputRoot,
            ConversionOptions.Filters filters, ConversionOptions.MigrationOptions migOpts,
            ProgressTracker.ProgressState ps, String jobId) throws Exception {

        PegasusParser parser = pegasusService.getOrCreateParser(task.folderPath());
        if (parser.getFolders().isEmpty()) parser.parse();
        // Messages must be loaded before the lookup, because the loop reads the FolderInfo's
        // message list.
        parser.loadFolderMessages(task.folderCode());

        FolderInfo folder = findFolderInParser(parser, task.folderCode());
        if (folder == null) { ps.addLog("⚠️ Folder not found: " + task.folderCode()); return new FolderResult(0, 0, 0); }

        // With folder structure kept, each folder gets a sanitized subfolder; otherwise all
        // folders write into the root, and name clashes are resolved by the numeric suffix loop
        // below.
        Path folderOut = (migOpts != null && migOpts.isMaintainFolderStructure())
            ? outputRoot.resolve(sanitizeName(task.folderName())) : outputRoot;
        Files.createDirectories(folderOut);

        int converted = 0, skipped = 0, errors = 0;
        boolean skipAttachmentFiles = migOpts != null && migOpts.isSkipAttachmentFiles();

        // The limit applies per folder, not per job: with demo mode on, a folder of 120 messages
        // converts at most the first 50.
        int demoLimit = Integer.MAX_VALUE;
        if (LicenseService.isDemo()) {
            demoLimit = 50;
            ps.addLog("⚠️ Demo mode: Only first 50 emails per folder will be converted.");
        }

        for (int i = 0; i < folder.messages.size(); i++) {

            // Checked before each message. A cancel releases the folder's bodies and parser just
            // as the normal end does, then returns the partial counts.
            if (ProgressTracker.isCancelled(jobId)) {
                ps.addLog("⊘ Stopped by user.");
                ps.converted += converted; ps.skipped += skipped; ps.errors += errors;
                ps.done = true; ps.currentFile = "Stopped";
                parser.evictFolderBodies(task.folderCode());
                folder.messages.clear();
                pegasusService.evictParser(task.folderPath());
                return new FolderResult(converted, skipped, errors);
            }

            // Demo mode email limit
            if (i >= demoLimit) {
                // Everything from index i to the end is counted as skipped at once, e.g. 120
                // messages with a limit of 50 gives remaining = 70.
                int remaining = folder.messages.size() - i;
                ps.skipped += remaining; skipped += remaining;
                ps.addLog("🔒 Demo limit reached. " + remaining + " email(s) skipped. Upgrade to convert all emails.");
                break;
            }

            EmailMessage msg = folder.messages.get(i);

            try {
                // Loads the body for this message only; the finally block clears it again, so at
                // most one body is held at a time.
                parser.loadBodyForMessage(msg);

                Map<String, Object> email = buildEmailMap(msg, i);

                // A filtered message goes through continue, but the finally block still runs and
                // frees its loaded data.
                if (filters != null && !passesFilter(email, filters)) {
                    skipped++; ps.skipped++;
                    ps.addLog("⊘ Skipped (filter): " + str(email, "subject", "(no subject)"));
                    continue;
                }

                // The name is sanitized again because buildFileName truncates after sanitizing and
                // may leave a trailing space or dot. If "Hello.eml" exists, the loop tries
                // "Hello_1.eml", then "Hello_2.eml", until a name is free.
                String baseName = buildFileName(email, migOpts, i);
                baseName = sanitizeName(baseName);
                Path emlPath = folderOut.resolve(baseName + "." + format().toLowerCase());
                int c = 1;
                while (Files.exists(emlPath)) {
                    emlPath = folderOut.resolve(baseName + "_" + c + "." + format().toLowerCase()); c++;
                }

                ps.currentFile = emlPath.getFileName().toString();
                ps.addLog("✓ Converting: " + str(email, "subject", "(no subject)"));
                writeEml(email, emlPath, skipAttachmentFiles);

                // A file counts as converted only if it exists and is non-empty after writing;
                // otherwise it is recorded as an error without throwing.
                if (Files.exists(emlPath) && Files.size(emlPath) > 0) {
                    converted++; ps.converted++;
                } else { errors++; ps.errors++; ps.addLog("⚠️ File not created properly: " + emlPath.getFileName()); }

            } catch (Exception e) {
                // An exception while loading or writing one message is counted and logged by
                // index, and the loop moves on to the next message.
                errors++; ps.errors++;
                ps.addLog("⚠️ Email #" + i + ": " + e.getMessage());
            } finally {
                // Clearing the body, attachment list, inline map and snapshot here releases memory
                // on every path: success, filter skip and failure.
                msg.body = null; msg.bodyLoaded = false;
                if (msg.attachments != null) msg.attachments.clear();
                if (msg.cidMap != null) msg.cidMap.clear();
                msg.rawSnapshot = null;
            }
        }

        // Normal end of the folder: bodies, the message list and the cached parser are all
        // dropped, so the next folder starts from an empty cache.
        parser.evictFolderBodies(task.folderCode());
        folder.messages.clear();
        pegasusService.evictParser(task.folderPath());
        System.gc();

        ps.addLog("📁 [" + task.folderName() + "] converted=" + converted
            + " skipped=" + skipped + " errors=" + errors);
        return new FolderResult(converted, skipped, errors);
    }

    /**
     * Flattens a message into the map that the filter, namer and writer read. Missing sender and
     * subject get placeholders, and other text fields become empty strings. "read" is always false
     * here, so the unread-only filter never rejects a message built by this method.
     */
    private Map<String, Object> buildEmailMap(EmailMessage msg, int i) {
        // The parser has already decoded the body.
        String body = msg.body != null ? msg.body.trim() : "";
        // The tag-stripped text is what keyword searches on "body" match against; the original
        // body, HTML or not, is what gets written.
        String bodyText = msg.isHtml ? stripHtml(body) : body;
        
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", i);
        m.put("from", msg.from != null && !msg.from.isEmpty() ? msg.from : "unknown@unknown.com");
        m.put("to", msg.to != null ? msg.to : "");
        m.put("cc", msg.cc != null ? msg.cc : "");
        m.put("subject", msg.subject != null && !msg.subject.isEmpty() ? msg.subject : "(No Subject)");
        m.put("date", msg.date != null ? msg.date : "");
        m.put("isHtml", msg.isHtml);
        m.put("body", body);
        m.put("bodyText", bodyText);  // Plain text (HTML tags stripped)
        m.put("attachments", buildAttachList(msg));
        m.put("attachCount", msg.attachments != null ? msg.attachments.size() : 0);
        // Body length in characters plus the byte size of each attachment file that exists; the
        // size filter's buckets compare against this value.
        m.put("size", estimateSize(msg));
        m.put("read", false);
        return m;
    }

    /**
     * Linear scan with a case-insensitive key match; it returns the first match in the map's
     * iteration order, or null.
     */
    private FolderInfo findFolderInParser(PegasusParser parser, String code) {
        for (Map.Entry<String, FolderInfo> e : parser.getFolders().entrySet())
            if (e.getKey().equalsIgnoreCase(code)) return e.getValue();
        return null;
    }

    /**
     * Writes one message with CRLF line endings and a UTF-8 body. When at least one attachment
     * file exists, the output is multipart/mixed with the body part first and one part per
     * attachment; otherwise it is a single base64 body.
     */
    protected void writeEml(Map<String, Object> email, Path emlPath, boolean skipAttachmentFiles)
            throws Exception {

        // The boundary begins with "-" characters, which are not in the base64 alphabet, so no
        // line of encoded body or attachment can be mistaken for a boundary line.
        String boundary   = "----=_Part_" + System.nanoTime();
        boolean isHtml    = Boolean.TRUE.equals(email.get("isHtml"));
        String rawBody    = str(email, "body",     "");
        // If the raw body is blank, the stripped text is used instead, though the same message
        // flag still picks the content type.
        String body       = rawBody.isBlank() ? str(email, "bodyText", "") : rawBody;

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> attachList =
            (List<Map<String, Object>>) email.get("attachments");

        // Collect real files that exist on disk
        List<AttachInfo> attachFiles = new ArrayList<>();
        // Attachments are dropped without a log line when skipping is on or the path is blank or
        // missing; if none remain, the message is written as a single part.
        if (!skipAttachmentFiles && attachList != null) {
            for (Map<String, Object> att : attachList) {
                String path = att.get("filePath") != null ? att.get("filePath").toString() : null;
                String name = att.get("name")     != null ? att.get("name").toString()     : "attachment";
                if (path != null && !path.isBlank() && new File(path).exists())
                    attachFiles.add(new AttachInfo(name, path));
            }
        }

        boolean hasAttachments = !attachFiles.isEmpty();

        try (BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(emlPath.toFile()),
                                       StandardCharsets.UTF_8))) {

            // ── Headers ───────────────────────────────────────────────────────────
            writeLine(bw, "From: " + str(email, "from", "unknown@unknown.com"));
            writeLine(bw, "To: " + str(email, "to", ""));
            // The Cc header is written only when the cc field is non-blank.
            if (!str(email, "cc").isEmpty()) writeLine(bw, "Cc: " + str(email, "cc", ""));
            writeLine(bw, "Subject: " + str(email, "subject", "(No Subject)"));
            // The date is rewritten into one RFC 2822 form when one of the known patterns matches;
            // otherwise it is kept as it came, with whitespace collapsed.
            writeLine(bw, "Date: " + normalizeEmailDate(str(email, "date", "")));
            writeLine(bw, "MIME-Version: 1.0");
            writeLine(bw, "X-Mailer: Examplesoft Pegasus Mail Converter");

            if (hasAttachments) {
                // The blank line after Content-Type ends the top-level headers and starts the
                // multipart body.
                writeLine(bw, "Content-Type: multipart/mixed; boundary=\"" + boundary + "\"");
                writeLine(bw, "");

                // ── Body part ─────────────────────────────────────────────────────
                writeLine(bw, "--" + boundary);
                writeBodyPart(bw, body, isHtml);

                // ── Attachment parts ──────────────────────────────────────────────
                for (AttachInfo att : attachFiles) {
                    writeLine(bw, "--" + boundary);
                    writeAttachmentPart(bw, att);
                }

                // The closing delimiter has a trailing "--", which marks the last part.
                writeLine(bw, "--" + boundary + "--");

            } else {
                // No attachments — plain simple message
                writeLine(bw, isHtml
                    ? "Content-Type: text/html; charset=UTF-8"
                    : "Content-Type: text/plain; charset=UTF-8");
                // Unlike the multipart path, a blank body here is encoded as an empty string with
                // no placeholder text.
                writeLine(bw, "Content-Transfer-Encoding: base64");
                writeLine(bw, "");
                // The MIME encoder breaks output into 76-character lines joined by CRLF and adds
                // no line break after the last line.
                String encoded = Base64.getMimeEncoder(76, new byte[]{'\r', '\n'})
                    .encodeToString(body.getBytes(StandardCharsets.UTF_8));
                bw.write(encoded);
            }
        }
    }

    /**
     * Writes the headers and base64 content of the body part. A blank body is replaced by "(No
     * message body)", so the part is never empty.
     */
    private void writeBodyPart(BufferedWriter bw, String body, boolean isHtml) throws IOException {
        writeLine(bw, isHtml
            ? "Content-Type: text/html; charset=UTF-8"
            : "Content-Type: text/plain; charset=UTF-8");
        writeLine(bw, "Content-Transfer-Encoding: base64");
        writeLine(bw, "");
        
        String encoded = Base64.getMimeEncoder(76, new byte[]{'\r', '\n'})
            .encodeToString((body.isBlank() ? "(No message body)" : body).getBytes(StandardCharsets.UTF_8));
        bw.write(encoded);
        // Ends the last base64 line, so the next boundary starts on its own line.
        writeLine(bw, ""); // Extra newline after base64
    }

    /**
     * The MIME type is taken from the file extension; the name is placed inside quotes exactly as
     * given.
     */
    private void writeAttachmentPart(BufferedWriter bw, AttachInfo att) throws IOException {
        String mime = guessMimeType(att.name());
        writeLine(bw, "Content-Type: " + mime + "; name=\"" + att.name() + "\"");
        writeLine(bw, "Content-Transfer-Encoding: base64");
        writeLine(bw, "Content-Disposition: attachment; filename=\"" + att.name() + "\"");
        writeLine(bw, "");

        // The part headers are already written by this point. If the file read fails, the message
        // counts as an error and the job log names the attachment.
        try {
            // The whole file is read into memory before encoding, so very large attachments cost
            // their full size in heap.
            byte[] bytes = Files.readAllBytes(Paths.get(att.filePath()));
            // MIME base64 with CRLF line endings
            String b64 = Base64.getMimeEncoder(76, new byte[]{'\r', '\n'}).encodeToString(bytes);
            bw.write(b64);
            writeLine(bw, ""); // Extra newline after base64
        } catch (Exception e) {
            throw new IOException("Could not encode attachment " + att.name() + ": " + e.getMessage(), e);
        }
    }

    /**
     * All criteria must hold together, and the first one that fails rejects the message. A
     * criterion that is unset or blank is not applied.
     */
    private boolean passesFilter(Map<String, Object> email, ConversionOptions.Filters f) {
        if (f == null) return true;
        // Dates compare as yyyy-MM-dd strings, which sort in calendar order, and both bounds are
        // inclusive. Example: "Tue, 05 Mar 2024 10:00:00 +0000" gives "2024-03-05", which passes
        // dateFrom "2024-03-01" and fails dateTo "2024-03-04". Once either bound is set, a mail
        // date that cannot be parsed is rejected.
        if (f.getDateFrom() != null || f.getDateTo() != null) {
            String iso      = extractIsoDate(str(email, "date", ""));
            String fromIso  = normalizeFilterDate(f.getDateFrom());
            String toIso    = normalizeFilterDate(f.getDateTo());
            if (iso == null) return false;
            if (fromIso != null && iso.compareTo(fromIso) < 0) return false;
            if (toIso   != null && iso.compareTo(toIso)   > 0) return false;
        }
        // Sender and subject match by case-insensitive substring, e.g. sender "smith" matches
        // "John.Smith@host".
        if (f.getSender() != null && !f.getSender().isBlank()
                && !str(email, "from","").toLowerCase().contains(f.getSender().toLowerCase())) return false;
        if (f.getSubject() != null && !f.getSubject().isBlank()
                && !str(email, "subject","").toLowerCase().contains(f.getSubject().toLowerCase())) return false;
        // The attachment count includes only listed attachment paths, not inline content-id files.
        int attachCount = email.get("attachCount") instanceof Number n ? n.intValue() : 0;
        if (Boolean.TRUE.equals(f.getWithAttachments())    && attachCount == 0) return false;
        if (Boolean.TRUE.equals(f.getWithoutAttachments()) && attachCount >  0) return false;
        // The read flag is read from a Boolean, a non-zero number, or the strings "true" or "1";
        // anything else counts as unread.
        if (Boolean.TRUE.equals(f.getUnreadOnly())) {
            Object rd = email.get("read");
            boolean isRead = rd instanceof Boolean b ? b
                           : rd instanceof Number n  ? n.intValue() != 0
                           : rd instanceof String s  ? (s.equalsIgnoreCase("true") || s.equals("1")) : false;
            if (isRead) return false;
        }
        // Thresholds are 102400 bytes (100 KiB) and 1048576 bytes (1 MiB). "small" also requires a
        // size above zero, so a size-0 message matches no bucket, while an unknown filter value
        // lets every message through.
        if (f.getSizeFilter() != null && !f.getSizeFilter().isBlank()) {
            long size = email.get("size") instanceof Number n ? n.longValue() : 0L;
            boolean pass = switch (f.getSizeFilter()) {
                case "small"  -> size > 0 && size < 102400;
                case "medium" -> size >= 102400 && size < 1048576;
                case "large"  -> size >= 1048576;
                default       -> true;
            };
            if (!pass) return false;
        }
        // Each keyword entry is a map with "field" and "val". Every non-blank value must occur,
        // case-insensitively, in its field; an unknown or missing field means subject.
        if (f.getKeywords() != null && !f.getKeywords().isEmpty()) {
            for (var kw : f.getKeywords()) {
                String field = kw.getOrDefault("field", "subject");
                String val   = kw.getOrDefault("val", "").toLowerCase();
                if (val.isBlank()) continue;
                String target = switch (field) {
                    case "from" -> str(email, "from",     "").toLowerCase();
                    case "to"   -> str(email, "to",       "").toLowerCase();
                    case "body" -> str(email, "bodyText", str(email, "body","")).toLowerCase();
                    default     -> str(email, "subject",  "").toLowerCase();
                };
                if (!target.contains(val)) return false;
            }
        }
        return true;
    }

    /**
     * Tries the patterns in order and returns the first that parses, re-formatted as "EEE, dd MMM
     * yyyy HH:mm:ss Z". Since "dd" needs two digits, "Tue,  5 Mar 2024 10:00:00 +0100" is first
     * collapsed to single spaces, then matched only by the last pattern, giving "Tue, 05 Mar 2024
     * 10:00:00 +0100".
     */
    protected String normalizeEmailDate(String rawDate) {
        if (rawDate == null || rawDate.isBlank()) return "";
        rawDate = rawDate.trim().replaceAll("\\s+", " ");
        DateTimeFormatter[] fmts = {
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH),
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH),
            DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss Z",      Locale.ENGLISH),
            DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss z",      Locale.ENGLISH),
            new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern("EEE MMM dd HH:mm:ss z yyyy").toFormatter(Locale.ENGLISH),
            new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern("EEE MMM  d HH:mm:ss z yyyy").toFormatter(Locale.ENGLISH),
            DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z",  Locale.ENGLISH),
        };
        DateTimeFormatter rfc2822Out = DateTimeFormatter.ofPattern(
            "EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        for (DateTimeFormatter fmt : fmts) {
            try {
                ZonedDateTime zdt = ZonedDateTime.parse(rawDate, fmt);
                return zdt.format(rfc2822Out);
            } catch (Exception ignored) {}
        }
        return rawDate;
    }

    /**
     * Only ISO yyyy-MM-dd input is accepted; anything else returns null, and that bound is then
     * not applied.
     */
    private String normalizeFilterDate(String d) {
        if (d == null || d.isBlank()) return null;
        try { return LocalDate.parse(d).toString(); } catch (Exception e) { return null; }
    }

    /**
     * Reduces a mail date to yyyy-MM-dd, or returns null. parseBest tries a zoned result first,
     * then date-time, then date, so zoneless forms such as "2024-03-05 23:30:00" still give
     * "2024-03-05". Zoned dates keep their own offset's calendar day, with no conversion to UTC.
     * "dd/MM/yyyy" reads the day first.
     */
    private String extractIsoDate(String dateStr) {
        if (dateStr == null || dateStr.isBlank()) return null;
        dateStr = dateStr.trim().replaceAll("\\s+", " ");
        DateTimeFormatter[] fmts = {
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z",  Locale.ENGLISH),
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z",  Locale.ENGLISH),
            DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss Z",        Locale.ENGLISH),
            DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss z",        Locale.ENGLISH),
            new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern("EEE MMM dd HH:mm:ss z yyyy").toFormatter(Locale.ENGLISH),
            new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern("EEE MMM d HH:mm:ss z yyyy").toFormatter(Locale.ENGLISH),
            DateTimeFormatter.ofPattern("MMM dd yyyy HH:mm:ss",          Locale.ENGLISH),
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss",           Locale.ENGLISH),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss",           Locale.ENGLISH),
            DateTimeFormatter.ofPattern("yyyy-MM-dd",                    Locale.ENGLISH),
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm Z",      Locale.ENGLISH),
            DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z",    Locale.ENGLISH),
            DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss z",    Locale.ENGLISH),
        };
        for (DateTimeFormatter fmt : fmts) {
            try {
                TemporalAccessor ta = fmt.parseBest(dateStr,
                    ZonedDateTime::from, LocalDateTime::from, LocalDate::from);
                if (ta instanceof ZonedDateTime zdt) return zdt.toLocalDate().toString();
                if (ta instanceof LocalDateTime ldt) return ldt.toLocalDate().toString();
                if (ta instanceof LocalDate     ld)  return ld.toString();
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Quoted-printable encoding. Characters outside 33–126 and '=' become =XX escapes, while tab
     * and space stay literal, e.g. "a=b" becomes "a=3Db". LF becomes CRLF, bare CR is dropped, and
     * "=" soft breaks keep lines at most 76 characters.
     */
    private String encodeQuotedPrintable(String input) {
        if (input == null || input.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        int col = 0;
        for (char c : input.toCharArray()) {
            if (c == '\n') { sb.append("\r\n"); col = 0; continue; }
            if (c == '\r') continue;
            boolean encode = (c < 33 || c > 126 || c == '=') && c != '\t' && c != ' ';
            if (encode) {
                String hex = String.format("=%02X", (int) c);
                // The break is inserted before an escape, so a three-character =XX sequence is
                // never split across lines.
                if (col + hex.length() > 75) { sb.append("=\r\n"); col = 0; }
                sb.append(hex); col += hex.length();
            } else {
                if (col >= 75) { sb.append("=\r\n"); col = 0; }
                sb.append(c); col++;
            }
        }
        return sb.toString();
    }

    /**
     * Turns HTML into rough plain text for searching. br and closing block tags become newlines,
     * all other tags are removed, and six common entities are decoded.
     * "<p>Hi&nbsp;there</p><br>Bye" becomes "Hi there\n\nBye".
     */
    private String stripHtml(String html) {
        if (html == null || html.isEmpty()) return "";
        String s = html
            .replaceAll("(?i)<br\\s*/?>", "\n")
            .replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n")
            .replaceAll("<[^>]+>", "");
        return s.replace("&nbsp;", " ").replace("&amp;", "&")
                .replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'")
                .trim();
    }

    /**
     * Lists the message's attachment files, then adds inline content-id files that exist and whose
     * absolute path is not already listed. A missing attachment file is kept with size -1 and is
     * later dropped by writeEml.
     */
    private List<Map<String, Object>> buildAttachList(EmailMessage msg) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (msg.attachments != null) {
            for (String path : msg.attachments) {
                File f   = new File(path);
                String n = f.getName();
                int idx  = n.indexOf('_');
                // A name whose first underscore comes after position 30, and is not its last
                // character, loses everything up to that underscore. So a 31-character prefix plus
                // "_report.pdf" becomes "report.pdf".
                if (idx > 30 && idx < n.length() - 1) n = n.substring(idx+1);
                Map<String,Object> att = new LinkedHashMap<>();
                att.put("name", n);
                att.put("size", f.exists() ? f.length() : -1L);
                att.put("filePath", path);
                list.add(att);
            }
        }
        if (msg.cidMap != null) {
            for (Map.Entry<String,String> e : msg.cidMap.entrySet()) {
                File f = new File(e.getValue());
                if (!f.exists()) continue;
                String fp = f.getAbsolutePath();
                if (list.stream().anyMatch(m -> fp.equals(m.get("filePath")))) continue;
                String n = f.getName();
                int idx  = n.indexOf('_');
                if (idx > 30 && idx < n.length() - 1) n = n.substring(idx+1);
                Map<String,Object> att = new LinkedHashMap<>();
                att.put("name", n); att.put("size", f.length()); att.put("filePath", fp);
                list.add(att);
            }
        }
        return list;
    }

    private long estimateSize(EmailMessage msg) {
        long s = msg.body != null ? msg.body.length() : 0;
        if (msg.attachments != null)
            for (String p : msg.attachments) { File f=new File(p); if (f.exists()) s+=f.length(); }
        return s;
    }

    /**
     * With date-based naming the result looks like "2024-03-05_Quarterly report", with the subject
     * cut to 60 characters and "nodate" used when the date cannot be parsed. Otherwise the subject
     * alone is used, cut to 80 characters.
     */
    private String buildFileName(Map<String,Object> email,
            ConversionOptions.MigrationOptions opts, int idx) {
        if (opts != null && opts.isUseDateBasedNaming()) {
            // The mail's day as yyyy-MM-dd; a date that does not parse gives "nodate".
            String date = extractIsoDate(str(email,"date",""));
            String subj = sanitizeName(str(email,"subject","email"));
            if (subj.length() > 60) subj = subj.substring(0,60);
            return (date == null?"nodate":date) + "_" + subj;
        }
        String subj = sanitizeName(str(email,"subject","email_"+idx));
        return subj.length() > 80 ? subj.substring(0,80) : subj;
    }

    /**
     * Path-unsafe characters, control whitespace and square brackets become "_", runs of "_"
     * collapse, and leading or trailing "_", spaces and dots are removed. "Re: [Team] plan?"
     * becomes "Re_ _Team_ plan", and a null or blank input gives "untitled".
     */
    private String sanitizeName(String name) {
        if (name == null || name.isBlank()) return "untitled";
        return name.replaceAll("[\\\\/:*?\"<>|\\t\\r\\n]","_")
                   .replaceAll("[\\[\\]]","_")
                   .replaceAll("_+","_")
                   .replaceAll("^[_\\s.]+|[_\\s.]+$","")
                   .trim();
    }

    /**
     * A missing, null or blank value returns the default. Non-string values are converted with
     * toString, e.g. the integer id.
     */
    protected String str(Map<String,Object> m, String key, String def) {
        Object v = m.get(key);
        return (v != null && !v.toString().isBlank()) ? v.toString() : def;
    }
    private String str(Map<String,Object> m, String key) { return str(m, key, ""); }

    /**
     * Every header and separator line ends in CRLF, the line ending MIME messages use.
     */
    private void writeLine(BufferedWriter bw, String line) throws IOException {
        bw.write(line); bw.write("\r\n");
    }

    /**
     * Picks the type from the lower-cased file extension, with "application/octet-stream" for
     * anything not listed.
     */
    private String guessMimeType(String fileName) {
        String l = fileName.toLowerCase();
        if (l.endsWith(".pdf"))  return "application/pdf";
        if (l.endsWith(".png"))  return "image/png";
        if (l.endsWith(".jpg") || l.endsWith(".jpeg")) return "image/jpeg";
        if (l.endsWith(".gif"))  return "image/gif";
        if (l.endsWith(".webp")) return "image/webp";
        if (l.endsWith(".doc"))  return "application/msword";
        if (l.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (l.endsWith(".xls"))  return "application/vnd.ms-excel";
        if (l.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (l.endsWith(".ppt"))  return "application/vnd.ms-powerpoint";
        if (l.endsWith(".pptx")) return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        if (l.endsWith(".zip"))  return "application/zip";
        if (l.endsWith(".rar"))  return "application/x-rar-compressed";
        if (l.endsWith(".txt"))  return "text/plain";
        if (l.endsWith(".html") || l.endsWith(".htm")) return "text/html";
        if (l.endsWith(".xml"))  return "application/xml";
        if (l.endsWith(".csv"))  return "text/csv";
        if (l.endsWith(".mp3"))  return "audio/mpeg";
        if (l.endsWith(".mp4"))  return "video/mp4";
        return "application/octet-stream";
    }

    /**
     * In "file" mode, a single file becomes one task: its parent directory is the parser key, and
     * its upper-cased name without ".PMM" is both code and name ("inbox.pmm" gives "INBOX").
     * Otherwise each selected code becomes a task named from the parsed folder structure. Codes
     * missing from that structure, or all codes if parsing fails, are named by the code itself.
     */
    private List<FolderTask> resolveTasks(Map<String,Object> job, String sourceMode, String sourceFolderPath) {
        List<FolderTask> tasks = new ArrayList<>();
        if ("file".equals(sourceMode)) {
            String fp = str(job, "currentFilePath");
            if (!fp.isBlank()) { File f = new File(fp); String code = f.getName().toUpperCase().replace(".PMM",""); tasks.add(new FolderTask(f.getParent(), code, code)); }
        } else {
            List<String> selected = (List<String>) job.getOrDefault("selectedFolders", List.of());
            try {
                Map<String,Object> structure = pegasusService.parseFolderStructure(sourceFolderPath);
                List<Map<String,Object>> all = (List<Map<String,Object>>) structure.get("folders");
                Map<String,String> nameMap = new HashMap<>();
                if (all != null) all.forEach(f -> nameMap.put(String.valueOf(f.get("code")), String.valueOf(f.get("name"))));
                for (String code : selected) tasks.add(new FolderTask(sourceFolderPath, code, nameMap.getOrDefault(code, code)));
            } catch (Exception e) { for (String code : selected) tasks.add(new FolderTask(sourceFolderPath, code, code)); }
        }
        return tasks;
    }
}
