/*
 * Turns a job's selected mail folders, or one mail file, into one standalone HTML page per
 * message, written under a chosen output directory. convert resolves the job into folder tasks and
 * pre-counts their mails for progress. It then hands each task to convertFolder, which loads each
 * message body, flattens it into a map with buildEmailMap, applies passesFilter, picks a unique
 * file name and renders the page with writeHtml. One ProgressTracker.ProgressState per job is
 * shared by both levels and carries counters, a log and a done flag. Cancellation is checked
 * between folders and between messages, and each message's and folder's loaded data is released as
 * soon as it has been handled.
 */
package com.Valredex.Pegasusconverter.service;

import com.Valredex.Pegasusconverter.modal.ConversionOptions;
import com.Valredex.Pegasusconverter.modal.EmailMessage;
import com.Valredex.Pegasusconverter.modal.FolderInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * HtmlConverterService
 *
 * Converts Pegasus Mail emails into individual HTML files with:
 *  - Full email headers (From, To, Cc, Date, Subject)
 *  - Attachment list (file:// links, including CID inline files)
 *  - Proper responsive HTML layout
 */
@Service
public class HtmlConverterService {

    /**
     * Supplies a parser per folder path and the folder list for a path; convertFolder evicts the
     * parser for its path once it has finished with it.
     */
    @Autowired
    private PegasusService pegasusService;

    @Autowired
    private LicenseService licenseService;

    /** What a mail's HTML keeps in the page: its formatting, links and images, no scripts or event handlers. */
    private static final Safelist MAIL_HTML = Safelist.relaxed()
            .addTags("font", "center", "hr", "s", "del", "ins", "style")
            .addAttributes(":all", "style", "class", "align", "valign", "bgcolor", "border",
                    "cellpadding", "cellspacing", "dir", "height", "width")
            .addAttributes("font", "color", "face", "size")
            .addProtocols("img", "src", "cid", "data");

    // ─────────────────────────────────────────────────────────────────────────
    //  Public API
    // ─────────────────────────────────────────────────────────────────────────

    /** The format's name; it also names the default output folder and, lower-cased, the file extension. */
    protected String format() { return "HTML"; }

    /**
     * Runs the whole job on the calling thread and returns totals plus the progress log. Expected
     * string keys are jobId, sourceMode, sourceFolderPath, destPath and customFolderName; filters
     * and migrationOptions must be of the cast types, and null means no filtering and default
     * options.
     */
    public ConversionResult convert(Map<String, Object> job) {
        String jobId            = str(job, "jobId");
        String sourceMode       = str(job, "sourceMode");
        String sourceFolderPath = str(job, "sourceFolderPath");
        String destPath         = str(job, "destPath");
        String customFolder     = str(job, "customFolderName");
        ConversionOptions.Filters          filters      = (ConversionOptions.Filters)          job.get("filters");
        ConversionOptions.MigrationOptions migOpts      = (ConversionOptions.MigrationOptions) job.get("migrationOptions");

        // A custom name is sanitized, so "Q1 / Reports" becomes "Q1 _ Reports"; otherwise the name
        // is "PegasusExport_" plus format().
        String outputFolderName = (customFolder != null && !customFolder.isBlank())
            ? sanitizeName(customFolder)
            : "PegasusExport_" + format();

        // A missing destPath comes back from str as "", so the output folder is then resolved
        // against the working directory.
        Path outputRoot = Paths.get(destPath, outputFolderName);

        List<FolderTask> tasks = resolveTasks(job, sourceMode, sourceFolderPath);

        // ── Pre-count total emails ────────────────────────────────────────────
        int grandTotal = 0;
        // The total is only an estimate for the progress bar, hence the "~" in the log. A folder
        // that fails to parse adds 0 here and reports its error again in convertFolder.
        for (FolderTask t : tasks) {
            try {
                PegasusParser parser = pegasusService.getOrCreateParser(t.folderPath());
                if (parser.getFolders().isEmpty()) parser.parse();
                FolderInfo fi = findFolderInParser(parser, t.folderCode());
                if (fi != null) grandTotal += parser.getMailCountFast(fi.pmiFile);
            } catch (Exception ignored) {}
        }

        // Registers the shared progress state under jobId; convertFolder then increments its
        // counters message by message.
        ProgressTracker.ProgressState ps =
            ProgressTracker.create(jobId, grandTotal, format(), outputRoot.toString());
        ps.addLog("🚀 " + format() + " conversion started — ~" + grandTotal + " emails across " + tasks.size() + " folder(s)");

        // Running totals across folders, used to overwrite ps with exact sums when the job stops
        // or ends.
        int converted = 0, skipped = 0, errors = 0;

        try {
            for (FolderTask task : tasks) {
                // Checked before each folder, so a stop requested during the pre-count ends the
                // job before any file is written.
                if (ProgressTracker.isCancelled(jobId)) {
                    ps.addLog("⊘ Stopped by user."); ps.converted = converted;
                    ps.skipped = skipped; ps.errors = errors; ps.done = true;
                    ps.currentFile = "Stopped";
                    return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
                }
                try {
                    FolderResult fr = convertFolder(task, outputRoot, filters, migOpts, ps, jobId);
                    converted += fr.converted(); skipped += fr.skipped(); errors += fr.errors();
                    // A stop inside convertFolder returns normally with partial counts, so it is
                    // detected here and the job ends after that folder.
                    if (ProgressTracker.isCancelled(jobId)) {
                        ps.converted = converted; ps.skipped = skipped; ps.errors = errors;
                        ps.done = true; ps.currentFile = "Stopped";
                        ps.addLog("⊘ Stopped by user after folder [" + task.folderCode() + "]");
                        return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
                    }
                } catch (Exception e) {
                    // A failure of a whole folder, such as an unreadable parser or an uncreatable
                    // directory, counts as one error, and the loop goes on with the next folder.
                    errors++; ps.errors++;
                    ps.addLog("❌ Folder [" + task.folderCode() + "]: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            ps.addLog("❌ Fatal: " + e.getMessage());
        } finally {
            // The stop paths set done before returning, so this block only runs for a normal
            // finish or a fatal exception and never adds a second final log line.
            if (!ps.done) {
                ps.converted = converted; ps.skipped = skipped; ps.errors = errors;
                ps.done = true; ps.currentFile = "Done";
                ps.addLog("✅ Finished — converted=" + converted + " skipped=" + skipped + " errors=" + errors);
            }
        }
        return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Per-folder conversion
    // ─────────────────────────────────────────────────────────────────────────
    private FolderResult convertFolder(FolderTask task,
                                       Path outputRoot,
                                       ConversionOptions.Filters filters,
                                       ConversionOptions.MigrationOptions migOpts,
                                       ProgressTracker.ProgressState ps,
                                       String jobId) throws Exception {
        // Counts for this folder only; ps is incremented alongside them so progress is live.
        int converted = 0, skipped = 0, errors = 0;

        PegasusParser parser = pegasusService.getOrCreateParser(task.folderPath());
        if (parser.getFolders().isEmpty()) parser.parse();
        // Loads the folder's message list before the lookup so folder.messages is filled for the
        // loop below.
        parser.loadFolderMessages(task.folderCode());

        FolderInfo folder = findFolderInParser(parser, task.folderCode());
        // An unknown code returns zero counts without creating an output directory.
        if (folder == null) {
            ps.addLog("⚠️ Folder not found: " + task.folderCode());
            return new FolderResult(0, 0, 0);
        }

        // With maintain-folder-structure each folder gets a subdirectory named by its sanitized
        // display name; otherwise all pages share the output root.
        Path folderOut = (migOpts != null && migOpts.isMaintainFolderStructure())
            ? outputRoot.resolve(sanitizeName(task.folderName()))
            : outputRoot;
        Files.createDirectories(folderOut);

        boolean skipAttachmentFiles = migOpts != null && migOpts.isSkipAttachmentFiles();
        int demoLimit = Integer.MAX_VALUE;
        // In demo mode only the first 50 messages of each folder are converted, counted per folder
        // and not per job.
        if (LicenseService.isDemo()) {
            demoLimit = 50;
            ps.addLog("⚠️ Demo mode: Only first 50 emails per folder will be converted.");
        }

        for (int i = 0; i < folder.messages.size(); i++) {
            // On a stop the same memory release as the normal end of the folder runs before
            // returning the partial counts.
            if (ProgressTracker.checkPauseOrCancel(jobId, ps)) {
                ps.addLog("⊘ Stopped by user."); ps.converted += converted;
                ps.skipped += skipped; ps.errors += errors; ps.done = true;
                ps.currentFile = "Stopped";
                parser.evictFolderBodies(task.folderCode());
                folder.messages.clear();
                pegasusService.evictParser(task.folderPath());
                return new FolderResult(converted, skipped, errors);
            }

            // Everything from index demoLimit on is counted as skipped at once. With 70 messages,
            // at i = 50 the remaining 70 - 50 = 20 are added to skipped.
            if (i >= demoLimit) {
                int remaining = folder.messages.size() - i;
                ps.skipped += remaining; skipped += remaining;
                ps.addLog("🔒 Demo limit reached. " + remaining + " email(s) skipped. Upgrade to convert all emails.");
                break;
            }

            EmailMessage msg = folder.messages.get(i);
            try {
                // Fills body, attachments and cidMap for this message only; the finally block
                // below clears them again.
                parser.loadBodyForMessage(msg);
                Map<String, Object> email = buildEmailMap(msg, i);

                // Filters see the flattened map, so they use its defaults, for example "(No
                // Subject)", and not the raw message fields.
                if (filters != null && !passesFilter(email, filters)) {
                    skipped++; ps.skipped++;
                    ps.addLog("⊘ Skipped (filter): " + str(email, "subject", "(no subject)"));
                    continue;
                }

                // buildFileName already sanitizes its parts; sanitizing the joined name again also
                // cleans the separator and the date prefix.
                String baseName = sanitizeName(buildFileName(email, migOpts, i));
                Path htmlPath = folderOut.resolve(baseName + "." + format().toLowerCase());
                int counter = 1;
                // Name collisions get a numeric suffix: if "Report.html" exists, the next page
                // becomes "Report_1.html", then "Report_2.html".
                while (Files.exists(htmlPath)) {
                    htmlPath = folderOut.resolve(baseName + "_" + counter + "." + format().toLowerCase());
                    counter++;
                }

                ps.currentFile = htmlPath.getFileName().toString();
                ps.addLog("✓ Converting: " + str(email, "subject", "(no subject)"));

                writeHtml(email, htmlPath, skipAttachmentFiles);

                // A missing or empty file after writing counts as an error and not as converted.
                if (!Files.exists(htmlPath) || Files.size(htmlPath) <= 0) {
                    errors++; ps.errors++;
                    ps.addLog("⚠️ File not created properly: " + htmlPath.getFileName());
                } else {
                    converted++; ps.converted++;
                }

            } catch (Exception e) {
                // A failure on one message is logged with its index and counted, and the loop
                // continues with the next message.
                errors++; ps.errors++;
                ps.addLog("⚠️ Email #" + i + ": " + e.getMessage());
            } finally {
                // Runs for converted, filtered (the continue still reaches finally) and failed
                // messages alike, so only one message body is held at a time.
                msg.body         = null; msg.bodyLoaded = false;
                if (msg.attachments != null) msg.attachments.clear();
                if (msg.cidMap != null)      msg.cidMap.clear();
                msg.rawSnapshot  = null;
            }
        }

        // Drops the folder's bodies and messages and the parser for this path, so a later job for
        // the path goes through getOrCreateParser again.
        parser.evictFolderBodies(task.folderCode());
        folder.messages.clear();
        pegasusService.evictParser(task.folderPath());
        System.gc();

        ps.addLog("📁 [" + task.folderName() + "] converted=" + converted + " skipped=" + skipped + " errors=" + errors);
        return new FolderResult(converted, skipped, errors);
    }

    private Map<String, Object> buildEmailMap(EmailMessage msg, int i) {
        String body = msg.body != null ? msg.body.trim() : "";
        String bodyText = msg.isHtml ? stripHtml(body) : body;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id",          i);
        m.put("from",        msg.from != null && !msg.from.isEmpty() ? msg.from : "unknown@unknown.com");
        m.put("to",          msg.to != null ? msg.to : "");
        m.put("cc",          msg.cc != null ? msg.cc : "");
        m.put("subject",     msg.subject != null && !msg.subject.isEmpty() ? msg.subject : "(No Subject)");
        m.put("date",        msg.date != null ? msg.date : "");
        m.put("isHtml",      msg.isHtml);
        m.put("body",        body);
        m.put("bodyText",    bodyText);
        m.put("attachments", buildAttachList(msg));
        m.put("attachCount", msg.attachments != null ? msg.attachments.size() : 0);
        m.put("size",        estimateSize(msg));
        m.put("read",        false);
        return m;
    }

    /**
     * Case-insensitive linear search over the parser's folders; the first key matching in the
     * map's iteration order wins, and null means not found.
     */
    private FolderInfo findFolderInParser(PegasusParser parser, String code) {
        for (Map.Entry<String, FolderInfo> e : parser.getFolders().entrySet())
            if (e.getKey().equalsIgnoreCase(code)) return e.getValue();
        return null;
    }

    /**
     * Builds the whole page in memory and then writes it in one go, replacing any existing file at
     * htmlPath. Header values are HTML-escaped, an HTML body is passed through the MAIL_HTML
     * safelist, and a plain body is escaped with its line breaks kept.
     */
    protected void writeHtml(Map<String, Object> email, Path htmlPath,
                           boolean skipAttachmentFiles) throws Exception {

        // ── Resolve body ─────────────────────────────────────────────────────
        boolean isHtml   = Boolean.TRUE.equals(email.get("isHtml"));
        String  rawBody  = str(email, "body", "");
        // A blank body gets a grey placeholder paragraph. prettyPrint(false) keeps the cleaned
        // HTML's own whitespace and does not re-indent it.
        String  bodyHtml = rawBody.isBlank()
                ? "<p style='color:#888;font-style:italic;'>(No message body)</p>"
                : (isHtml ? Jsoup.clean(rawBody, "", MAIL_HTML, new Document.OutputSettings().prettyPrint(false))
                          : plainToHtml(rawBody));

        // ── Resolve attachment files present on disk ─────────────────────────
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> attachList = (List<Map<String, Object>>) email.get("attachments");

        // Build a list of resolvable attachment metadata
        List<AttachInfo> attachFiles = new ArrayList<>();
        // Only attachments whose file exists on disk are listed, and skipAttachmentFiles hides the
        // whole list. A size that is not a Number becomes -1 and is shown as "unknown size".
        if (!skipAttachmentFiles && attachList != null) {
            for (Map<String, Object> a : attachList) {
                String path = a.get("filePath") != null ? a.get("filePath").toString() : null;
                String name = a.get("name") != null ? a.get("name").toString() : "attachment";
                long   size = a.get("size") instanceof Number n ? n.longValue() : -1;
                if (path != null && !path.isBlank() && new File(path).exists()) {
                    attachFiles.add(new AttachInfo(name, path, size));
                }
            }
        }

        // ── Format email headers ──────────────────────────────────────────────
        String from    = escHtml(str(email, "from",    "unknown@unknown.com"));
        // All header values are escaped here because metaRow inserts its value as it is; the date
        // is normalized first and then escaped.
        String to      = escHtml(str(email, "to",      "—"));
        String cc      = escHtml(str(email, "cc",      ""));
        String subject = escHtml(str(email, "subject", "(No Subject)"));
        String date    = escHtml(normalizeEmailDate(str(email, "date", "")));

        // ── Build HTML ────────────────────────────────────────────────────────
        StringBuilder sb = new StringBuilder(8192);

        sb.append("<!DOCTYPE html>\n");
        sb.append("<html lang=\"en\">\n");
        sb.append("<head>\n");
        sb.append("  <meta charset=\"UTF-8\">\n");
        sb.append("  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n");
        // The page title reuses the escaped subject, so markup in a subject shows as text.
        sb.append("  <title>").append(subject).append("</title>\n");
        sb.append("  <style>\n");
        sb.append(CSS);
        sb.append("  </style>\n");
        sb.append("</head>\n");
        sb.append("<body>\n");

        // Wrapper card
        sb.append("<div class=\"wrapper\">\n");

        // ── Header bar ────────────────────────────────────────────────────────
        sb.append("  <div class=\"header\">\n");
        sb.append("    <div class=\"header-brand\">Sample Export Studio</div>\n");
        sb.append("    <div class=\"header-subject\">").append(subject).append("</div>\n");
        sb.append("  </div>\n");

        // ── Email metadata table ──────────────────────────────────────────────
        sb.append("  <table class=\"meta-table\">\n");
        sb.append(metaRow("From",    from));
        // Blank To and Date show "—", while a blank Cc row is left out entirely.
        sb.append(metaRow("To",      to.isBlank() ? "—" : to));
        if (!cc.isBlank()) sb.append(metaRow("Cc", cc));
        sb.append(metaRow("Date",    date.isBlank() ? "—" : date));
        sb.append(metaRow("Subject", subject));
        sb.append("  </table>\n");

        // ── Attachments ───────────────────────────────────────────────────────
        if (!attachFiles.isEmpty()) {
            sb.append("  <div class=\"attachments-box\">\n");
            sb.append("    <div class=\"attachments-title\">📎 Attachments (")
              .append(attachFiles.size()).append(")</div>\n");
            sb.append("    <ul class=\"attachment-list\">\n");
            for (AttachInfo att : attachFiles) {
                // Any size of 0 or less, including a zero-byte file, is shown as "unknown size".
                String sizeFmt = att.size() > 0 ? formatSize(att.size()) : "unknown size";
                // file:// URI pointing at the extracted attachment
                String fileUri = new File(att.filePath()).toURI().toString();
                sb.append("      <li class=\"attachment-item\">");
                sb.append("<span class=\"attach-icon\">").append(attachIcon(att.name())).append("</span>");
                sb.append("<a class=\"attach-name\" href=\"").append(fileUri)
                  .append("\" target=\"_blank\" title=\"Open ").append(escHtml(att.name())).append("\">")
                  .append(escHtml(att.name())).append("</a>");
                sb.append("<span class=\"attach-size\">(").append(sizeFmt).append(")</span>");
                sb.append("</li>\n");
            }
            sb.append("    </ul>\n");
            sb.append("  </div>\n");
        }

        // ── Email body ────────────────────────────────────────────────────────
        sb.append("  <div class=\"body-section\">\n");
        sb.append("    <div class=\"body-content\">\n");
        // Inserted without escaping, since bodyHtml is already either safelist-cleaned or escaped
        // by plainToHtml.
        sb.append(bodyHtml);
        sb.append("\n    </div>\n");
        sb.append("  </div>\n");

        // ── Footer ────────────────────────────────────────────────────────────
        sb.append("  <div class=\"footer\">\n");
        sb.append("    Generated by Sample Export Studio\n");
        sb.append("  </div>\n");

        sb.append("</div>\n"); // .wrapper
        sb.append("</body>\n");
        sb.append("</html>\n");

        // Written as UTF-8 to match the meta charset declared in the head.
        try (BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(htmlPath.toFile()), StandardCharsets.UTF_8))) {
            bw.write(sb.toString());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Filters
    // ─────────────────────────────────────────────────────────────────────────
    private boolean passesFilter(Map<String, Object> email, ConversionOptions.Filters f) {
        // Every criterion that is set must hold, and the first one that fails rejects the email.
        if (f == null) return true;
        // Dates are compared as yyyy-MM-dd strings, whose string order is calendar order, and both
        // bounds are inclusive. If either bound is given, an email whose date cannot be parsed is
        // rejected, even if the bound itself does not parse and is therefore ignored.
        if (f.getDateFrom() != null || f.getDateTo() != null) {
            String iso      = extractIsoDate(str(email, "date", ""));
            String fromIso  = normalizeFilterDate(f.getDateFrom());
            String toIso    = normalizeFilterDate(f.getDateTo());
            if (iso == null) return false;
            if (fromIso != null && iso.compareTo(fromIso) < 0) return false;
            if (toIso   != null && iso.compareTo(toIso)   > 0) return false;
        }
        // Sender and subject use case-insensitive substring matching; a blank value disables the
        // check.
        if (f.getSender()  != null && !f.getSender().isBlank()  &&
            !str(email, "from",    "").toLowerCase().contains(f.getSender().toLowerCase())) return false;
        if (f.getSubject() != null && !f.getSubject().isBlank() &&
            !str(email, "subject", "").toLowerCase().contains(f.getSubject().toLowerCase())) return false;
        // attachCount counts only msg.attachments, not inline CID files.
        int attachCount = email.get("attachCount") instanceof Number n ? n.intValue() : 0;
        // If both attachment flags are set, no email can pass, since one needs a count above 0 and
        // the other needs 0.
        if (Boolean.TRUE.equals(f.getWithAttachments())    && attachCount == 0)  return false;
        if (Boolean.TRUE.equals(f.getWithoutAttachments()) && attachCount > 0)  return false;
        if (Boolean.TRUE.equals(f.getUnreadOnly())) {
            Object r = email.get("read");
            // read may arrive as a Boolean, a Number (non-zero means read) or the string "true" or
            // "1"; anything else counts as unread.
            boolean isRead = r instanceof Boolean b ? b
                           : r instanceof Number n ? n.intValue() != 0
                           : r instanceof String s && (s.equalsIgnoreCase("true") || s.equals("1"));
            if (isRead) return false;
        }
        if (f.getSizeFilter() != null && !f.getSizeFilter().isBlank()) {
            long size = email.get("size") instanceof Number n ? n.longValue() : 0L;
            // Thresholds are 100 KiB (102400) and 1 MiB (1048576). 250000 bytes is "medium", size
            // 0 fails "small", and an unknown label lets every email through.
            boolean pass = switch (f.getSizeFilter()) {
                case "small"  -> size > 0 && size < 102400L;
                case "medium" -> size >= 102400L && size < 1048576L;
                case "large"  -> size >= 1048576L;
                default -> true;
            };
            if (!pass) return false;
        }
        if (f.getKeywords() != null && !f.getKeywords().isEmpty()) {
            // All keyword rules must match. A rule with a blank val is skipped, and a missing or
            // unknown field means subject.
            for (Map<String, String> kw : f.getKeywords()) {
                String field = kw.getOrDefault("field", "subject");
                String val   = kw.getOrDefault("val", "").toLowerCase();
                if (val.isBlank()) continue;
                String target = switch (field) {
                    case "from"    -> str(email, "from",    "").toLowerCase();
                    case "to"      -> str(email, "to",      "").toLowerCase();
                    // Body matching uses the tag-free bodyText and falls back to the raw body only
                    // when bodyText is blank.
                    case "body"    -> str(email, "bodyText", str(email, "body", "")).toLowerCase();
                    default        -> str(email, "subject", "").toLowerCase();
                };
                if (!target.contains(val)) return false;
            }
        }
        return true;
    }

    /**
     * Rewrites a header date into one fixed RFC 2822 layout with a numeric offset, so a zone-name
     * form ending in "GMT" comes out ending in "+0000". Input that matches none of the formats is
     * returned trimmed, with its whitespace collapsed.
     */
    protected String normalizeEmailDate(String rawDate) {
        if (rawDate == null || rawDate.isBlank()) return "";
        // Runs of whitespace are collapsed first so single-space patterns can match dates with
        // padded gaps.
        rawDate = rawDate.trim().replaceAll("\\s+", " ");
        DateTimeFormatter[] fmts = {
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z",      Locale.ENGLISH),
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z",       Locale.ENGLISH),
            DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss Z",            Locale.ENGLISH),
            DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss z",            Locale.ENGLISH),
            new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern("EEE MMM dd HH:mm:ss z yyyy").toFormatter(Locale.ENGLISH),
            new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern("EEE MMM  d HH:mm:ss z yyyy").toFormatter(Locale.ENGLISH),
            DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z",  Locale.ENGLISH),
        };
        DateTimeFormatter RFC2822_OUT = DateTimeFormatter.ofPattern(
            "EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

        // Formats are tried in order and the first successful parse wins; each failure is just the
        // next attempt.
        for (DateTimeFormatter fmt : fmts) {
            try { return ZonedDateTime.parse(rawDate, fmt).format(RFC2822_OUT); }
            catch (Exception ignored) {}
        }
        return rawDate;
    }

    /**
     * Reduces a header date to yyyy-MM-dd for filtering and date-based file names, or returns null
     * if no format parses. parseBest lets zoneless formats still yield a date. A zoned date keeps
     * the email's own offset and is not shifted to UTC.
     */
    private String extractIsoDate(String dateStr) {
        if (dateStr == null || dateStr.isBlank()) return null;
        dateStr = dateStr.trim().replaceAll("\\s+", " ");
        DateTimeFormatter[] fmts = {
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z",              Locale.ENGLISH),
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z",               Locale.ENGLISH),
            DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss Z",                    Locale.ENGLISH),
            DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss z",                    Locale.ENGLISH),
            new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern("EEE MMM dd HH:mm:ss z yyyy").toFormatter(Locale.ENGLISH),
            new DateTimeFormatterBuilder().parseCaseInsensitive()
                .appendPattern("EEE MMM d HH:mm:ss z yyyy").toFormatter(Locale.ENGLISH),
            DateTimeFormatter.ofPattern("MMM dd yyyy HH:mm:ss",        Locale.ENGLISH),
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss",         Locale.ENGLISH),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss",         Locale.ENGLISH),
            DateTimeFormatter.ofPattern("yyyy-MM-dd",                  Locale.ENGLISH),
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm Z",   Locale.ENGLISH),
            DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH),
            DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH),
        };
        for (DateTimeFormatter fmt : fmts) {
            try {
                TemporalAccessor ta = fmt.parseBest(dateStr,
                    ZonedDateTime::from, LocalDateTime::from, LocalDate::from);
                if (ta instanceof ZonedDateTime zdt) return zdt.toLocalDate().toString();
                if (ta instanceof LocalDateTime  ldt) return ldt.toLocalDate().toString();
                if (ta instanceof LocalDate       ld) return ld.toString();
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Accepts only ISO yyyy-MM-dd bounds; anything else becomes null, which disables that bound.
     */
    private String normalizeFilterDate(String d) {
        if (d == null || d.isBlank()) return null;
        try { return LocalDate.parse(d).toString(); } catch (Exception e) { return null; }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  HTML helpers
    // ─────────────────────────────────────────────────────────────────────────

    private String plainToHtml(String text) {
        // Escapes first so inserted <br> tags stay markup. "\r\n" is replaced before "\n" so a
        // CRLF pair gives one <br> and not two.
        if (text == null || text.isBlank()) return "";
        return escHtml(text)
                .replace("\r\n", "<br>")
                .replace("\n",   "<br>");
    }

    private String escHtml(String s) {
        if (s == null) return "";
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again: "a<b & c" becomes "a&lt;b &amp; c".
        return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
                .replace("\"","&quot;").replace("'","&#39;");
    }

    /**
     * The label and value are inserted as they are; callers pass fixed labels and values that are
     * already escaped.
     */
    private String metaRow(String label, String value) {
        return "    <tr>\n" +
               "      <td class=\"meta-label\">" + label + "</td>\n" +
               "      <td class=\"meta-value\">" + value + "</td>\n" +
               "    </tr>\n";
    }

    private String attachIcon(String name) {
        // The icon is chosen by the lower-cased extension. The first matching branch wins, and
        // unknown extensions get the last, generic icon.
        String l = name.toLowerCase();
        if (l.endsWith(".pdf"))  return "\ud83d\udcc4";
        if (l.endsWith(".png") || l.endsWith(".jpg") || l.endsWith(".jpeg") ||
            l.endsWith(".gif") || l.endsWith(".webp") || l.endsWith(".bmp")) return "\ud83d\uddbc\ufe0f";
        if (l.endsWith(".doc") || l.endsWith(".docx")) return "\ud83d\udcdd";
        if (l.endsWith(".xls") || l.endsWith(".xlsx")) return "\ud83d\udcca";
        if (l.endsWith(".ppt") || l.endsWith(".pptx")) return "\ud83d\udcd1";
        if (l.endsWith(".zip") || l.endsWith(".rar"))  return "\ud83d\udddc\ufe0f";
        if (l.endsWith(".mp3") || l.endsWith(".wav"))  return "\ud83c\udfb5";
        if (l.endsWith(".mp4") || l.endsWith(".avi"))  return "\ud83c\udfac";
        return "\ud83d\udcce";
    }

    protected String formatSize(long bytes) {
        // Uses binary units, so 1023 gives "1023 B" and 1536 gives "1.5 KB". String.format follows
        // the default locale, so the decimal separator can be a comma.
        if (bytes < 1024)        return bytes + " B";
        if (bytes < 1048576)     return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1073741824L) return String.format("%.1f MB", bytes / 1_048_576.0);
        return String.format("%.2f GB", bytes / 1_073_741_824.0);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Utility
    // ─────────────────────────────────────────────────────────────────────────
    private String stripHtml(String html) {
        // Produces plain text for keyword matching only. <br> and closing block tags become
        // newlines so words in different blocks stay apart, other tags are dropped, and entities
        // are decoded, so "<p>Hi&amp;bye</p>" becomes "Hi&bye".
        if (html == null || html.isEmpty()) return "";
        String s = html
            .replaceAll("(?i)<br\\s*/?>", "\n")
            .replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n")
            .replaceAll("<[^>]+>", "");
        return StringEscapeUtils.unescapeHtml4(s).trim();
    }

    /**
     * Lists regular attachments first, then inline CID files that exist and whose absolute path is
     * not already listed. The path comparison is exact string equality against the stored filePath
     * values.
     */
    private List<Map<String, Object>> buildAttachList(EmailMessage msg) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (msg.attachments != null)
            for (String path : msg.attachments) {
                File   f    = new File(path); String name = f.getName();
                int idx = name.indexOf('_');
                // If the first underscore comes after index 30 and is not the last character,
                // everything up to it is cut: a 32-character prefix plus "_report.pdf" gives
                // "report.pdf".
                if (idx > 30 && idx < name.length()-1) name = name.substring(idx+1);
                Map<String,Object> att = new LinkedHashMap<>();
                // A missing attachment file is still listed, with size -1, and writeHtml later
                // leaves it out.
                att.put("name", name); att.put("size", f.exists() ? f.length() : -1L);
                att.put("filePath", path); list.add(att);
            }
        if (msg.cidMap != null)
            for (Map.Entry<String,String> e : msg.cidMap.entrySet()) {
                File f = new File(e.getValue()); if (!f.exists()) continue;
                String fp = f.getAbsolutePath();
                if (list.stream().anyMatch(m -> fp.equals(m.get("filePath")))) continue;
                String name = f.getName(); int idx = name.indexOf('_');
                if (idx > 30 && idx < name.length()-1) name = name.substring(idx+1);
                Map<String,Object> att = new LinkedHashMap<>();
                att.put("name", name); att.put("size", f.length()); att.put("filePath", fp);
                list.add(att);
            }
        return list;
    }

    /**
     * Adds the body's character count (not its encoded byte count) to the byte sizes of the
     * regular attachment files that exist; CID files are not counted.
     */
    private long estimateSize(EmailMessage msg) {
        long s = msg.body != null ? msg.body.length() : 0;
        if (msg.attachments != null)
            for (String p : msg.attachments) {
                File f = new File(p); if (f.exists()) s += f.length();
            }
        return s;
    }

    private String buildFileName(Map<String, Object> email, ConversionOptions.MigrationOptions opts, int idx) {
        // Date-based names are "<yyyy-MM-dd>_<subject up to 60 chars>", or "nodate_..." when the
        // date does not parse; otherwise the name is the subject cut to 80 characters.
        if (opts != null && opts.isUseDateBasedNaming()) {
            String date = extractIsoDate(str(email, "date", ""));
            String subj = sanitizeName(str(email, "subject", "email"));
            if (subj.length() > 60) subj = subj.substring(0, 60);
            return (date == null ? "nodate" : date) + "_" + subj;
        }
        // The "email_" plus index fallback only applies to a whitespace-only subject, since
        // buildEmailMap replaces an empty one with "(No Subject)".
        String subj = sanitizeName(str(email, "subject", "email_" + idx));
        return subj.length() > 80 ? subj.substring(0, 80) : subj;
    }

    private String sanitizeName(String name) {
        // Characters not allowed in file names and square brackets become "_", runs of "_"
        // collapse, and leading or trailing "_", spaces and dots are stripped. "Re: [Team] plan?"
        // becomes "Re_ _Team_ plan". Input made only of stripped characters, such as "???", ends
        // up as "".
        if (name == null || name.isBlank()) return "untitled";
        return name
                .replaceAll("[\\\\/:*?\"<>|\\t\\r\\n]", "_")
                .replaceAll("[\\[\\]]", "_")
                .replaceAll("_+", "_")
                .replaceAll("^[_\\s.]+|[_\\s.]+$", "")
                .trim();
    }

    /**
     * A blank value counts as missing and gets def; non-string values go through toString.
     */
    protected String str(Map<String, Object> m, String key, String def) {
        Object v = m.get(key);
        return (v != null && !v.toString().isBlank()) ? v.toString() : def;
    }
    private String str(Map<String, Object> m, String key) { return str(m, key, ""); }

    /**
     * Turns the job into folder tasks. In "file" mode it makes one task from currentFilePath;
     * otherwise it makes one task per selected folder code.
     */
    private List<FolderTask> resolveTasks(Map<String, Object> job, String sourceMode, String sourceFolderPath) {
        List<FolderTask> tasks = new ArrayList<>();
        if ("file".equals(sourceMode)) {
            String fp = str(job, "currentFilePath");
            if (!fp.isBlank()) {
                File f = new File(fp);
                // The folder code is the file name upper-cased with ".PMM" removed, so
                // ".../inbox.pmm" gives "INBOX", with the parent directory as the folder path.
                String code = f.getName().toUpperCase().replace(".PMM","");
                tasks.add(new FolderTask(f.getParent(), code, code));
            }
        } else {
            @SuppressWarnings("unchecked")
            List<String> selected = (List<String>) job.getOrDefault("selectedFolders", List.of());
            try {
                Map<String, Object> structure = pegasusService.parseFolderStructure(sourceFolderPath);
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> all = (List<Map<String, Object>>) structure.get("folders");
                Map<String, String> nameMap = new HashMap<>();
                // Codes are looked up in nameMap with exact case, and an unmatched code is used as
                // its own display name.
                if (all != null) all.forEach(f -> nameMap.put(String.valueOf(f.get("code")), String.valueOf(f.get("name"))));
                for (String code : selected) tasks.add(new FolderTask(sourceFolderPath, code, nameMap.getOrDefault(code, code)));
            } catch (Exception e) {
                // If the folder structure cannot be read, the selected codes are still processed,
                // each named by its own code.
                for (String code : selected) tasks.add(new FolderTask(sourceFolderPath, code, code));
            }
        }
        return tasks;
    }

    /**
     * One folder to convert: the directory holding it, the code the parser knows it by, and the
     * name used for its output subfolder.
     */
    private record FolderTask(String folderPath, String folderCode, String folderName) {}
    private record FolderResult(int converted, int skipped, int errors) {}
    /**
     * A listed attachment whose file was confirmed to exist when the page was built.
     */
    private record AttachInfo(String name, String filePath, long size) {}

    /**
     * The job's final totals, the output root and the progress log returned to the caller.
     */
    public record ConversionResult(int converted, int skipped, int errors,
                                   String outputPath, List<String> log) {}

    // ─────────────────────────────────────────────────────────────────────────
    //  Embedded CSS (self-contained, no external deps)
    // ─────────────────────────────────────────────────────────────────────────
    private static final String CSS = "    *, *::before, *::after { box-sizing: border-box; margin: 0; padding: 0; }\n    body {\n      font-family: 'Segoe UI', Helvetica, Arial, sans-serif;\n      font-size: 14px;\n      background: #f0f4f8;\n      color: #1e293b;\n      padding: 24px 16px;\n    }\n    .wrapper {\n      max-width: 860px;\n      margin: 0 auto;\n      background: #ffffff;\n      border-radius: 8px;\n      overflow: hidden;\n      box-shadow: 0 2px 16px rgba(0,0,0,0.10);\n    }\n    /* \u2500\u2500 Header \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 */\n    .header {\n      background: #1a56db;\n      padding: 16px 24px;\n    }\n    .header-brand {\n      font-size: 11px;\n      color: #bfdbff;\n      margin-bottom: 6px;\n      letter-spacing: 0.04em;\n    }\n    .header-subject {\n      font-size: 18px;\n      font-weight: 700;\n      color: #ffffff;\n      word-break: break-word;\n    }\n    /* \u2500\u2500 Meta table \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 */\n    .meta-table {\n      width: 100%;\n      border-collapse: collapse;\n      border: 1px solid #e2e8f0;\n    }\n    .meta-table tr {\n      border-bottom: 1px solid #e2e8f0;\n    }\n    .meta-table tr:last-child {\n      border-bottom: none;\n    }\n    .meta-label {\n      background: #f1f5f9;\n      color: #64748b;\n      font-weight: 600;\n      font-size: 11px;\n      text-transform: uppercase;\n      letter-spacing: 0.05em;\n      padding: 8px 12px;\n      width: 90px;\n      white-space: nowrap;\n      vertical-align: top;\n    }\n    .meta-value {\n      padding: 8px 14px;\n      color: #1e293b;\n      font-size: 13px;\n      word-break: break-word;\n    }\n    /* \u2500\u2500 Attachments \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 */\n    .attachments-box {\n      background: #f8fafc;\n      border-top: 1px solid #e2e8f0;\n      border-bottom: 1px solid #e2e8f0;\n      padding: 12px 24px;\n    }\n    .attachments-title {\n      font-size: 12px;\n      font-weight: 700;\n      color: #475569;\n      margin-bottom: 8px;\n      text-transform: uppercase;\n      letter-spacing: 0.04em;\n    }\n    .attachment-list {\n      list-style: none;\n      display: flex;\n      flex-wrap: wrap;\n      gap: 8px;\n    }\n    .attachment-item {\n      display: inline-flex;\n      align-items: center;\n      gap: 6px;\n      background: #ffffff;\n      border: 1px solid #cbd5e1;\n      border-radius: 6px;\n      padding: 5px 10px;\n      font-size: 12px;\n    }\n    .attach-icon { font-size: 14px; }\n    .attach-name { color: #1a56db; font-weight: 500; word-break: break-all; text-decoration: none; }\n    .attach-name:hover { text-decoration: underline; }\n    .attach-size { color: #94a3b8; }\n    /* \u2500\u2500 Body \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 */\n    .body-section {\n      padding: 24px;\n    }\n    .body-content {\n      font-size: 14px;\n      line-height: 1.65;\n      color: #334155;\n      word-break: break-word;\n      overflow-wrap: anywhere;\n    }\n    /* Sanitise common email HTML elements */\n    .body-content img  { max-width: 100%; height: auto; display: block; margin: 6px 0; }\n    .body-content table { max-width: 100%; border-collapse: collapse; }\n    .body-content a    { color: #1a56db; }\n    .body-content blockquote {\n      border-left: 3px solid #cbd5e1;\n      padding-left: 12px;\n      color: #64748b;\n      margin: 8px 0;\n    }\n    .body-content pre, .body-content code {\n      background: #f1f5f9;\n      border-radius: 4px;\n      padding: 2px 5px;\n      font-size: 13px;\n    }\n    /* \u2500\u2500 Footer \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 */\n    .footer {\n      background: #f8fafc;\n      border-top: 1px solid #e2e8f0;\n      text-align: center;\n      padding: 10px;\n      font-size: 11px;\n      color: #94a3b8;\n    }\n    /* \u2500\u2500 Print styles \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 */\n    @media print {\n      body { background: white; padding: 0; }\n      .wrapper { box-shadow: none; border-radius: 0; }\n    }\n";
}
