/*
 * Converts Pegasus mail folders into mbox files, with optional attachment export, while reporting
 * progress to a shared tracker. convert turns the job map into folder tasks, either one task from
 * a single .PMM file or one per selected folder code, and calls convertFolder for each task in
 * turn. convertFolder takes a cached parser from PegasusService, loads the folder's messages and
 * handles them one at a time: load the body, buildEmailMap, passesFilter, writeMboxMessage, then
 * saveAttachments. The ProgressState is shared between the two methods and updated per message and
 * per folder. Cancellation is checked before each message, before each folder and after each
 * folder, and the parser is evicted once its folder's loop ends.
 */
package com.Valredex.Pegasusconverter.service;

import com.Valredex.Pegasusconverter.modal.ConversionOptions;
import com.Valredex.Pegasusconverter.modal.EmailMessage;
import com.Valredex.Pegasusconverter.modal.FolderInfo;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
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
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service. Per-job state lives in local variables and in the ProgressState passed
 * along, so the instance fields hold only injected collaborators.
 */
@Service
public class MbxConverterService {

    /**
     * Supplies parsers keyed by folder path and the folder list for resolveTasks. convertFolder
     * pairs getOrCreateParser with evictParser on the same folderPath.
     */
    @Autowired private PegasusService pegasusService;
    @Autowired private LicenseService licenseService;

    
   
    /**
     * One unit of work. folderPath is the directory the parser is opened on, folderCode picks the
     * folder inside it (matched ignoring case by findFolderInParser), and folderName gives the
     * .mbox file name and the optional subfolder.
     */
    private record FolderTask(String folderPath, String folderCode, String folderName) {}
    /**
     * Per-folder counts returned by convertFolder and summed into convert's totals.
     */
    private record FolderResult(int converted, int skipped, int errors) {}

    
    /**
     * Result handed back to the caller. outputPath is destPath joined with the output folder name,
     * and log is the log collected in the ProgressState.
     */
    public record ConversionResult(
            int converted,
            int skipped,
            int errors,
            String outputPath,
            List<String> log) {}

    /**
     * Layout of the mbox separator line: weekday, month, day, time and year, with no zone.
     * Locale.ENGLISH keeps the day and month names fixed whatever the default locale is.
     */
    private static final DateTimeFormatter MBOX_DATE_FMT =
            DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
    /**
     * Matches any run from '<' to the next '>'. stripHtml applies it only after the block-ending
     * tags have become newlines.
     */
    private static final Pattern HTML_TAG    = Pattern.compile("<[^>]+>");
    /**
     * Matches two or more whitespace characters, newlines included. Any blank lines that stripHtml
     * creates are therefore folded into one space.
     */
    private static final Pattern MULTI_SPACE = Pattern.compile("\\s{2,}");

   
    /**
     * Reads the job keys through str, so a missing or blank key becomes "". When stopped early it
     * returns the totals reached so far with the same output path.
     */
    public ConversionResult convert(Map<String, Object> job) {
        String jobId         = str(job, "jobId");
        String sourceMode    = str(job, "sourceMode");
        String sourceFolder  = str(job, "sourceFolderPath");
        String destPath      = str(job, "destPath");
        String customFolder  = str(job, "customFolderName");

        // Either options object may be absent. A null filters object turns filtering off, and a
        // null migrationOptions object means a flat layout with attachments saved.
        @SuppressWarnings("unchecked")
        ConversionOptions.Filters filters =
                (ConversionOptions.Filters) job.get("filters");

        ConversionOptions.MigrationOptions migOpts =
                (ConversionOptions.MigrationOptions) job.get("migrationOptions");

        // A custom name is sanitized first; for example "My: Mail" becomes "My_ Mail". A blank
        // name falls back to the fixed export folder name.
        String outFolderName = (customFolder != null && !customFolder.isBlank())
                ? sanitizeName(customFolder)
                : "PegasusExport_MBX";

        Path outputRoot = Paths.get(destPath, outFolderName);

        // Resolved before the progress state exists, so a failure inside resolveTasks's own catch
        // still produces a task list. In folder mode that list is the selected codes used as
        // names.
        List<FolderTask> tasks = resolveTasks(job, sourceMode, sourceFolder);

        // ps is the shared progress record. convertFolder adds to its counters per message, and
        // the stop and finish paths below write the totals into it.
        ProgressTracker.ProgressState ps =
                ProgressTracker.create(jobId, -1, "MBX", outputRoot.toString());
        ps.addLog("🚀 MBX conversion started — " + tasks.size() + " folder(s)");

        // Totals across all folders. They are copied into ps whenever the job ends: stopped,
        // finished or failed.
        int totalConv = 0, totalSkip = 0, totalErr = 0;

        try {
            for (FolderTask task : tasks) {

                // Checked before each folder starts. On a stop, done is set to true so that the
                // finally block does not relabel the state as Done.
                if (ProgressTracker.checkPauseOrCancel(jobId, ps)) {
                    ps.addLog("⊘ Stopped by user.");
                    ps.converted = totalConv;
                    ps.skipped   = totalSkip;
                    ps.errors    = totalErr;
                    ps.done      = true;
                    ps.currentFile = "Stopped";
                    return new ConversionResult(totalConv, totalSkip, totalErr,
                            outputRoot.toString(), ps.getLog());
                }

                // A folder that throws is counted as exactly one error, whatever its message
                // count, and the loop goes on to the next folder.
                try {
                    FolderResult fr = convertFolder(
                            task, outputRoot, filters, migOpts, ps, jobId);
                    totalConv += fr.converted();
                    totalSkip += fr.skipped();
                    totalErr  += fr.errors();

                    // convertFolder returns early when it sees a cancel inside a folder. This
                    // check catches that case so the next folder is not started.
                    if (ProgressTracker.isCancelled(jobId)) {
                        ps.converted = totalConv;
                        ps.skipped   = totalSkip;
                        ps.errors    = totalErr;
                        ps.done      = true;
                        ps.currentFile = "Stopped";
                        ps.addLog("⊘ Stopped by user after folder [" + task.folderCode() + "]");
                        return new ConversionResult(totalConv, totalSkip, totalErr,
                                outputRoot.toString(), ps.getLog());
                    }

                } catch (Exception e) {
                    totalErr++;
                    ps.addLog("❌ Folder [" + task.folderCode() + "]: " + e.getMessage());
                }
            }

        } catch (Exception e) {
            ps.addLog("❌ Fatal: " + e.getMessage());
        } finally {
            // The finally block also runs after the early returns above. The done flag keeps it
            // from overwriting their Stopped state and adding the Finished line.
            if (!ps.done) {
                ps.converted = totalConv;
                ps.skipped   = totalSkip;
                ps.errors    = totalErr;
                ps.done      = true;
                ps.currentFile = "Done";
                ps.addLog("✅ Finished — converted=" + totalConv
                        + " skipped=" + totalSkip + " errors=" + totalErr);
            }
        }

        return new ConversionResult(totalConv, totalSkip, totalErr,
                outputRoot.toString(), ps.getLog());
    }

   

