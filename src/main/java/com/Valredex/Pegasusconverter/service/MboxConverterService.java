/*
 * Converts the folders of a mail store into one .mbox file per folder, driven by a job map.
 * convert resolves the list of folders, creates the output root and hands each folder to
 * convertFolder. convertFolder loads the folder through a cached parser, builds a field map for
 * each message, checks it against the filters and streams it to the writer. It then releases the
 * parser's data. Both levels update one shared progress state and poll it for pause or cancel
 * before each folder and each message. Each message is written as an mbox "From " separator and
 * headers, then either a quoted-printable body or a multipart/mixed body with base64 attachments
 * read from disk.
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
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * MboxConverterService — converts PMM emails to .mbox format.
 *
 * ✅ Attachments → MIME multipart base64
 * ✅ MBOX Content-Type: text/html for HTML emails, text/plain for plain emails
 * ✅ Filters: date, sender, subject, hasAttachments, unreadOnly, sizeFilter, advanced keywords
 * ✅ Demo mode: max 50 emails per folder
 */
@Service
public class MboxConverterService {

    /**
     * Spring injects these; the first supplies parsers and folder structures, and is told to evict
     * a parser once its folder has been written.
     */
    @Autowired private PegasusService pegasusService;
    @Autowired private LicenseService licenseService;

    /**
     * One unit of work: the location handed to the parser, the folder code used to find the
     * folder, and the display name used for the output file and subfolder.
     */
    private record FolderTask(String folderPath, String folderCode, String folderName) {}
    /**
     * Per-folder counts that convert adds into its totals.
     */
    private record FolderResult(int converted, int skipped, int errors) {}
    /**
     * Totals across all folders, the output root and the progress log, returned to the caller on
     * both normal and early exit.
     */
    public record ConversionResult(int converted, int skipped, int errors, String outputPath, List<String> log) {}
    private record AttachInfo(String name, String filePath) {}

    // ── Main entry ────────────────────────────────────────────────────────────

