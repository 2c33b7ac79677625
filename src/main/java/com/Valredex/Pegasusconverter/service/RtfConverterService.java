/*
 * Turns mail folders, read through parsers from the Pegasus service, into one RTF document per
 * message, with attachment copies written beside them. convert resolves the job map into folder
 * tasks and sums a rough message count for progress. It then hands each task to convertFolder,
 * which loads, filters, names and writes every message through writeRtf and releases the folder
 * afterwards. Counts are kept in locals and on the shared progress state, and cancellation is
 * checked between folders and before each message. format and saveFormat are overridable hooks, so
 * a subclass can reuse the whole pipeline for another Aspose.Words output format.
 */
package com.Valredex.Pegasusconverter.service;

import com.Valredex.Pegasusconverter.modal.ConversionOptions;
import com.Valredex.Pegasusconverter.modal.EmailMessage;
import com.Valredex.Pegasusconverter.modal.FolderInfo;
import com.aspose.email.Attachment;
import com.aspose.email.MailAddress;
import com.aspose.email.MailMessage;
import com.aspose.email.MhtSaveOptions;
import com.aspose.email.SaveOptions;
import com.aspose.words.Document;
import com.aspose.words.LoadFormat;
import com.aspose.words.LoadOptions;
import com.aspose.words.SaveFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Date;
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

/**
 * No per-job data lives in fields: counters sit in locals and in the progress state found by
 * jobId, so concurrent jobs share only the injected services.
 */
@Service
public class RtfConverterService {

    /**
     * Supplies parsers looked up by folder path, evicts them by the same path, and lists the
     * folder structure used for display names.
     */
    @Autowired private PegasusService pegasusService;
    @Autowired private LicenseService licenseService;

    /**
     * folderPath is the directory the parser is opened on, folderCode picks a folder inside it
     * (matched case-insensitively), and folderName names the output sub-folder and log lines.
     */
    private record FolderTask(String folderPath, String folderCode, String folderName) {}

    /**
     * stopped tells convert that the user halted inside this folder, so no further folders are
     * started.
     */
    private record FolderResult(int converted, int skipped, int errors, boolean stopped) {}

    /**
     * log is the progress state's log list as it stood when the job ended.
     */
    public record ConversionResult(int converted, int skipped, int errors, String outputPath, List<String> log) {}

    /** The format's name; it also names the default output folder and, lower-cased, the file extension. */
    protected String format() { return "RTF"; }

    /** The Aspose.Words save format the MHTML rendering is saved in. */
    protected int saveFormat() { return SaveFormat.RTF; }