    /**
     * Decodes quoted-printable text into bytes, then reads them as UTF-8. If that produces
     * replacement characters it rereads them as windows-1252. For example, "caf=C3=A9" yields the
     * bytes 63 61 66 C3 A9, which read as "café" in UTF-8, while a lone "=E9" is invalid UTF-8 and
     * so reads as "é" in windows-1252.
     */
    private String decodeQuotedPrintable(String input) {

        if (input == null) return "";

        // Remove soft line breaks
        input = input.replaceAll("=\\r?\\n", "");

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (int i = 0; i < input.length(); i++) {

            char c = input.charAt(i);

            // An escape needs two characters after the '='. When they are not hex, such as "=ZZ",
            // parseInt throws and the '=' is written as-is.
            if (c == '=' && i + 2 < input.length()) {
                String hex = input.substring(i + 1, i + 3);
                try {
                    int value = Integer.parseInt(hex, 16);

                    if (value == 10) out.write(10);
                    else if (value == 13) out.write(13);
                    else out.write(value);

                    i += 2;
                    continue;

                } catch (Exception ignore) {}
            }

            // Each other character is written as its low 8 bits, so the input is expected to be
            // plain ASCII quoted-printable text.
            out.write((byte) c);
        }

        byte[] bytes = out.toByteArray();

        // UTF-8 first, fall back to Windows-1252
        try {
            String decoded = new String(bytes, StandardCharsets.UTF_8);
            // A U+FFFD that is really part of valid UTF-8 input also triggers the windows-1252
            // reread.
            if (decoded.contains("\uFFFD")) { // invalid UTF-8 char
                decoded = new String(bytes, Charset.forName("windows-1252"));
            }
            return decoded;
        } catch (Exception e) {
            return new String(bytes, Charset.forName("windows-1252"));
        }
    }

    
    /**
     * Works through one folder and writes it into a single mbox file. Per-message failures are
     * counted and skipped, while failures opening the folder or the file propagate up to convert.
     * The parser, the loaded message list and each message's body are released as the folder ends.
     */
    private FolderResult convertFolder(
            FolderTask task,
            Path outputRoot,
            ConversionOptions.Filters filters,
            ConversionOptions.MigrationOptions migOpts,
            ProgressTracker.ProgressState ps,
            String jobId) throws Exception {

        PegasusParser parser = pegasusService.getOrCreateParser(task.folderPath());
        // A cached parser is parsed only once, when it has no folders yet. Later tasks on the same
        // path reuse its folder table.
        if (parser.getFolders().isEmpty()) parser.parse();
        parser.loadFolderMessages(task.folderCode());

        // Looked up after the messages are loaded. An unknown code gives zero counts and creates
        // no directory or file.
        FolderInfo folder = findFolderInParser(parser, task.folderCode());
        if (folder == null) {
            ps.addLog("⚠️ Folder not found: " + task.folderCode());
            return new FolderResult(0, 0, 0);
        }

        // With maintainFolderStructure, each folder gets its own subdirectory under outputRoot.
        // Otherwise every folder's .mbox file and its attachments directory sit directly in
        // outputRoot.
        Path folderOut = (migOpts != null && migOpts.isMaintainFolderStructure())
                ? outputRoot.resolve(sanitizeName(task.folderName()))
                : outputRoot;

        Files.createDirectories(folderOut);

        // The file name comes from the display name; for example "Inbox/Old" becomes
        // "Inbox_Old.mbox".
        String mboxFileName = sanitizeName(task.folderName()) + ".mbox";
        Path mboxPath = folderOut.resolve(mboxFileName);

        int converted = 0, skipped = 0, errors = 0;

        boolean skipAttachments =
                (migOpts != null) && migOpts.isSkipAttachmentFiles();

        // There is no cap unless LicenseService.isDemo() is true, in which case at most 50
        // messages per folder are processed.
        int DEMO_LIMIT = Integer.MAX_VALUE;

        if (LicenseService.isDemo()) {
            DEMO_LIMIT = 50;
            ps.addLog("⚠️ Demo mode: Only first 50 emails per folder will be converted.");
        }

        Set<Integer> failedEmails = new HashSet<>();

        // CREATE together with TRUNCATE_EXISTING makes a rerun replace an earlier mbox of the same
        // name. The writer is closed by try-with-resources before the parser is evicted below.
        try (BufferedWriter writer = Files.newBufferedWriter(
                mboxPath,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING)) {

            for (int i = 0; i < folder.messages.size(); i++) {

                // Checked before every message. On a stop the folder is released the same way as
                // at the normal end, but the folder summary log line is skipped.
                if (ProgressTracker.isCancelled(jobId)) {
                    ps.addLog("⊘ Stopped by user.");

                    ps.converted += converted;
                    ps.skipped   += skipped;
                    ps.errors    += errors;
                    ps.done = true;
                    ps.currentFile = "Stopped";

                    parser.evictFolderBodies(task.folderCode());
                    folder.messages.clear();
                    pegasusService.evictParser(task.folderPath());

                    return new FolderResult(converted, skipped, errors);
                }

                // Demo limit check
                if (i >= DEMO_LIMIT) {

                    // Everything from index i onward is counted as skipped. For example, with 120
                    // messages and the cap of 50, the loop stops at i = 50 and 70 messages are
                    // counted as skipped.
                    int remaining = folder.messages.size() - i;

                    ps.skipped += remaining;
                    skipped += remaining;

                    ps.addLog("🔒 Demo limit reached. "
                            + remaining + " email(s) skipped. Upgrade to convert all emails.");

                    break;
                }

                EmailMessage msg = folder.messages.get(i);

                if (failedEmails.contains(i)) continue;

                try {
                    // Bodies are loaded one at a time on demand, and the finally block below drops
                    // each one again. This keeps only one message's body in memory.
                    parser.loadBodyForMessage(msg);

                    Map<String, Object> email = buildEmailMap(msg, i);

                    // A message rejected by the filter counts only as skipped. Nothing is written
                    // for it and its attachments are not saved.
                    if (filters != null && !passesFilter(email, filters)) {
                        skipped++;
                        ps.skipped++;
                        ps.addLog("⊘ Skipped (filter): "
                                + str(email, "subject", "(no subject)"));
                        continue;
                    }

                    String subject = str(email, "subject", "(No Subject)");
                    // Only a progress label; all of the folder's messages go into the one mbox
                    // file.
                    ps.currentFile = sanitizeName(subject) + ".mbox";
                    ps.addLog("✓ Converting: " + subject);

                    writeMboxMessage(writer, email);

                    if (!skipAttachments) {
                        // The message index makes the per-message attachment subfolder distinct
                        // even when two subjects sanitize to the same text.
                        saveAttachments(email, folderOut, sanitizeName(subject) + "_" + i);
                    }

                    converted++;
                    ps.converted++;

                } catch (Exception ex) {
                    // Any exception from loading, mapping or writing counts one error for this
                    // message, and the loop moves on to the next one.
                    failedEmails.add(i);
                    errors++;
                    ps.errors++;
                    ps.addLog("❌ Skipped permanently Email #" + i + ": " + ex.getMessage());

                } finally {
                    // Runs on every path, including the filter continue, and clears what
                    // loadBodyForMessage and buildEmailMap pulled in for this message.
                    msg.body = null;
                    msg.bodyLoaded = false;
                    if (msg.attachments != null) msg.attachments.clear();
                    if (msg.cidMap != null) msg.cidMap.clear();
                    msg.rawSnapshot = null;
                }
            }

        }

        // Releases the folder's bodies and the cached parser, so a later task on the same path
        // gets a fresh parser and parses it again.
        parser.evictFolderBodies(task.folderCode());
        folder.messages.clear();
        pegasusService.evictParser(task.folderPath());
        System.gc();

        ps.addLog("📁 [" + task.folderName() + "] → " + mboxFileName
                + " | converted=" + converted
                + " skipped=" + skipped
                + " errors=" + errors);

        return new FolderResult(converted, skipped, errors);
    }
    