    public ConversionResult convert(Map<String, Object> job) {
        // Each value is read through str, so a missing or blank entry becomes "" rather than null.
        String jobId          = str(job, "jobId");
        String sourceMode     = str(job, "sourceMode");
        String sourceFolderPath = str(job, "sourceFolderPath");
        String destPath       = str(job, "destPath");
        String customFolder   = str(job, "customFolderName");

        // Both objects are cast straight from the map and may be null, which later code treats as
        // no filtering and default options; a value of another type throws ClassCastException
        // before any progress state exists.
        ConversionOptions.Filters filters =
                (ConversionOptions.Filters) job.get("filters");
        ConversionOptions.MigrationOptions migOpts =
                (ConversionOptions.MigrationOptions) job.get("migrationOptions");

        String outputFolderName = (customFolder != null && !customFolder.isBlank())
                ? sanitizeName(customFolder) : "PegasusExport_MBOX";
        // If destPath is missing, str yields "" and Paths.get resolves the folder against the
        // working directory.
        Path outputRoot = Paths.get(destPath, outputFolderName);

        List<FolderTask> tasks = resolveTasks(job, sourceMode, sourceFolderPath);

        ProgressTracker.ProgressState ps = ProgressTracker.create(jobId, -1, "MBOX", outputRoot.toString());
        ps.addLog("🚀 MBOX conversion started — " + tasks.size() + " folder(s)");

        // These local totals are the authoritative counts; early returns and the finally block
        // copy them into ps.
        int converted = 0, skipped = 0, errors = 0;

        try {
            Files.createDirectories(outputRoot);

            for (FolderTask task : tasks) {
                // A pause or cancel is checked before each folder; a stop returns the totals so
                // far, and because ps.done is set here the finally block leaves the log and status
                // alone.
                if (ProgressTracker.checkPauseOrCancel(jobId, ps)) {
                    ps.addLog("⊘ Stopped by user.");
                    ps.converted = converted; ps.skipped = skipped; ps.errors = errors;
                    ps.done = true; ps.currentFile = "Stopped";
                    return new ConversionResult(converted, skipped, errors,
                            outputRoot.toString(), ps.getLog());
                }
                try {
                    FolderResult fr = convertFolder(task, outputRoot, filters, migOpts, ps, jobId);
                    converted += fr.converted();
                    skipped   += fr.skipped();
                    errors    += fr.errors();
                    // When a cancel arrives mid-folder, convertFolder returns early with partial
                    // counts and this check ends the folder loop.
                    if (ProgressTracker.isCancelled(jobId)) {
                        ps.converted = converted; ps.skipped = skipped; ps.errors = errors;
                        ps.done = true; ps.currentFile = "Stopped";
                        ps.addLog("⊘ Stopped by user after folder [" + task.folderCode() + "]");
                        return new ConversionResult(converted, skipped, errors,
                                outputRoot.toString(), ps.getLog());
                    }
                } catch (Exception e) {
                    // A folder-level exception, such as a parser load, directory or write failure,
                    // counts as a single error however many messages the folder held, and the next
                    // folder is still processed.
                    errors++;
                    ps.errors++;
                    ps.addLog("❌ Folder [" + task.folderCode() + "]: " + e.getMessage());
                }
            }

        } catch (Exception e) {
            // Reached when the output root cannot be created or something escapes the per-folder
            // catch; the counts gathered so far are still reported.
            ps.addLog("❌ Fatal: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // ps.done is true only after an early stop, so the final totals and "Done" are written
            // only on normal completion or after a fatal error.
            if (!ps.done) {
                ps.converted = converted; ps.skipped = skipped; ps.errors = errors;
                ps.done = true; ps.currentFile = "Done";
                ps.addLog("✅ Finished — converted=" + converted
                        + " skipped=" + skipped + " errors=" + errors);
            }
        }

        return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
    }

    // ── Per-folder — STREAMING ────────────────────────────────────────────────

    private FolderResult convertFolder(FolderTask task, Path outputRoot,
                                       ConversionOptions.Filters filters,
                                       ConversionOptions.MigrationOptions migOpts,
                                       ProgressTracker.ProgressState ps, String jobId) throws Exception {

        // Order matters: the store is parsed only when the parser knows no folders yet, then this
        // folder's messages are loaded; bodies are fetched one at a time later.
        PegasusParser parser = pegasusService.getOrCreateParser(task.folderPath());
        if (parser.getFolders().isEmpty()) parser.parse();
        parser.loadFolderMessages(task.folderCode());

        // Folder codes match case-insensitively; a missing folder is logged and returns zero
        // counts rather than an error.
        FolderInfo folder = findFolderInParser(parser, task.folderCode());
        if (folder == null) {
            ps.addLog("⚠️ Folder not found: " + task.folderCode());
            return new FolderResult(0, 0, 0);
        }

        // With maintainFolderStructure, each folder gets a subdirectory named like its file, e.g.
        // Inbox/Inbox.mbox; otherwise every .mbox sits directly under the output root.
        Path folderDir = (migOpts != null && migOpts.isMaintainFolderStructure())
                ? outputRoot.resolve(sanitizeName(task.folderName())) : outputRoot;
        Files.createDirectories(folderDir);

        // The file opens with append=false, so an existing file of this name is overwritten; two
        // tasks whose names sanitize to the same string write one file, and the later task's
        // content remains.
        Path mboxPath = folderDir.resolve(sanitizeName(task.folderName()) + ".mbox");
        boolean skipAttachmentFiles = migOpts != null && migOpts.isSkipAttachmentFiles();

        int converted = 0, skipped = 0, errors = 0;
        int demoLimit = Integer.MAX_VALUE;

        if (LicenseService.isDemo()) {
            demoLimit = 50;
            ps.addLog("⚠️ Demo mode: Only first 50 emails per folder will be converted.");
        }

        Set<Integer> failedEmails = new HashSet<>();

        ps.addLog("📧 Found " + folder.messages.size() + " emails in: " + task.folderName());
        ps.addLog("📄 Output file: " + mboxPath.getFileName());

        // Messages are written one at a time through a single UTF-8 writer; try-with-resources
        // closes and flushes the file even on the early cancel return.
        try (BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(
                        new FileOutputStream(mboxPath.toFile(), false),
                        StandardCharsets.UTF_8))) {

            for (int i = 0; i < folder.messages.size(); i++) {

                // The cancel path releases parser bodies, the message list and the cached parser,
                // just as the normal end of the folder does.
                if (ProgressTracker.isCancelled(jobId)) {
                    ps.addLog("⊘ Stopped by user.");
                    ps.converted += converted; ps.skipped += skipped; ps.errors += errors;
                    ps.done = true; ps.currentFile = "Stopped";
                    parser.evictFolderBodies(task.folderCode());
                    folder.messages.clear();
                    pegasusService.evictParser(task.folderPath());
                    return new FolderResult(converted, skipped, errors);
                }

                // Example: a demo run on a 120-message folder reaches i = 50, adds remaining = 70
                // to both skipped counts and stops; those 70 bodies are never loaded.
                if (i >= demoLimit) {
                    int remaining = folder.messages.size() - i;
                    ps.skipped += remaining; skipped += remaining;
                    ps.addLog("🔒 Demo limit reached. " + remaining
                            + " email(s) skipped. Upgrade to convert all emails.");
                    break;
                }

                EmailMessage msg = folder.messages.get(i);

                if (failedEmails.contains(i)) continue;

                try {
                    // The body must be loaded before buildEmailMap, which reads msg.body, the
                    // attachment list and the inline-image map.
                    parser.loadBodyForMessage(msg);
                    Map<String, Object> email = buildEmailMap(msg, i);

                    // Filtered-out messages count as skipped, not errors, and nothing is written
                    // for them.
                    if (filters != null && !passesFilter(email, filters)) {
                        skipped++; ps.skipped++;
                        ps.addLog("⊘ Skipped (filter): " + str(email, "subject", "(no subject)"));
                        continue;
                    }

                    ps.currentFile = str(email, "subject", "(no subject)");
                    // converted is still the count before this message, so the log shows its
                    // 1-based position among converted messages.
                    ps.addLog("✓ [" + (converted + 1) + "] " + ps.currentFile);

                    writeMboxMessage(bw, email, skipAttachmentFiles, ps);
                    converted++; ps.converted++;

                } catch (Exception msgError) {
                    // A failure on one message counts one error and the loop moves to the next
                    // message.
                    failedEmails.add(i);
                    errors++; ps.errors++;
                    ps.addLog("❌ Skipped permanently Email #" + i + ": " + msgError.getMessage());
                } finally {
                    // Runs for converted, filtered and failed messages alike, dropping the body,
                    // snapshot and attachment maps so only one message's data is held;
                    // buildEmailMap has already copied the paths it needs.
                    msg.body = null;
                    msg.bodyLoaded = false;
                    if (msg.attachments != null) msg.attachments.clear();
                    if (msg.cidMap != null) msg.cidMap.clear();
                    msg.rawSnapshot = null;
                }
            }
        }

        // After a full pass, the bodies, message list and cached parser are released before the
        // counts are logged.
        parser.evictFolderBodies(task.folderCode());
        folder.messages.clear();
        pegasusService.evictParser(task.folderPath());
        System.gc();

        ps.addLog("📁 [" + task.folderName() + "] converted=" + converted
                + " skipped=" + skipped + " errors=" + errors);
        return new FolderResult(converted, skipped, errors);
    }