    @SuppressWarnings("unchecked")
    public ConversionResult convert(Map<String, Object> job) {
        String jobId = str(job, "jobId");
        String sourceMode = str(job, "sourceMode");
        String sourceFolderPath = str(job, "sourceFolderPath");
        String destPath = str(job, "destPath");

        String customFolder = str(job, "customFolderName");

        ConversionOptions.Filters filters = (ConversionOptions.Filters) job.get("filters");
        ConversionOptions.MigrationOptions migOpts = (ConversionOptions.MigrationOptions) job.get("migrationOptions");

        // A blank custom name gives "PegasusExport_RTF" for this class; "My/Mail" is sanitized to
        // "My_Mail".
        String outputFolderName = (customFolder != null && !customFolder.isBlank())
                ? sanitizeName(customFolder)
                : "PegasusExport_" + format();
        Path outputRoot = Paths.get(destPath, outputFolderName);

        List<FolderTask> tasks = resolveTasks(job, sourceMode, sourceFolderPath);

        // This first pass only sizes the progress bar, and a folder that cannot be parsed just
        // adds nothing. convertFolder calls getOrCreateParser again and only parses when the
        // parser's folder map is empty.
        int grandTotal = 0;
        for (FolderTask t : tasks) {
            try {
                PegasusParser p = pegasusService.getOrCreateParser(t.folderPath());
                if (p.getFolders().isEmpty()) p.parse();
                FolderInfo fi = findFolderInParser(p, t.folderCode());
                if (fi != null) grandTotal += p.getMailCountFast(fi.pmiFile);
            } catch (Exception ignored) {}
        }

        // The progress state is registered under jobId, the same key every later cancellation
        // check uses.
        ProgressTracker.ProgressState ps = ProgressTracker.create(jobId, grandTotal, format(), outputRoot.toString());
        ps.addLog("🚀 " + format() + " conversion started — ~" + grandTotal + " emails across " + tasks.size() + " folder(s)");

        int converted = 0, skipped = 0, errors = 0;

        try {
            for (FolderTask task : tasks) {

                // Checked before each folder. The ps totals are assigned rather than added to,
                // because they must equal the sums already collected from finished folders.
                if (ProgressTracker.isCancelled(jobId)) {
                    ps.addLog("⊘ Stopped by user.");
                    ps.converted = converted;
                    ps.skipped = skipped;
                    ps.errors = errors;
                    ps.done = true;
                    ps.currentFile = "Stopped";
                    return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
                }

                try {
                    // Each folder's counts are added to the job totals whether it finished or was
                    // stopped.
                    FolderResult fr = convertFolder(task, outputRoot, filters, migOpts, ps, jobId);
                    converted += fr.converted();
                    skipped += fr.skipped();
                    errors += fr.errors();

                    // A second check is needed because a cancel can arrive while the last messages
                    // of a folder are written, after that folder's own checks have passed.
                    if (ProgressTracker.isCancelled(jobId)) {
                        ps.converted = converted;
                        ps.skipped = skipped;
                        ps.errors = errors;
                        ps.done = true;
                        ps.currentFile = "Stopped";
                        ps.addLog("⊘ Stopped by user after folder [" + task.folderCode() + "]");
                        return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
                    }

                    // convertFolder has already logged where it stopped, so only the totals and
                    // the done flag are set here.
                    if (fr.stopped()) {
                        ps.converted = converted;
                        ps.skipped = skipped;
                        ps.errors = errors;
                        ps.done = true;
                        ps.currentFile = "Stopped";
                        return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
                    }
                } catch (Exception e) {
                    // Failures such as parsing or creating the output directory cost one error for
                    // the whole folder, and the loop goes on with the next task.
                    errors++;
                    ps.errors++;
                    ps.addLog("❌ Folder [" + task.folderCode() + "]: " + e.getMessage());
                }
            }

        } catch (Exception e) {
            // Reached only by exceptions thrown outside the per-folder catch.
            ps.addLog("❌ Fatal: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // finally also runs after the early returns above. Those set done first, so the
            // Finished line is written only for a run that went through every task or failed
            // fatally.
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

    /**
     * Converts one folder and reports its counts. Pausing and stopping are decided per message by
     * ProgressTracker.checkPauseOrCancel, and the folder's memory is released by cleanupFolder on
     * both the normal and the stopped path.
     */
    private FolderResult convertFolder(FolderTask task, Path outputRoot,
            ConversionOptions.Filters filters, ConversionOptions.MigrationOptions migOpts,
            ProgressTracker.ProgressState ps, String jobId) throws Exception {

        PegasusParser parser = pegasusService.getOrCreateParser(task.folderPath());
        if (parser.getFolders().isEmpty())
            parser.parse();
        // The folder's messages are loaded before they are read from folder.messages below.
        parser.loadFolderMessages(task.folderCode());

        FolderInfo folder = findFolderInParser(parser, task.folderCode());
        // An unknown code yields an empty result rather than an error, so convert simply moves on.
        if (folder == null) {
            ps.addLog("⚠️ Folder not found: " + task.folderCode());
            return new FolderResult(0, 0, 0, false);
        }

        // With folder structure kept, each folder gets its own sanitized sub-folder, so "Sent/Old"
        // writes into "Sent_Old".
        Path folderOut = (migOpts != null && migOpts.isMaintainFolderStructure())
                ? outputRoot.resolve(sanitizeName(task.folderName()))
                : outputRoot;
        Files.createDirectories(folderOut);

        // This one flag stops both embedding attachments in the RTF and writing loose copies.
        boolean skipAttachmentFiles = migOpts != null && migOpts.isSkipAttachmentFiles();
        int converted = 0, skipped = 0, errors = 0;
        // Counts each base file name within this folder only, so a repeated subject gains a count
        // suffix.
        Map<String, Integer> nameCount = new HashMap<>();
        Set<Integer> failedEmails = new HashSet<>();
        // The demo cap applies per folder, so a job of three folders can convert up to 50 messages
        // from each.
        int demoLimit = Integer.MAX_VALUE;
        if (LicenseService.isDemo()) {
            demoLimit = 50;
            ps.addLog("⚠️ Demo mode: Only first 50 emails per folder will be converted.");
        }
        ps.addLog("📧 Found " + folder.messages.size() + " emails in: " + task.folderName());

        for (int i = 0; i < folder.messages.size(); i++) {

            // A true result means stop. The message at index i has not been touched yet, and
            // cleanup still runs so the parser and bodies are released.
            if (ProgressTracker.checkPauseOrCancel(jobId, ps)) {
                ps.addLog("⊘ Stopped by user at email #" + i + " in [" + task.folderName() + "]");
                ps.converted += converted;
                ps.skipped += skipped;
                ps.errors += errors;
                ps.done = true;
                ps.currentFile = "Stopped";
                cleanupFolder(parser, task, folder);
                return new FolderResult(converted, skipped, errors, true);
            }

            // The cap counts message indexes, including ones skipped by filters. With 120
            // messages, reaching i = 50 adds 70 to skipped and ends the loop.
            if (i >= demoLimit) {
                int remaining = (folder.messages.size()) - i;
                ps.skipped += remaining;
                skipped += remaining;
                ps.addLog("🔒 Demo limit reached. " + remaining
                        + " email(s) skipped. Upgrade to convert all emails.");
                break;
            }

            EmailMessage msg = folder.messages.get(i);

            if (failedEmails.contains(i)) {
                continue;
            }

            try {
                // Bodies are loaded one message at a time just before use and dropped in the
                // finally block below.
                parser.loadBodyForMessage(msg);
                Map<String, Object> email = buildEmailMap(msg, i);

                // Filters run after the body is loaded, because a keyword on the "body" field
                // searches the loaded text.
                if (filters != null && !passesFilter(email, filters)) {
                    skipped++;
                    ps.skipped++;
                    ps.addLog("⊘ Skipped (filter): " + str(email, "subject", "(no subject)"));
                    continue;
                }

                // Trace: subject "Hello" at index 3 gives "Hello_3". A second "Hello" at index 7
                // counts 2 and becomes "Hello_2", then "Hello_2_7".
                String fileName = buildFileName(email, migOpts, i);
                int cnt = nameCount.merge(fileName, 1, Integer::sum);
                if (cnt > 1) {
                    fileName = fileName + "_" + cnt;
                }
                fileName = sanitizeName(fileName) + "_" + i;
                // Without folder structure, every folder writes into the same output root: a name
                // already there takes a further numeric suffix, "Hello_3_1", "Hello_3_2", ...
                String baseName = fileName;
                for (int c = 1; Files.exists(folderOut.resolve(fileName + "." + format().toLowerCase())); c++)
                    fileName = baseName + "_" + c;

                // The extension is format() lower-cased, ".rtf" here.
                Path rtfPath = folderOut.resolve(fileName + "." + format().toLowerCase());
                ps.currentFile = fileName + "." + format().toLowerCase();
                ps.addLog("✓ Converting: " + str(email, "subject", "(no subject)"));

                // writeRtf throws when saving fails, and that throw is what makes this message
                // count as an error instead of a conversion.
                writeRtf(email, rtfPath, skipAttachmentFiles, ps);

                converted++;
                ps.converted++;

            } catch (Exception e) {
                // One failing message is logged and counted, and the loop continues with the next
                // index.
                failedEmails.add(i);
                errors++;
                ps.errors++;
                ps.addLog("❌ Skipped permanently Email #" + i + ": " + e.getMessage());
            } finally {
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

        cleanupFolder(parser, task, folder);

        ps.addLog("📁 [" + task.folderName() + "] converted=" + converted
                + " skipped=" + skipped + " errors=" + errors);
        return new FolderResult(converted, skipped, errors, false);
    }

    /**
     * Each step has its own try, so a failure in one does not skip the rest. Evicting the parser
     * means a later task on the same path goes through getOrCreateParser again. System.gc is only
     * a request to the JVM.
     */
    private void cleanupFolder(PegasusParser parser, FolderTask task, FolderInfo folder) {
        try {
            parser.evictFolderBodies(task.folderCode());
        } catch (Exception ignored) {}
        try {
            folder.messages.clear();
        } catch (Exception ignored) {}
        try {
            pegasusService.evictParser(task.folderPath());
        } catch (Exception ignored) {}
        System.gc();
    }

    /**
     * Flattens a message into the string-keyed map that both passesFilter and writeRtf read. A
     * missing sender becomes "Unknown" and a missing subject "(No Subject)". read is always false,
     * so the unread-only filter lets every message built here through.
     */
    private Map<String, Object> buildEmailMap(EmailMessage msg, int i) {
        String body = (msg.body != null) ? msg.body.trim() : "";
        // HTML bodies get a tag-stripped copy for keyword search, while plain bodies serve as
        // their own text.
        String bodyText = msg.isHtml ? stripHtml(body) : body;

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", i);
        m.put("from", (msg.from != null && !msg.from.isEmpty()) ? msg.from : "Unknown");
        m.put("to", msg.to != null ? msg.to : "");
        m.put("cc", msg.cc != null ? msg.cc : "");
        m.put("subject", (msg.subject != null && !msg.subject.isEmpty()) ? msg.subject : "(No Subject)");
        m.put("date", msg.date != null ? msg.date : "");
        m.put("isHtml", msg.isHtml);
        m.put("body", body);
        m.put("bodyText", bodyText);
        m.put("attachments", buildAttachList(msg));
        // attachCount counts only msg.attachments, so inline cid files listed in "attachments" do
        // not affect the with/without-attachment filters.
        m.put("attachCount", msg.attachments != null ? msg.attachments.size() : 0);
        m.put("size", estimateSize(msg));
        m.put("read", false);
        return m;
    }

    @SuppressWarnings("unchecked")
    private void writeRtf(Map<String, Object> email, Path rtfPath,
            boolean skipAttachmentFiles, ProgressTracker.ProgressState ps) throws Exception {

        MailMessage mail = new MailMessage();

        mail.setSubject(str(email, "subject", "(No Subject)"));

        // extractEmail returns a fallback address instead of throwing, so the catch is reached
        // only when MailAddress rejects the extracted values.
        String fromRaw = str(email, "from", "unknown@unknown.com");
        try {
            mail.setFrom(new MailAddress(
                    extractEmail(fromRaw),
                    extractName(fromRaw)));
        } catch (Exception e) {
            ps.addLog("⚠️ Invalid FROM → fallback used: " + fromRaw);
            mail.setFrom(new MailAddress(
                    "no-reply@converter.com",
                    "Unknown"));
        }

        String to = str(email, "to", "");
        if (!to.isBlank()) {
            // Each comma- or semicolon-separated part is added on its own; a part that MailAddress
            // rejects is dropped without a log line.
            for (String addr : to.split("[,;]")) {
                addr = addr.trim();
                if (!addr.isBlank()) {
                    try {
                        mail.getTo().addMailAddress(
                                new MailAddress(
                                        extractEmail(addr),
                                        extractName(addr)));
                    } catch (Exception ignored) {}
                }
            }
        }

        String cc = str(email, "cc", "");
        if (!cc.isBlank()) {
            for (String addr : cc.split("[,;]")) {
                addr = addr.trim();
                if (!addr.isBlank()) {
                    try {
                        mail.getCC().addMailAddress(
                                new MailAddress(
                                        extractEmail(addr),
                                        extractName(addr)));
                    } catch (Exception ignored) {}
                }
            }
        }

        // A date that matches no pattern ends up as the current time, because parseDate itself
        // falls back to new Date().
        String dateStr = str(email, "date", "");
        Date parsedDate = null;
        try {
            parsedDate = parseDate(dateStr);
        } catch (Exception ignored) {}

        if (parsedDate == null) {
            parsedDate = new Date();
        }

        mail.setDate(parsedDate);

        boolean isHtml = Boolean.TRUE.equals(email.get("isHtml"));
        if (isHtml) {
            String htmlBody = str(email, "body", "");
            // An empty HTML body is replaced with a minimal document so the MHTML rendering still
            // has a body.
            mail.setHtmlBody(htmlBody.isBlank() ? "<html><body></body></html>" : htmlBody);
        } else {
            // Plain mails prefer bodyText and fall back to body when bodyText is blank.
            mail.setBody(str(email, "bodyText", str(email, "body", "")));
        }

        List<Map<String, Object>> atts = (List<Map<String, Object>>) email.get("attachments");
        // Attachments are read whole from their disk paths into memory. Entries without a path or
        // whose file is gone are skipped, and any read failure drops just that attachment.
        if (atts != null && !skipAttachmentFiles) {

            for (Map<String, Object> att : atts) {
                try {

                    Object fp = att.get("filePath");
                    if (fp == null) {
                        continue;
                    }

                    File f = new File(fp.toString().trim());
                    if (!f.exists() || !f.isFile()) {
                        continue;
                    }

                    // The display name from the map wins, and the on-disk file name is used when
                    // it is blank.
                    String name = (att.get("name") != null && !att.get("name").toString().isBlank())
                            ? att.get("name").toString()
                            : f.getName();
                    byte[] bytes = Files.readAllBytes(f.toPath());
                    mail.getAttachments().addItem(
                            new Attachment(new ByteArrayInputStream(bytes), name));

                } catch (Exception ignored) {}
            }
        }

        try {

            // The mail is rendered to MHTML first, then loaded by Aspose.Words and saved as RTF
            ByteArrayOutputStream mhtmlStream
                    = new ByteArrayOutputStream();

            MhtSaveOptions saveOptions
                    = SaveOptions.getDefaultMhtml();

            // Attachments are left out of the MHTML, and copies go to disk through
            // saveAttachmentsLocal instead.
            saveOptions.setSaveAttachments(false);

            mail.save(mhtmlStream, saveOptions);

            LoadOptions loadOptions = new LoadOptions();
            loadOptions.setLoadFormat(LoadFormat.MHTML);

            Document doc = new Document(
                    new ByteArrayInputStream(
                            mhtmlStream.toByteArray()),
                    loadOptions);

            // saveFormat() is the hook that lets a subclass keep this pipeline and change only the
            // output format.
            doc.save(rtfPath.toString(), saveFormat());

            ps.addLog("💾 Saved: " + rtfPath.getFileName());

            if (atts != null && !skipAttachmentFiles) {

                // The mail file name minus its extension names the attachment sub-folder, so
                // "Hello_3.rtf" gives "Hello_3".
                saveAttachmentsLocal(
                        email,
                        rtfPath.getParent(),
                        rtfPath.getFileName()
                                .toString()
                                .replace("." + format().toLowerCase(), ""));
            }

        } catch (Exception e) {

            // Exceptions from saveAttachmentsLocal land here too and are rethrown, so
            // convertFolder records the message as an error.
            ps.addLog("❌ " + format() + " save failed: " + e.getMessage());

            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    private void saveAttachmentsLocal(Map<String, Object> email, Path folderOut, String mailFileName) {

        List<?> attachments = (List<?>) email.get("attachments");
        if (attachments == null || attachments.isEmpty()) {
            return;
        }

        Path attachmentsRoot = folderOut.resolve("attachments");

        try {

            // A lone attachment goes straight into attachments/, while several go into a
            // sub-folder named after the mail file. Missing files are skipped; a failure to write
            // one is thrown.
            if (attachments.size() == 1) {

                Files.createDirectories(attachmentsRoot);

                Object att = attachments.get(0);
                String name = sanitizeName(resolveAttachName(att));

                byte[] data = resolveAttachBytes(att);

                if (data != null) {
                    Files.write(freePath(attachmentsRoot, name), data);
                }

            } else {

                Path mailAttachDir = attachmentsRoot.resolve(sanitizeName(mailFileName));

                Files.createDirectories(mailAttachDir);

                for (Object att : attachments) {

                    String name = sanitizeName(resolveAttachName(att));
                    byte[] data = resolveAttachBytes(att);

                    if (data != null) {
                        Files.write(freePath(mailAttachDir, name), data);
                    }
                }
            }

        } catch (Exception e) {
            // The mail counts as an error so the missing files are seen.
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

    /**
     * Anything that is not a map, or has no name, is called "attachment" before sanitizing.
     */
    private String resolveAttachName(Object att) {
        if (att instanceof Map<?, ?> map) {
            return map.get("name") != null ? map.get("name").toString() : "attachment";
        }
        return "attachment";
    }

    /**
     * Returns null for a missing path, a missing file or a read error, and the caller then writes
     * nothing for that entry.
     */
    private byte[] resolveAttachBytes(Object att) {
        try {
            if (att instanceof Map<?, ?> map) {
                Object pathObj = map.get("filePath");
                if (pathObj != null) {
                    Path p = Paths.get(pathObj.toString());
                    if (Files.exists(p)) {
                        return Files.readAllBytes(p);
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Checks run in order and the first failing one returns false. Text checks are
     * case-insensitive substring matches, and every condition that is set must hold.
     */
    private boolean passesFilter(Map<String, Object> email, ConversionOptions.Filters f) {

        if (f == null) {
            return true;
        }

        if (f.getDateFrom() != null || f.getDateTo() != null) {

            // Both sides become "yyyy-MM-dd" strings, whose lexical order matches date order. A
            // message dated on either bound passes, so the range is inclusive.
            String iso = extractIsoDate(str(email, "date", ""));

            String fromIso = normalizeFilterDate(f.getDateFrom());
            String toIso = normalizeFilterDate(f.getDateTo());

            // Only a blank date gives null here; any other text yields a day, the current day when
            // it cannot be parsed. A bound that is not ISO text is ignored.
            if (iso == null) {
                return false;
            }

            if (fromIso != null && iso.compareTo(fromIso) < 0) {
                return false;
            }

            if (toIso != null && iso.compareTo(toIso) > 0) {
                return false;
            }
        }

        if (f.getSender() != null && !f.getSender().isBlank()) {

            String from = str(email, "from", "").toLowerCase();

            // The sender match runs over the whole raw From text, display name included.
            if (!from.contains(f.getSender().toLowerCase())) {
                return false;
            }
        }

        if (f.getSubject() != null && !f.getSubject().isBlank()) {

            String subj = str(email, "subject", "").toLowerCase();

            if (!subj.contains(f.getSubject().toLowerCase())) {
                return false;
            }
        }

        int attachCount = email.get("attachCount") instanceof Number n
                ? n.intValue()
                : 0;

        boolean hasAttachments = attachCount > 0;

        if (Boolean.TRUE.equals(f.getWithAttachments()) && !hasAttachments) {
            return false;
        }

        // If both attachment flags are set, no message passes.
        if (Boolean.TRUE.equals(f.getWithoutAttachments()) && hasAttachments) {
            return false;
        }

        if (Boolean.TRUE.equals(f.getUnreadOnly())) {

            Object readFlag = email.get("read");

            // Accepts a Boolean, a non-zero Number, or "true"/"1" as read; anything else counts as
            // unread.
            boolean isRead = (readFlag instanceof Boolean b)
                    ? b
                    : (readFlag instanceof Number n
                    ? n.intValue() != 0
                    : (readFlag instanceof String s
                    ? s.equalsIgnoreCase("true") || s.equals("1")
                    : false));

            if (isRead) {
                return false;
            }
        }

        if (f.getSizeFilter() != null && !f.getSizeFilter().isBlank()) {

            // size is body characters plus the bytes of attachment files on disk (see
            // estimateSize). A size of 0 fails "small", and an unknown filter name lets everything
            // pass.
            long size = email.get("size") instanceof Number n
                    ? n.longValue()
                    : 0;

            // small < 100 KB, medium < 1 MB, large >= 1 MB
            boolean pass = switch (f.getSizeFilter()) {

                case "small" ->
                    size > 0 && size < 102400;

                case "medium" ->
                    size >= 102400 && size < 1048576;

                case "large" ->
                    size >= 1048576;

                default ->
                    true;
            };

            if (!pass) {
                return false;
            }
        }

        if (f.getKeywords() != null && !f.getKeywords().isEmpty()) {

            for (Map<String, String> kw : f.getKeywords()) {

                // Each keyword must match its own field. A missing or unknown field searches the
                // subject, and a blank value is ignored.
                String field = kw.getOrDefault("field", "subject");

                String val = kw.getOrDefault("val", "").toLowerCase();

                if (val.isBlank()) {
                    continue;
                }

                String target = switch (field) {

                    case "from" ->
                        str(email, "from", "").toLowerCase();

                    case "to" ->
                        str(email, "to", "").toLowerCase();

                    case "body" ->
                        str(email, "bodyText",
                                str(email, "body", "")).toLowerCase();

                    default ->
                        str(email, "subject", "").toLowerCase();
                };

                if (!target.contains(val)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Parenthesized comments such as "(UTC)" are removed first. Patterns are tried in order with
     * lenient parsing, and the first that parses wins. A fresh SimpleDateFormat is made each time,
     * as that class is not thread-safe, and blank or unparseable input gives the current time.
     */
    private Date parseDate(String dateStr) {

        if (dateStr == null || dateStr.isBlank()) {
            return new Date();
        }

        String cleaned = dateStr.trim()
                .replaceAll("\\(.*?\\)", "")
                .trim();

        String[] patterns = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss z",
            "dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm Z",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "EEE MMM  d HH:mm:ss zzz yyyy",
            "EEE MMM dd HH:mm:ss zzz yyyy"
        };

        for (String pattern : patterns) {

            try {

                SimpleDateFormat sdf
                        = new SimpleDateFormat(pattern, Locale.ENGLISH);

                sdf.setLenient(true);

                Date d = sdf.parse(cleaned);

                if (d != null) {
                    return d;
                }

            } catch (Exception ignored) {}
        }

        return new Date();
    }

    private String normalizeFilterDate(String dateStr) {

        if (dateStr == null || dateStr.isBlank()) {
            return null;
        }

        try {
            // Accepts only ISO "yyyy-MM-dd" text; anything else becomes null and that bound is not
            // applied.
            return LocalDate.parse(dateStr).toString();
        } catch (Exception ignored) {}

        return null;
    }

    private String extractIsoDate(String dateStr) {

        if (dateStr == null || dateStr.isBlank()) {
            return null;
        }

        String cleaned = dateStr.trim()
                .replaceAll("\\(.*?\\)", "")
                .trim();

        try {

            // First tries the layout produced by Date.toString, case-insensitively, keeping the
            // day in the parsed zone.
            DateTimeFormatter fmt
                    = new DateTimeFormatterBuilder()
                            .parseCaseInsensitive()
                            .appendPattern("EEE MMM dd HH:mm:ss z yyyy")
                            .toFormatter(Locale.ENGLISH);

            return ZonedDateTime.parse(cleaned, fmt)
                    .toLocalDate()
                    .toString();

        } catch (Exception ignored) {}

        try {

            // The fallback formats in the JVM default time zone, which can differ by one day from
            // the zone in the header.
            return new SimpleDateFormat("yyyy-MM-dd")
                    .format(parseDate(cleaned));

        } catch (Exception ignored) {}

        return null;
    }

    /**
     * Returns the first address-shaped match, after dropping any "mailto:" prefix, and the
     * fallback address when none is found. The second pass searches again after removing bracketed
     * text and quotes.
     */
    private String extractEmail(String raw) {

        if (raw == null || raw.isBlank()) {
            return "unknown@unknown.com";
        }

        raw = raw.trim();

        if (raw.toLowerCase().contains("mailto:")) {
            raw = raw.substring(
                    raw.toLowerCase().indexOf("mailto:") + 7);
        }

        Matcher m
                = Pattern.compile(
                        "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}")
                        .matcher(raw);

        if (m.find()) {
            return m.group();
        }

        raw = raw.replaceAll("<[^>]*>", "")
                .replaceAll("[\"'>]", "")
                .trim();

        m = Pattern.compile(
                "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}")
                .matcher(raw);

        if (m.find()) {
            return m.group();
        }

        return "unknown@unknown.com";
    }

    /**
     * `"Sales Team" <...>` gives Sales Team. Input starting with '<' has lt = 0, so the raw text
     * is returned whole.
     */
    private String extractName(String raw) {

        if (raw == null || raw.isBlank()) {
            return "Unknown";
        }

        raw = raw.trim();

        int lt = raw.lastIndexOf('<');

        if (lt > 0) {

            return raw.substring(0, lt)
                    .trim()
                    .replaceAll("^\"|\"$", "")
                    .replaceAll("^'|'$", "");
        }

        return raw;
    }

    /**
     * Stored attachment files are listed even if missing, with size -1, while cid files are listed
     * only if present and not already listed by path. When a file name's first underscore lies
     * past index 30, the part up to it is dropped, so a 32-character prefix plus "_report.pdf"
     * shows as "report.pdf".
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
                att.put("name", name);
                att.put("size", f.exists() ? f.length() : -1L);
                att.put("filePath", path);
                list.add(att);
            }
        }
        if (msg.cidMap != null) {
            for (Map.Entry<String, String> e : msg.cidMap.entrySet()) {
                File f = new File(e.getValue());
                if (!f.exists()) continue;
                String fp = f.getAbsolutePath();
                if (list.stream().anyMatch(m -> fp.equals(m.get("filePath")))) continue;
                String name = f.getName();
                int idx = name.indexOf('_');
                if (idx > 30 && idx < name.length() - 1) name = name.substring(idx + 1);
                Map<String, Object> att = new LinkedHashMap<>();
                att.put("name", name);
                att.put("size", f.length());
                att.put("filePath", fp);
                list.add(att);
            }
        }
        return list;
    }

    /**
     * Mixes body characters with attachment bytes; cid files and missing attachment files add
     * nothing.
     */
    private long estimateSize(EmailMessage msg) {
        long s = (msg.body != null) ? msg.body.length() : 0;
        if (msg.attachments != null) {
            for (String p : msg.attachments) {
                File f = new File(p);
                if (f.exists()) s += f.length();
            }
        }
        return s;
    }

    private FolderInfo findFolderInParser(PegasusParser parser, String code) {
        for (Map.Entry<String, FolderInfo> e : parser.getFolders().entrySet()) {
            // The folder code is matched case-insensitively by a linear scan of the parser's
            // folder map.
            if (e.getKey().equalsIgnoreCase(code)) return e.getValue();
        }
        return null;
    }

    /**
     * Trace: "<p>Hi&nbsp;there</p><br>Bye" gives "Hi there\n\nBye" after tags and entities, then
     * the run of whitespace collapses, giving "Hi there Bye". &amp; is decoded before &lt;, so
     * "&amp;lt;" ends as "<".
     */
    private String stripHtml(String html) {
        if (html == null || html.isEmpty()) return "";
        return html.replaceAll("(?i)<br\\s*/?>", "\n")
                   .replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n")
                   .replaceAll("<[^>]+>", "")
                   .replace("&nbsp;", " ").replace("&amp;", "&")
                   .replace("&lt;", "<").replace("&gt;", ">")
                   .replaceAll("\\s{2,}", " ").trim();
    }

    private String buildFileName(Map<String, Object> email, ConversionOptions.MigrationOptions opts, int idx) {
        // Date naming gives "<yyyy-MM-dd>_<subject>" with the subject cut to 60 characters, or
        // "nodate_" first when the date is blank. Otherwise the subject alone is cut to 80
        // characters.
        if (opts != null && opts.isUseDateBasedNaming()) {
            String date = extractIsoDate(str(email, "date", ""));
            String subj = sanitizeName(str(email, "subject", "email"));
            if (subj.length() > 60) subj = subj.substring(0, 60);
            return (date == null ? "nodate" : date) + "_" + subj;
        }
        String subj = sanitizeName(str(email, "subject", "email_" + idx));
        return subj.length() > 80 ? subj.substring(0, 80) : subj;
    }

    private String sanitizeName(String name) {
        if (name == null || name.isBlank()) return "untitled";
        // Trace: "  [Re]: Hello?  " becomes "  _Re__ Hello_  ", runs of "_" collapse to one, and
        // leading or trailing underscores, spaces and dots go, leaving "Re_ Hello".
        return name.replaceAll("[\\\\/:*?\"<>|\\t\\r\\n]", "_")
                   .replaceAll("[\\[\\]]", "_")
                   .replaceAll("_+", "_")
                   .replaceAll("^[_\\s.]+|[_\\s.]+$", "")
                   .trim();
    }

    private String str(Map<String, Object> map, String key, String def) {
        Object v = map.get(key);
        // Blank values count as missing; non-string values are turned into text with toString.
        return (v != null && !v.toString().isBlank()) ? v.toString() : def;
    }

    private String str(Map<String, Object> map, String key) { return str(map, key, ""); }

    @SuppressWarnings("unchecked")
    private List<FolderTask> resolveTasks(Map<String, Object> job, String sourceMode, String sourceFolderPath) {
        List<FolderTask> tasks = new ArrayList<>();
        if ("file".equals(sourceMode)) {
            String filePath = str(job, "currentFilePath");
            if (!filePath.isBlank()) {
                File f = new File(filePath);
                String code = f.getName().toUpperCase().replace(".PMM", "");
                tasks.add(new FolderTask(f.getParent(), code, code));
            }
        } else {
            List<String> selected = (List<String>) job.getOrDefault("selectedFolders", List.of());
            try {
                Map<String, Object> structure = pegasusService.parseFolderStructure(sourceFolderPath);
                List<Map<String, Object>> all = (List<Map<String, Object>>) structure.get("folders");
                Map<String, String> nameMap = new HashMap<>();
                if (all != null) all.forEach(fm -> nameMap.put(String.valueOf(fm.get("code")), String.valueOf(fm.get("name"))));
                for (String code : selected) {
                    tasks.add(new FolderTask(sourceFolderPath, code, nameMap.getOrDefault(code, code)));
                }
            } catch (Exception e) {
                selected.forEach(code -> tasks.add(new FolderTask(sourceFolderPath, code, code)));
            }
        }
        return tasks;
    }
}