    /**
     * Decode MIME-safe body content.
     * Repeatedly handles Base64, Quoted-Printable and HTML entities until nothing changes.
     */
    private String decodeBodyUniversal(String input) {
    	// Repeats the loop until no step changes the text. Inside a do-while, continue jumps to
    	// the while test, and since changed is already true a new pass starts with Base64 again.
    	// So "&amp;lt;" becomes "<" in a single pass.
    	if (input == null || input.isBlank()) {
            return "";
        }
        String result = input.trim();

        boolean changed;

        do {
            changed = false;

            // ================= BASE64 =================
            if (isBase64(result)) {
                try {
                    byte[] decoded = Base64.getMimeDecoder().decode(result);
                    String decodedStr = new String(decoded, StandardCharsets.UTF_8);
                    // Base64 is taken only when decoding changes the text; otherwise the same pass
                    // goes on to quoted-printable.
                    if (!decodedStr.equals(result)) {
                        result = decodedStr;
                        changed = true;
                        continue;
                    }
                } catch (Exception ignore) {}
            }

            // ================= QUOTED-PRINTABLE =================
            if (result.contains("=")) {
                // Any '=' sends the text through the quoted-printable decoder. The text is
                // replaced only when decoding changed it.
                String qpDecoded = decodeQuotedPrintable(result);
                if (!qpDecoded.equals(result)) {
                    result = qpDecoded;
                    changed = true;
                    continue;
                }
            }

            // ================= HTML ENTITY =================
            String htmlDecoded = decodeHtmlEntities(result);
            if (!htmlDecoded.equals(result)) {
                result = htmlDecoded;
                changed = true;
            }

        } while (changed);

        // ================= FINAL CLEANUP =================
        result = result
                .replaceAll("=20", " ")
                .replaceAll("=09", "\t")
                .replaceAll("\\u00A0", " ");

        // ================= FIX WINDOWS-1252 =================
        result = result
                .replace("\u0080", "€")
                .replace("\u0082", "‚")
                .replace("\u0083", "ƒ")
                .replace("\u0084", "„")
                .replace("\u0085", "…")
                .replace("\u0086", "†")
                .replace("\u0087", "‡")
                .replace("\u0088", "ˆ")
                .replace("\u0089", "‰")
                .replace("\u008A", "Š")
                .replace("\u008B", "‹")
                .replace("\u008C", "Œ")
                .replace("\u008E", "Ž")
                .replace("\u0091", "‘")
                .replace("\u0092", "’")
                .replace("\u0093", "“")
                .replace("\u0094", "”")
                .replace("\u0095", "•")
                .replace("\u0096", "–")
                .replace("\u0097", "—")
                .replace("\u0098", "˜")
                .replace("\u0099", "™")
                .replace("\u009A", "š")
                .replace("\u009B", "›")
                .replace("\u009C", "œ")
                .replace("\u009E", "ž")
                .replace("\u009F", "Ÿ");

        return result;
    }