    // ── Build email map ───────────────────────────────────────────────────────

    private Map<String, Object> buildEmailMap(EmailMessage msg, int i) {
        // The parser has already decoded the body.
        String body = msg.body != null ? msg.body.trim() : "";
        // For HTML mail this is a tag-stripped copy used by keyword body searches; for plain mail
        // it equals the trimmed body.
        String bodyText = msg.isHtml ? stripHtml(body) : body;

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id",          i);
        m.put("from",        msg.from != null && !msg.from.isEmpty() ? msg.from : "Unknown");
        m.put("to",          msg.to != null ? msg.to : "");
        m.put("cc",          msg.cc != null ? msg.cc : "");
        m.put("subject",     msg.subject != null && !msg.subject.isEmpty() ? msg.subject : "(No Subject)");
        m.put("date",        msg.date != null ? msg.date : "");
        m.put("isHtml",      msg.isHtml);
        m.put("body",        body);         // full decoded HTML / plain text
        m.put("bodyText",    bodyText);     // text fallback
        m.put("attachments", buildAttachList(msg));
        m.put("attachCount", msg.attachments != null ? msg.attachments.size() : 0);
        m.put("size",        estimateSize(msg));
        // Set to false for every message.
        m.put("read",        false);
        return m;
    }

    // ── MBOX writer ───────────────────────────────────────────────────────────