    /**
     * The MIME decoder skips characters outside the Base64 alphabet. Any string of 20 or more
     * characters is therefore accepted unless its alphabet characters form a length that cannot be
     * decoded.
     */
    private boolean isBase64(String s) {
        if (s == null || s.length() < 20) return false;
        try {
            Base64.getMimeDecoder().decode(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
   
    /**
     * "&nbsp;" and U+00A0 both become a plain space. Numeric entities other than "&#39;" are left
     * unchanged.
     */
    private String decodeHtmlEntities(String text) {
        if (text == null) return "";
        // &amp; is replaced before &lt; and &gt;, so "&amp;lt;" comes out as "<" in one call.
        return text
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("\u00A0", " ");
    }
	 
    /**
     * Writes one mbox entry: the separator line, headers, a blank line, the body with lines
     * starting "From " escaped, and a blank line after. Both content types declare UTF-8 with 8bit
     * encoding, which matches the UTF-8 writer opened in convertFolder.
     */
    private void writeMboxMessage(BufferedWriter w, Map<String, Object> email)
            throws IOException {

        String from    = str(email, "from",    "unknown@unknown.com");
        String to      = str(email, "to",      "");
        String subject = str(email, "subject", "(No Subject)");
        String dateRaw = str(email, "date",    "");
        boolean isHtml = Boolean.TRUE.equals(email.get("isHtml"));
        String  body   = str(email, "body",    "");
        String  txtBody= str(email, "bodyText","");

        // Uses the text between the first '<' and the first '>'. Without angle brackets the whole
        // value is used, provided it contains '@'.
        String envSender = extractBareAddress(from);
        String envDate   = toMboxDate(dateRaw);

        w.write("From " + envSender + " " + envDate);
        w.newLine();

        writeHeader(w, "From",    from);
        writeHeader(w, "To",      to);
        writeHeader(w, "Cc",      str(email, "cc", ""));
        writeHeader(w, "Subject", subject);
        // When the message has no date, the Date header gets the same zone-less value as the
        // separator line.
        writeHeader(w, "Date",    dateRaw.isBlank() ? envDate : dateRaw);
        writeHeader(w, "MIME-Version", "1.0");
        // HTML is declared only when the message is HTML and has a non-blank body. An empty HTML
        // body is written as text/plain.
        boolean hasHtml   = isHtml && !body.isBlank();

        if (hasHtml) {
            writeHeader(w, "Content-Type",
                    "text/html; charset=UTF-8");
            writeHeader(w, "Content-Transfer-Encoding", "8bit");
            
        } else {
            writeHeader(w, "Content-Type",
                    "text/plain; charset=UTF-8");
            writeHeader(w, "Content-Transfer-Encoding", "8bit");
        }

        // Attachments appear only as X-Attachment headers carrying their display names. Their
        // bytes are not placed in the mbox; saveAttachments copies them to disk instead.
        @SuppressWarnings("unchecked")
        List<?> attachments = (List<?>) email.get("attachments");

        if (attachments != null) {
            for (Object att : attachments) {
                writeHeader(w, "X-Attachment", resolveAttachDisplayName(att));
            }
        }

        w.newLine();

        // A text/plain body uses bodyText when it is non-blank and otherwise falls back to the
        // body with its tags stripped.
        String bodyToWrite = hasHtml ?
      body
             : (!txtBody.isBlank() ? txtBody : stripHtml(body));

      w.write(escapeMboxFromLines(bodyToWrite));
        // escapeMboxFromLines already ends the body with '\n', so these two separators leave a
        // blank line before the next "From " line.
        w.newLine();
        w.newLine();
    }

    /**
     * mailFileBase is the sanitized subject plus the message index, for example "Report_7". It is
     * used only when a message has two or more attachments.
     */
    private void saveAttachments(Map<String, Object> email, Path folderOut,
                                   String mailFileBase) {
        @SuppressWarnings("unchecked")
        List<?> attachments = (List<?>) email.get("attachments");
        if (attachments == null || attachments.isEmpty()) return;

        Path root = folderOut.resolve("attachments");

        try {
            // A single attachment goes straight into attachments/, while two or more go into a
            // per-message subfolder. In attachments/ another mail's file of the same name is kept
            // and this one becomes name_1.ext, name_2.ext, ...; in a subfolder Files.write replaces
            // existing files. Any exception ends this message's attachment saving and is not
            // counted as an error.
            if (attachments.size() == 1) {
                Files.createDirectories(root);

                Object att  = attachments.get(0);
                String name = sanitizeName(resolveAttachDisplayName(att));
                byte[] data = resolveAttachBytes(att);
                if (data != null) {
                    Path target = root.resolve(name);
                    // Numbering goes before the last dot: "a.pdf" becomes "a_1.pdf", then
                    // "a_2.pdf". A name without a dot, or with its only dot at the start, gets the
                    // suffix at the end, for example "notes_1".
                    int dot = name.lastIndexOf('.');
                    for (int n = 1; Files.exists(target); n++)
                        target = root.resolve(dot > 0
                                ? name.substring(0, dot) + "_" + n + name.substring(dot) : name + "_" + n);
                    Files.write(target, data);
                }

            } else {
                Path mailDir = root.resolve(sanitizeName(mailFileBase));
                Files.createDirectories(mailDir);

                for (Object att : attachments) {
                    String name = sanitizeName(resolveAttachDisplayName(att));
                    byte[] data = resolveAttachBytes(att);
                    if (data != null) {
                        Files.write(mailDir.resolve(name), data);
                    }
                }
            }
        } catch (Exception ignored) {}
    }

   
    /**
     * Turns a message into the map that passesFilter and writeMboxMessage read. Missing fields get
     * fixed defaults, "read" is always false, and "size" is estimated from the body length plus
     * the sizes of the attachment files.
     */
    private Map<String, Object> buildEmailMap(EmailMessage msg, int i) {

        // ================= BODY =================
        // The parser has already decoded the body.
        String body = msg.body != null ? msg.body.trim() : "";

        // clean text version
        String bodyText = msg.isHtml ? stripHtml(body) : body;

        Map<String,Object> m = new LinkedHashMap<>();

        // ================= BASIC INFO =================
        m.put("id", i);

        m.put("from",
                msg.from != null && !msg.from.isEmpty() ? msg.from : "Unknown");

        m.put("to",
                msg.to != null ? msg.to : "");

        m.put("cc",
                msg.cc != null ? msg.cc : "");

        m.put("subject",
                msg.subject != null && !msg.subject.isEmpty()
                ? msg.subject : "(No Subject)");

        m.put("date",
                msg.date != null ? msg.date : "");

        // ================= BODY INFO =================
        m.put("isHtml", msg.isHtml);

        m.put("body", body);          // FULL HTML (if HTML) OR TEXT
        m.put("bodyText", bodyText);  // plain text version

        // ================= ATTACHMENTS =================
        m.put("attachments", buildAttachList(msg));

        // Counts only msg.attachments. Files added from cidMap show up in the attachments list but
        // not in this count, which the withAttachments filter reads.
        m.put("attachCount",
                msg.attachments != null ? msg.attachments.size() : 0);

        // ================= META =================
        m.put("size", estimateSize(msg));

        m.put("read", false);

        return m;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private FolderInfo findFolderInParser(PegasusParser parser, String code) {
        // Ignores case and returns the first match in the order getFolders iterates.
        for (Map.Entry<String, FolderInfo> e : parser.getFolders().entrySet())
            if (e.getKey().equalsIgnoreCase(code)) return e.getValue();
        return null;
    }

   
    /**
     * Every configured criterion must pass. Unset or blank criteria are skipped, and a null filter
     * object accepts every message.
     */
    private boolean passesFilter(Map<String, Object> email,
                                  ConversionOptions.Filters f) {
        if (f == null) return true;

        // Both sides are ISO yyyy-MM-dd strings, so string order matches calendar order, and both
        // bounds are inclusive. If any bound is set, a message whose date cannot be parsed is
        // rejected, while a bound that cannot be parsed is ignored.
        if (f.getDateFrom() != null || f.getDateTo() != null) {
            String isoDate  = extractIsoDate(str(email, "date", ""));
            String fromDate = normalizeFilterDate(f.getDateFrom());
            String toDate   = normalizeFilterDate(f.getDateTo());
            if (isoDate == null) return false;
            if (fromDate != null && isoDate.compareTo(fromDate) < 0) return false;
            if (toDate   != null && isoDate.compareTo(toDate)   > 0) return false;
        }

        // Substring match, ignoring case, against the whole From value, display name included.
        if (f.getSender() != null && !f.getSender().isBlank())
            if (!str(email, "from", "").toLowerCase()
                    .contains(f.getSender().toLowerCase())) return false;

        if (f.getSubject() != null && !f.getSubject().isBlank())
            if (!str(email, "subject", "").toLowerCase()
                    .contains(f.getSubject().toLowerCase())) return false;

        Object countObj = email.get("attachCount");
        int attachCount = (countObj instanceof Number n) ? n.intValue() : 0;

        if (Boolean.TRUE.equals(f.getWithAttachments()) && attachCount == 0)
            return false;

        // buildEmailMap always stores read as false, so with the maps built here this check never
        // rejects a message.
        if (Boolean.TRUE.equals(f.getUnreadOnly())) {
            Object r = email.get("read");
            boolean isRead =
                    r instanceof Boolean b ? b
                    : r instanceof Number n ? n.intValue() != 0
                    : r instanceof String s && (s.equalsIgnoreCase("true") || s.equals("1"));
            if (isRead) return false;
        }

        if (f.getSizeFilter() != null && !f.getSizeFilter().isBlank()) {
            Object sizeObj = email.get("size");
            long size = (sizeObj instanceof Number n) ? n.longValue() : 0L;
            // Sizes are in bytes: small is above 0 and under 100 KiB, medium is 100 KiB up to
            // under 1 MiB, and large is 1 MiB or more. For example, 150,000 falls in medium, and a
            // size of 0 fails small. An unrecognized value passes everything.
            boolean pass = switch (f.getSizeFilter()) {
                case "small"  -> size > 0 && size < 100 * 1024;
                case "medium" -> size >= 100 * 1024 && size < 1024 * 1024;
                case "large"  -> size >= 1024 * 1024;
                default       -> true;
            };
            if (!pass) return false;
        }

        if (f.getKeywords() != null && !f.getKeywords().isEmpty()) {
            // Each keyword entry must match. A missing field means subject, and an unknown field
            // also falls back to subject; entries with a blank value are ignored.
            for (Map<String, String> kw : f.getKeywords()) {
                String field = kw.getOrDefault("field", "subject");
                String val   = kw.getOrDefault("val",   "").toLowerCase();
                if (val.isBlank()) continue;

                String target = switch (field) {
                    case "from"    -> str(email, "from",        "").toLowerCase();
                    case "to"      -> str(email, "to",          "").toLowerCase();
                    // Body keywords search the plain-text version first and use the raw body only
                    // when bodyText is blank.
                    case "body"    -> str(email, "bodyText",
                                          str(email, "body",    "")).toLowerCase();
                    default        -> str(email, "subject",     "").toLowerCase();
                };

                if (!target.contains(val)) return false;
            }
        }

        return true;
    }

    /**
     * File mode builds at most one task from currentFilePath. Folder mode builds one task per
     * selected code, in the order selected, all on sourceFolder.
     */
    private List<FolderTask> resolveTasks(
            Map<String, Object> job, String sourceMode, String sourceFolder) {
        List<FolderTask> tasks = new ArrayList<>();

        if ("file".equals(sourceMode)) {
            String fp = str(job, "currentFilePath");
            if (!fp.isBlank()) {
                File f = new File(fp);
                // For example, "inbox.pmm" becomes "INBOX" and serves as both code and name. The
                // file's parent directory is the path the parser opens.
                String code = f.getName().toUpperCase().replace(".PMM", "");
                tasks.add(new FolderTask(f.getParent(), code, code));
            }
            return tasks;
        }

        @SuppressWarnings("unchecked")
        List<String> selected =
                (List<String>) job.getOrDefault("selectedFolders", List.of());

        try {
            Map<String, Object> structure =
                    pegasusService.parseFolderStructure(sourceFolder);

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> all =
                    (List<Map<String, Object>>) structure.get("folders");

            Map<String, String> nameMap = new HashMap<>();
            // Maps folder codes to display names. String.valueOf turns a missing code or name into
            // the text "null".
            if (all != null) all.forEach(f ->
                    nameMap.put(String.valueOf(f.get("code")),
                                String.valueOf(f.get("name"))));

            for (String code : selected)
                tasks.add(new FolderTask(sourceFolder, code,
                        nameMap.getOrDefault(code, code)));

        } catch (Exception e) {
            // If the folder structure cannot be read, the codes themselves are used as names, so
            // selected folders are still converted.
            for (String code : selected)
                tasks.add(new FolderTask(sourceFolder, code, code));
        }
        return tasks;
    }

   
    /**
     * Skips null or blank values. A header line of up to 998 characters is written unchanged. A
     * longer one is folded at the last space at or before index 76, and each continuation line
     * starts with a tab.
     */
    private void writeHeader(BufferedWriter w, String name, String value)
            throws IOException {
        if (value == null || value.isBlank()) return;
        String line = name + ": " + value;
        if (line.length() <= 998) { w.write(line); w.newLine(); return; }
        while (line.length() > 76) {
            int cut = line.lastIndexOf(' ', 76);
            // If no usable space lies past the "Name: " prefix, the line is cut hard at 76
            // characters.
            if (cut <= name.length() + 2) cut = 76;
            w.write(line.substring(0, cut));
            w.newLine();
            w.write("\t");
            line = line.substring(cut).stripLeading();
        }
        if (!line.isBlank()) { w.write(line); w.newLine(); }
    }

  
    /**
     * Prefixes '>' to any body line starting "From " so mbox readers don't take it for a
     * separator. Because split keeps trailing empty strings, a body ending in '\n' comes out with
     * one more '\n'.
     */
    private String escapeMboxFromLines(String body) {
        if (body == null || body.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(body.length() + 32);
        for (String line : body.split("\n", -1)) {
            if (line.startsWith("From ")) sb.append('>');
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

 
    /**
     * Encodes UTF-8 bytes as quoted-printable. '=', control bytes (tab included) and bytes above
     * 126 become =XX; carriage returns are dropped and line feeds kept. A soft break "=\n" goes in
     * before a line would pass 75 characters; for example, "é" becomes "=C3=A9".
     */
    private String encodeQuotedPrintable(String input) {
        if (input == null || input.isEmpty()) return "";
        byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        int lineLen = 0;
        for (byte b : bytes) {
            int c = b & 0xFF;
            String enc;
            if (c == '\n') { sb.append('\n'); lineLen = 0; continue; }
            if (c == '\r') { continue; }
            enc = (c == '=' || c < 32 || c > 126)
                    ? String.format("=%02X", c)
                    : String.valueOf((char) c);
            if (lineLen + enc.length() > 75) { sb.append("=\n"); lineLen = 0; }
            sb.append(enc);
            lineLen += enc.length();
        }
        return sb.toString();
    }

   
    /**
     * Accepts only the "EEE MMM dd HH:mm:ss z yyyy" form and keeps the message's own local time
     * with the zone dropped. Any other input gives the current local time.
     */
    private String toMboxDate(String dateStr) {
        if (dateStr != null && !dateStr.isBlank()) {
            try {
                ZonedDateTime zdt = ZonedDateTime.parse(
                        dateStr.trim(),
                        new DateTimeFormatterBuilder()
                                .parseCaseInsensitive()
                                .appendPattern("EEE MMM dd HH:mm:ss z yyyy")
                                .toFormatter(Locale.ENGLISH));
                return zdt.format(MBOX_DATE_FMT);
            } catch (Exception ignored) {}
        }
        return LocalDateTime.now().format(MBOX_DATE_FMT);
    }

    private String extractBareAddress(String from) {
        if (from == null || from.isBlank()) return "unknown@unknown.com";
        int lt = from.indexOf('<'), gt = from.indexOf('>');
        if (lt >= 0 && gt > lt) return from.substring(lt + 1, gt).trim();
        String clean = from.trim();
        return clean.contains("@") ? clean : "unknown@unknown.com";
    }

   
    /**
     * Builds attachment entries from the attachment paths first, then adds inline files from
     * cidMap that exist and are not already listed. Duplicates are found by comparing filePath
     * values as stored.
     */
    private List<Map<String, Object>> buildAttachList(EmailMessage msg) {
        List<Map<String, Object>> list = new ArrayList<>();

        if (msg.attachments != null) {
            for (String path : msg.attachments) {
                File f = new File(path);
                String name = f.getName();
                int idx = name.indexOf('_');
                // A stored file name whose first '_' sits beyond index 30 loses everything up to
                // and including that '_'. For example, a 31-character prefix followed by
                // "_report.pdf" becomes "report.pdf", while a shorter prefix is kept.
                if (idx > 30 && idx < name.length() - 1)
                    name = name.substring(idx + 1);

                Map<String, Object> att = new LinkedHashMap<>();
                att.put("name",     name);
                // -1 marks a path that does not exist. saveAttachments then gets null bytes from
                // resolveAttachBytes and skips the file.
                att.put("size",     f.exists() ? f.length() : -1);
                att.put("filePath", path);   
                list.add(att);
            }
        }

        if (msg.cidMap != null) {
            for (Map.Entry<String, String> e : msg.cidMap.entrySet()) {
                File f = new File(e.getValue());
                if (!f.exists()) continue;
                String fp = f.getAbsolutePath();
                boolean dup = list.stream()
                        .anyMatch(m -> fp.equals(m.get("filePath")));
                if (dup) continue;

                String name = f.getName();
                int idx = name.indexOf('_');
                if (idx > 30 && idx < name.length() - 1)
                    name = name.substring(idx + 1);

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
     * Tries the stored path, then the path with <>"[] replaced by '_', then the same directory
     * with the bare name raw, with those characters replaced, and sanitized. The first existing
     * file is returned, and null means nothing was found or readable.
     */
    private byte[] resolveAttachBytes(Object att) {
        try {
            if (!(att instanceof Map<?, ?> m)) return null;

            Object fp = m.get("filePath");
            if (fp == null) return null;

            String raw = fp.toString();

            try {
                Path p = Paths.get(raw);
                if (Files.exists(p)) return readFile(p);
            } catch (Exception ignored) {}

            try {
                String safe = raw.replaceAll("[<>\"\\[\\]]", "_");
                Path p = Paths.get(safe);
                if (Files.exists(p)) return readFile(p);

                String dir = p.getParent() != null
                        ? p.getParent().toString() : ".";
                int sep = Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\'));
                String rawName = sep >= 0 ? raw.substring(sep + 1) : raw;

                for (String candidate : new String[]{
                        rawName,
                        rawName.replaceAll("[<>\"\\[\\]]", "_"),
                        sanitizeName(rawName)}) {
                    if (candidate == null || candidate.isBlank()) continue;
                    try {
                        Path cp = Paths.get(dir, candidate);
                        if (Files.exists(cp)) return readFile(cp);
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}

        } catch (Exception ignored) {}
        return null;
    }

    private byte[] readFile(Path path) {
        try {
            // Files over 10,000,000 bytes are not read. The null result makes saveAttachments skip
            // them.
            if (Files.size(path) > 10_000_000) return null;
            return Files.readAllBytes(path);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Accepts either a plain name or a map with "name". Anything blank or of another type becomes
     * "attachment".
     */
    private String resolveAttachDisplayName(Object att) {
        if (att instanceof String s) return s.isBlank() ? "attachment" : s;
        if (att instanceof Map<?, ?> m) {
            Object n = m.get("name");
            return (n != null && !n.toString().isBlank())
                    ? n.toString() : "attachment";
        }
        return "attachment";
    }

    /**
     * Accepts only ISO yyyy-MM-dd. Anything else becomes null, which passesFilter treats as an
     * unset bound.
     */
    private String normalizeFilterDate(String d) {
        if (d == null || d.isBlank()) return null;
        try { return LocalDate.parse(d).toString(); }
        catch (Exception ignored) { return null; }
    }

    /**
     * Same pattern as toMboxDate. The calendar date is taken in the message's own zone, with no
     * conversion.
     */
    private String extractIsoDate(String dateStr) {
        if (dateStr == null || dateStr.isBlank()) return null;
        try {
            return ZonedDateTime.parse(dateStr.trim(),
                    new DateTimeFormatterBuilder()
                            .parseCaseInsensitive()
                            .appendPattern("EEE MMM dd HH:mm:ss z yyyy")
                            .toFormatter(Locale.ENGLISH))
                    .toLocalDate().toString();
        } catch (Exception ignored) { return null; }
    }

    /**
     * Turns <br> and closing block tags into newlines, removes every other tag, decodes the common
     * entities and folds whitespace runs. For example, "a<br><br>b" becomes "a\n\nb", which folds
     * to "a b".
     */
    private String stripHtml(String html) {
        if (html == null || html.isEmpty()) return "";
        String s = html.replaceAll("(?i)<br\\s*/?>" , "\n")
                       .replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n");
        s = HTML_TAG.matcher(s).replaceAll("");
        return MULTI_SPACE.matcher(
                s.replace("&nbsp;", " ").replace("&amp;",  "&")
                 .replace("&lt;",   "<").replace("&gt;",   ">")
                 .replace("&quot;", "\"").replace("&#39;", "'"))
                .replaceAll(" ").trim();
    }

    /**
     * Adds the body's character count to the byte sizes of the attachment files that exist. Inline
     * cidMap files are not included.
     */
    private long estimateSize(EmailMessage msg) {
        long s = msg.body != null ? msg.body.length() : 0;
        if (msg.attachments != null) {
            for (String p : msg.attachments) {
                File f = new File(p);
                if (f.exists()) s += f.length();
            }
        }
        return s;
    }

    /**
     * Replaces characters not allowed in file names, and square brackets, with '_', merges runs of
     * '_', and strips '_', whitespace and dots from both ends. For example, "Re: [Fwd] Q1?"
     * becomes "Re_ _Fwd_ Q1". A name made only of such characters comes back empty.
     */
    private String sanitizeName(String name) {
        if (name == null || name.isBlank()) return "untitled";
        return name.replaceAll("[\\\\/:*?\"<>|\\t\\r\\n]", "_")
                   .replaceAll("[\\[\\]]", "_")
                   .replaceAll("_+", "_")
                   .replaceAll("^[_\\s.]+|[_\\s.]+$", "")
                   .trim();
    }
    
    

    private String str(Map<String, Object> m, String key) { return str(m, key, ""); }
    /**
     * Uses toString on any stored value, so the Integer id comes back as digits. A null or blank
     * value gives def.
     */
    private String str(Map<String, Object> m, String key, String def) {
        Object v = m.get(key);
        return v != null && !v.toString().isBlank() ? v.toString() : def;
    }
}