    private void writeMboxMessage(BufferedWriter bw, Map<String, Object> email,
                                  boolean skipAttachmentFiles,
                                  ProgressTracker.ProgressState ps) throws IOException {

        // The message index makes boundaries differ between messages of one folder, and the
        // timestamp varies them across runs.
        String boundary = "----=_MboxPart_" + email.get("id") + "_" + System.currentTimeMillis();
        boolean isHtml = Boolean.TRUE.equals(email.get("isHtml"));

        String rawBody = str(email, "body", "");
        String txtBody = str(email, "bodyText", "");
        // Since bodyText is derived from body, both are blank together, so the "(No message body)"
        // placeholder written below covers that case.
        String body    = rawBody.isBlank() ? txtBody : rawBody;

        // ── Collect attachment files to embed in MIME ─────────────────────────
        List<AttachInfo> attachFiles = new ArrayList<>();
        if (!skipAttachmentFiles) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> atts = (List<Map<String, Object>>) email.get("attachments");
            if (atts != null) {
                for (Map<String, Object> att : atts) {
                    String path = (String) att.get("filePath");
                    String name = (String) att.get("name");
                    // Entries without a path or whose file is gone are dropped, the missing ones
                    // with a warning; the name falls back to the file's own name and is sanitized
                    // before going into quoted header parameters.
                    if (path == null || path.isBlank()) continue;
                    File f = new File(path);
                    if (!f.exists()) { ps.addLog("⚠️ Missing attachment: " + (name != null ? name : path)); continue; }
                    attachFiles.add(new AttachInfo(sanitizeName(name != null && !name.isBlank() ? name : f.getName()), path));
                }
            }
        }

        // Multipart is used only when at least one attachment file exists on disk; a message whose
        // attachment files are all missing is written single-part.
        boolean hasAttachments = !attachFiles.isEmpty();

        // ── MBOX "From " separator ────────────────────────────────────────────
        String fromAddr  = extractEmail(str(email, "from", "unknown@unknown.com"));
        String dateStr   = str(email, "date", "");
        Date   parsedD   = parseDate(dateStr);
        // Formatted in English in the default time zone; parseDate returns the current time for a
        // blank or unparseable date, so the separator always carries a date.
        String ctimeDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH).format(parsedD);

        writeLine(bw, "From " + fromAddr + " " + ctimeDate);

        // ── Standard mail headers ─────────────────────────────────────────────
        writeLine(bw, "From: "    + str(email, "from",    "unknown@unknown.com"));
        writeLine(bw, "To: "      + str(email, "to",      ""));
        // str maps null and blank to "", so the Cc header is left out entirely when there is no
        // Cc.
        if (!str(email, "cc").isEmpty()) writeLine(bw, "Cc: "      + str(email, "cc",      ""));
        writeLine(bw, "Subject: " + str(email, "subject", "(No Subject)"));
        writeLine(bw, "Date: "    + dateStr);
        writeLine(bw, "MIME-Version: 1.0");
        writeLine(bw, "X-Mailer: Valredex Pegasus Mail Converter");

        if (hasAttachments) {
            // ── Multipart: body part + attachment parts ───────────────────────
            writeLine(bw, "Content-Type: multipart/mixed; boundary=\"" + boundary + "\"");
            writeLine(bw, "");
            writeLine(bw, "--" + boundary);
            writeBodyPart(bw, body, isHtml);

            for (AttachInfo att : attachFiles) {
                writeLine(bw, "--" + boundary);
                writeAttachmentPart(bw, att, ps);
            }
            writeLine(bw, "--" + boundary + "--");

        } else {
            // ── Single part — correct Content-Type per email type ─────────────
            writeLine(bw, isHtml
                    ? "Content-Type: text/html; charset=UTF-8"
                    : "Content-Type: text/plain; charset=UTF-8");
            writeLine(bw, "Content-Transfer-Encoding: quoted-printable");
            writeLine(bw, "");
            // The encoded body need not end in a line break, so writeLine supplies the CRLF.
            bw.write(encodeQuotedPrintable(body.isBlank() ? "(No message body)" : body));
            writeLine(bw, "");
        }

        // The blank line after each message separates it from the next "From " line.
        writeLine(bw, "");
    }

    private void writeBodyPart(BufferedWriter bw, String body, boolean isHtml) throws IOException {
        writeLine(bw, isHtml
                ? "Content-Type: text/html; charset=UTF-8"
                : "Content-Type: text/plain; charset=UTF-8");
        writeLine(bw, "Content-Transfer-Encoding: quoted-printable");
        writeLine(bw, "");
        bw.write(encodeQuotedPrintable(body.isBlank() ? "(No message body)" : body));
        writeLine(bw, "");
    }

    /**
     * Headers are written before the file is read; if reading fails, only a warning is logged, the
     * part is left with headers and no data, and the message still counts as converted.
     */
    private void writeAttachmentPart(BufferedWriter bw, AttachInfo att,
                                     ProgressTracker.ProgressState ps) throws IOException {
        String mime = guessMimeType(att.name());
        writeLine(bw, "Content-Type: " + mime + "; name=\"" + att.name() + "\"");
        writeLine(bw, "Content-Transfer-Encoding: base64");
        writeLine(bw, "Content-Disposition: attachment; filename=\"" + att.name() + "\"");
        writeLine(bw, "");
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(att.filePath()));
            // Java's MIME Base64 encoder wraps at 76 characters with CRLF; every 3 input bytes
            // become 4 characters, so one full line holds 57 bytes.
            String b64   = Base64.getMimeEncoder(76, new byte[]{'\r','\n'})
                    .encodeToString(bytes);
            bw.write(b64);
            writeLine(bw, "");
            ps.addLog("📎 " + att.name() + " (" + formatSize(bytes.length) + ")");
        } catch (Exception e) {
            ps.addLog("⚠️ Could not encode attachment " + att.name() + ": " + e.getMessage());
        }
    }

    // ── Filter ────────────────────────────────────────────────────────────────

    private boolean passesFilter(Map<String, Object> email, ConversionOptions.Filters f) {
        // Checks run in order and the first failed one rejects the message; with no criteria set,
        // every message passes.
        if (f == null) return true;

        if (f.getDateFrom() != null || f.getDateTo() != null) {
            String iso      = extractIsoDate(str(email, "date", ""));
            // normalizeFilterDate returns null for a bound that is not yyyy-MM-dd, so that side of
            // the range is ignored.
            String fromIso  = normalizeFilterDate(f.getDateFrom());
            String toIso    = normalizeFilterDate(f.getDateTo());
            // extractIsoDate returns null only for a blank date, so undated messages fail any date
            // bound; unparseable text falls back to the current time and is compared as today.
            if (iso == null) return false;
            // Both sides are zero-padded yyyy-MM-dd, so string comparison follows calendar order;
            // both bounds are inclusive.
            if (fromIso != null && iso.compareTo(fromIso) < 0) return false;
            if (toIso   != null && iso.compareTo(toIso)   > 0) return false;
        }

        if (f.getSender() != null && !f.getSender().isBlank())
            if (!str(email, "from", "").toLowerCase().contains(f.getSender().toLowerCase())) return false;

        if (f.getSubject() != null && !f.getSubject().isBlank())
            if (!str(email, "subject", "").toLowerCase().contains(f.getSubject().toLowerCase())) return false;

        int attachCount = email.get("attachCount") instanceof Number n ? n.intValue() : 0;
        boolean hasAtt  = attachCount > 0;
        // If both attachment flags are set, no message can pass.
        if (Boolean.TRUE.equals(f.getWithAttachments())    && !hasAtt) return false;
        if (Boolean.TRUE.equals(f.getWithoutAttachments()) &&  hasAtt) return false;

        if (Boolean.TRUE.equals(f.getUnreadOnly())) {
            Object readFlag = email.get("read");
            boolean isRead  = readFlag instanceof Boolean b ? b
                    : readFlag instanceof Number n ? n.intValue() != 0
                    : readFlag instanceof String s ? s.equalsIgnoreCase("true") || s.equals("1") : false;
            if (isRead) return false;
        }

        if (f.getSizeFilter() != null && !f.getSizeFilter().isBlank()) {
            long size = email.get("size") instanceof Number n ? n.longValue() : 0L;
            // Example: size 500,000 is at least 102,400 and below 1,048,576, so only "medium"
            // passes; size 0 matches no class, and an unrecognized value lets everything through.
            // Size comes from estimateSize.
            boolean pass = switch (f.getSizeFilter()) {
                case "large"  -> size >= 1_048_576L;
                case "medium" -> size >= 102_400L && size < 1_048_576L;
                case "small"  -> size > 0 && size < 102_400L;
                default       -> true;
            };
            if (!pass) return false;
        }

        // Every keyword must match (AND); blank values are ignored and an unknown or absent field
        // name searches the subject.
        if (f.getKeywords() != null && !f.getKeywords().isEmpty()) {
            for (Map<String, String> kw : f.getKeywords()) {
                String field = kw.getOrDefault("field", "subject");
                String val   = kw.getOrDefault("val", "").toLowerCase();
                if (val.isBlank()) continue;
                String fieldText = switch (field) {
                    case "from"  -> str(email, "from",     "").toLowerCase();
                    case "to"    -> str(email, "to",       "").toLowerCase();
                    // Body searches use the tag-stripped text, falling back to the raw body only
                    // when that text is blank.
                    case "body"  -> str(email, "bodyText", str(email, "body", "")).toLowerCase();
                    default      -> str(email, "subject",  "").toLowerCase();
                };
                if (!fieldText.contains(val)) return false;
            }
        }

        return true;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private List<Map<String, Object>> buildAttachList(EmailMessage msg) {
        // Combines attachment files and inline (cid) files into name/size/filePath maps consumed
        // by writeMboxMessage.
        List<Map<String, Object>> list = new ArrayList<>();

        if (msg.attachments != null) {
            for (String path : msg.attachments) {
                File f = new File(path);
                String name = f.getName();
                int idx = name.indexOf('_');
                // Drops a long prefix: when the first underscore sits beyond index 30 and is not
                // the last character, only the text after it is kept; a 31-character prefix plus
                // "_report.pdf" yields "report.pdf".
                if (idx > 30 && idx < name.length() - 1) name = name.substring(idx + 1);
                Map<String, Object> att = new LinkedHashMap<>();
                att.put("name",     name);
                // A missing attachment file gets size -1 but stays listed, so the writer can log
                // it as missing.
                att.put("size",     f.exists() ? f.length() : -1L);
                att.put("filePath", path);
                list.add(att);
            }
        }

        // Inline files are added only if they exist, using their absolute path.
        if (msg.cidMap != null) {
            for (Map.Entry<String, String> e : msg.cidMap.entrySet()) {
                File f = new File(e.getValue());
                if (!f.exists()) continue;
                String fp = f.getAbsolutePath();
                // An inline file is skipped when its absolute path equals the filePath of an entry
                // already listed.
                if (list.stream().anyMatch(m -> fp.equals(m.get("filePath")))) continue;
                String name = f.getName();
                int idx = name.indexOf('_');
                if (idx > 30 && idx < name.length() - 1) name = name.substring(idx + 1);
                Map<String, Object> att = new LinkedHashMap<>();
                att.put("name",     name);
                att.put("size",     f.length());
                att.put("filePath", fp);
                list.add(att);
            }
        }

        return list;
    }

    /**
     * Body length in characters plus the byte lengths of existing attachment files; inline cid
     * files are not counted.
     */
    private long estimateSize(EmailMessage msg) {
        long s = msg.body != null ? msg.body.length() : 0;
        if (msg.attachments != null) for (String p : msg.attachments) { File f = new File(p); if (f.exists()) s += f.length(); }
        return s;
    }

    /**
     * Linear case-insensitive scan; the first matching code wins.
     */
    private FolderInfo findFolderInParser(PegasusParser parser, String code) {
        for (Map.Entry<String, FolderInfo> e : parser.getFolders().entrySet())
            if (e.getKey().equalsIgnoreCase(code)) return e.getValue();
        return null;
    }

    private String encodeQuotedPrintable(String input) {
        if (input == null || input.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        int col = 0;
        // encode the UTF-8 bytes so the output matches the declared charset
        for (byte raw : input.getBytes(StandardCharsets.UTF_8)) {
            // Working on unsigned bytes means a multi-byte character such as é becomes two
            // escapes, =C3=A9.
            int c = raw & 0xFF;
            // LF becomes CRLF and resets the column; bare CR is dropped, so CRLF input yields a
            // single CRLF.
            if (c == '\n') { sb.append("\r\n"); col = 0; continue; }
            if (c == '\r') { continue; }
            // Control bytes, bytes above 126 and '=' itself are escaped; tab and space stay
            // literal.
            boolean encode = c < 33 || c > 126 || c == '=';
            if (c == '\t' || c == ' ') encode = false;
            if (encode) {
                String hex = String.format("=%02X", c);
                // A soft break "=" plus CRLF is inserted when the next token would pass column 75,
                // so no line exceeds 76 characters with the trailing "=".
                if (col + hex.length() > 75) { sb.append("=\r\n"); col = 0; }
                sb.append(hex); col += hex.length();
            } else {
                if (col >= 75) { sb.append("=\r\n"); col = 0; }
                sb.append((char) c); col++;
            }
        }
        // A line beginning with "From " would read as a message separator, so it becomes ">From ".
        return sb.toString().replaceAll("(?m)^From ", ">From ");
    }

    /**
     * Produces a rough plain-text copy: line breaks and closing block tags become newlines, other
     * tags vanish and six common entities are decoded.
     */
    private String stripHtml(String html) {
        if (html == null || html.isEmpty()) return "";
        String s = html
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n")
                .replaceAll("<[^>]+>", "");
        // Runs of two or more whitespace characters collapse to one space, so the inserted
        // newlines survive only when they stand alone.
        return s.replace("&nbsp;", " ").replace("&amp;", "&")
                .replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'")
                .replaceAll("\\s{2,}", " ").trim();
    }

    /**
     * Never returns null: blank input and input matching no pattern both yield the current time,
     * the latter with a warning on stderr.
     */
    private Date parseDate(String dateStr) {
        if (dateStr == null || dateStr.isBlank()) return new Date();
        // Parenthesised comments such as a trailing zone name are removed before matching.
        String cleaned = dateStr.trim().replaceAll("\\(.*?\\)", "").trim();
        String[] patterns = {
                "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss z",
                "EEE, d MMM yyyy HH:mm:ss Z",  "EEE, d MMM yyyy HH:mm:ss z",
                "dd MMM yyyy HH:mm:ss Z",       "dd MMM yyyy HH:mm:ss z",
                "d MMM yyyy HH:mm:ss Z",        "d MMM yyyy HH:mm:ss z",
                "EEE, dd MMM yyyy HH:mm Z",     "EEE, dd MMM yyyy HH:mm z",
                "dd MMM yyyy HH:mm Z",          "dd MMM yyyy HH:mm z",
                "yyyy-MM-dd HH:mm:ss",          "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss",        "EEE MMM dd HH:mm:ss zzz yyyy",
                "EEE MMM  d HH:mm:ss zzz yyyy", "EEE, dd MMM yy HH:mm:ss Z",
                "dd MMM yy HH:mm:ss Z"
        };
        // Patterns are tried in order and the first success wins; SimpleDateFormat.parse may
        // succeed on a leading part of the text, so patterns with seconds are listed before those
        // without.
        for (String pattern : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
                sdf.setLenient(true);
                Date d = sdf.parse(cleaned);
                if (d != null) return d;
            } catch (Exception ignored) {}
        }
        System.err.println("⚠️ Unparseable date: [" + dateStr + "]");
        return new Date();
    }

    /**
     * Accepts only ISO yyyy-MM-dd and returns it in the same form, or null for anything else.
     */
    private String normalizeFilterDate(String dateStr) {
        if (dateStr == null || dateStr.isBlank()) return null;
        try { return LocalDate.parse(dateStr).toString(); }
        catch (Exception e) { return null; }
    }

    private String extractIsoDate(String dateStr) {
        if (dateStr == null || dateStr.isBlank()) return null;
        String cleaned = dateStr.trim().replaceAll("\\(.*?\\)", "").trim();
        try {
            // Matches the form produced by Date.toString, case-insensitively, before falling back
            // to the general patterns.
            DateTimeFormatter fmt =
                    new DateTimeFormatterBuilder()
                            .parseCaseInsensitive()
                            .appendPattern("EEE MMM dd HH:mm:ss z yyyy")
                            .toFormatter(Locale.ENGLISH);
            return ZonedDateTime.parse(cleaned, fmt).toLocalDate().toString();
        } catch (Exception ignored) {}
        try {
            // This fallback formats in the default time zone, so a header time near midnight in
            // another zone can fall on the neighbouring day.
            return new SimpleDateFormat("yyyy-MM-dd").format(parseDate(cleaned));
        } catch (Exception ignored) {}
        return null;
    }

    private String extractEmail(String raw) {
        if (raw == null || raw.isBlank()) return "unknown@unknown.com";
        raw = raw.trim();
        int lt = raw.lastIndexOf('<'), gt = raw.lastIndexOf('>');
        if (lt >= 0 && gt > lt) { String addr = raw.substring(lt + 1, gt).trim(); if (addr.contains("@")) return addr; }
        if (raw.contains("@")) return raw.split("\\s")[0].trim();
        String safe = raw.toLowerCase()
                .replaceAll("[^a-z0-9._-]", ".")
                .replaceAll("\\.{2,}", ".").replaceAll("^\\.|\\.$", "");
        return (safe.isBlank() ? "unknown" : safe) + "@unknown.com";
    }

    /**
     * Replaces path-unsafe characters, brackets and tabs or line breaks with '_', collapses
     * repeats and trims edge underscores, spaces and dots; "Inbox [old]" becomes "Inbox _old".
     * Input made only of such characters comes back empty, not "untitled".
     */
    private String sanitizeName(String name) {
        if (name == null || name.isBlank()) return "untitled";
        return name
                .replaceAll("[\\\\/:*?\"<>|\\t\\r\\n]", "_")
                .replaceAll("[\\[\\]]", "_")
                .replaceAll("_+", "_")
                .replaceAll("^[_\\s.]+|[_\\s.]+$", "")
                .trim();
    }

    /**
     * Uses integer division, so 1,536 bytes shows as "1 KB" and 5,000,000 bytes as "4 MB".
     */
    private String formatSize(long bytes) {
        if (bytes < 1024)        return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        return (bytes / (1024 * 1024)) + " MB";
    }

    private void writeLine(BufferedWriter bw, String line) throws IOException {
        // Every header and body line in the mbox ends in CRLF, matching the line endings of the
        // encoders.
        bw.write(line); bw.write("\r\n");
    }

    /**
     * Chooses a type from the file extension, case-insensitively; unknown extensions fall back to
     * application/octet-stream.
     */
    private String guessMimeType(String fileName) {
        String l = fileName.toLowerCase();
        if (l.endsWith(".pdf"))                              return "application/pdf";
        if (l.endsWith(".png"))                              return "image/png";
        if (l.endsWith(".jpg") || l.endsWith(".jpeg"))       return "image/jpeg";
        if (l.endsWith(".gif"))                              return "image/gif";
        if (l.endsWith(".webp"))                             return "image/webp";
        if (l.endsWith(".doc"))                              return "application/msword";
        if (l.endsWith(".docx"))                             return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (l.endsWith(".xls"))                              return "application/vnd.ms-excel";
        if (l.endsWith(".xlsx"))                             return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (l.endsWith(".ppt"))                              return "application/vnd.ms-powerpoint";
        if (l.endsWith(".pptx"))                             return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        if (l.endsWith(".zip"))                              return "application/zip";
        if (l.endsWith(".rar"))                              return "application/x-rar-compressed";
        if (l.endsWith(".txt"))                              return "text/plain";
        if (l.endsWith(".html") || l.endsWith(".htm"))       return "text/html";
        if (l.endsWith(".xml"))                              return "application/xml";
        if (l.endsWith(".csv"))                              return "text/csv";
        if (l.endsWith(".mp3"))                              return "audio/mpeg";
        if (l.endsWith(".mp4"))                              return "video/mp4";
        return "application/octet-stream";
    }

    private String str(Map<String, Object> map, String key, String def) {
        Object v = map.get(key);
        // Blank strings count as missing and take the default; other values are returned through
        // toString.
        return v != null && !v.toString().isBlank() ? v.toString() : def;
    }
    private String str(Map<String, Object> map, String key) { return str(map, key, ""); }

    @SuppressWarnings("unchecked")
    private List<FolderTask> resolveTasks(Map<String, Object> job, String sourceMode, String sourceFolderPath) {
        List<FolderTask> tasks = new ArrayList<>();
        if (!"file".equals(sourceMode)) {
            List<String> selected = (List<String>) job.getOrDefault("selectedFolders", List.of());
            try {
                Map<String, Object> structure = pegasusService.parseFolderStructure(sourceFolderPath);
                List<Map<String, Object>> allFolders = (List<Map<String, Object>>) structure.get("folders");
                Map<String, String> nameMap = new HashMap<>();
                if (allFolders != null) allFolders.forEach(f -> nameMap.put(
                        String.valueOf(f.get("code")), String.valueOf(f.get("name"))));
                for (String code : selected) tasks.add(new FolderTask(sourceFolderPath, code, nameMap.getOrDefault(code, code)));
            } catch (Exception e) {
                for (String code : selected) tasks.add(new FolderTask(sourceFolderPath, code, code));
            }
        } else {
            String filePath = str(job, "currentFilePath");
            if (!filePath.isBlank()) {
                File f = new File(filePath);
                // In file mode the parent directory is the parser location and the upper-cased
                // file name without ".PMM" is the code, e.g. inbox.pmm gives INBOX; a blank path
                // yields no tasks, and convert then just creates the output root and finishes.
                String code = f.getName().toUpperCase().replace(".PMM", "");
                tasks.add(new FolderTask(f.getParent(), code, code));
            }
        }
        return tasks;
    }
}
