/*
 * Serves the /main pages and JSON endpoints of a locally run mail converter. The flow has four
 * steps: pick a source folder or .PMM files through Swing choosers on the machine running the
 * server, load the folder structure and messages through PegasusService, choose saving options,
 * then start a conversion that runs on background threads. The steps share state through
 * HttpSession attributes. The load endpoints set "sourceMode" and the folder or file paths,
 * saving-options stores "selectedFolders", and convert reads all of these to build a job map.
 * Progress, pause, resume, cancel and open-output read or flag the ProgressTracker.map entry for
 * the job id that convert returns.
 */
package com.Valredex.Pegasusconverter.controller;

import com.Valredex.Pegasusconverter.modal.ConversionOptions;
import com.Valredex.Pegasusconverter.service.CsvConverterService;
import com.Valredex.Pegasusconverter.service.DocxConverterService;
import com.Valredex.Pegasusconverter.service.EmlConverterService;
import com.Valredex.Pegasusconverter.service.EmlxConverterService;
import com.Valredex.Pegasusconverter.service.HtmlConverterService;
import com.Valredex.Pegasusconverter.service.LicenseService;
import com.Valredex.Pegasusconverter.service.MboxConverterService;
import com.Valredex.Pegasusconverter.service.MdConverterService;
import com.Valredex.Pegasusconverter.service.MsgConverterService;
import com.Valredex.Pegasusconverter.service.PdfConverterService;
import com.Valredex.Pegasusconverter.service.PegasusService;
import com.Valredex.Pegasusconverter.service.ProgressTracker;
import com.Valredex.Pegasusconverter.service.PstConverterService;
import com.Valredex.Pegasusconverter.service.RtfConverterService;
import com.Valredex.Pegasusconverter.service.SinglePdfConvertorService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Spring creates one shared instance of this controller. Apart from the static picker flag and the
 * injected services, it keeps no state of its own, so anything specific to a user has to live in
 * the HttpSession.
 */
@Controller
@RequestMapping("/main")
public class MainController {

    /**
     * PegasusService parses folders, messages and attachments. Every other converter service below
     * is only ever called through convert(Map) with a job map built in startConversion.
     */
    @Autowired private PegasusService pegasusService;
    @Autowired private DocxConverterService docxConverterService;
    @Autowired private MdConverterService mdConverterService;
    @Autowired private HtmlConverterService htmlConverterService;
    @Autowired private EmlxConverterService emlxConverterService;
    @Autowired private CsvConverterService csvConverterService;
    @Autowired private PdfConverterService pdfConverterService;
    @Autowired private RtfConverterService rtfConverterService;
    @Autowired private EmlConverterService emlConverterService;
    @Autowired private PstConverterService pstConverterService;
    @Autowired private MsgConverterService msgConverterService;
    @Autowired private MboxConverterService mboxConverterService;
    @Autowired private SinglePdfConvertorService singlePdfConvertorService;
    /**
     * The format chosen in startConversion is checked against this service before any converter
     * thread is started.
     */
    @Autowired private LicenseService licenseService;

    /**
     * This flag is static and therefore shared by every request. The folder and multi-file pickers
     * claim it with compareAndSet and release it in finally, so at most one of those chooser
     * dialogs is open at any time.
     */
    private static final AtomicBoolean pickerOpen = new AtomicBoolean(false);

    // ── Home ──
    @GetMapping("/home")
    public String home(Model model) {
        // Only resolves the Home view name; nothing is added to the model.
        return "Home";
    }

    // ── Folder Picker ──
    @GetMapping("/select-source-folder")
    @ResponseBody
    public ResponseEntity<?> selectFolder() {
        // A one-element array lets the lambda run on the event thread write back a result, since
        // captured locals must be effectively final.
        String[] result = {""};
        // If another picker already holds the flag, this answers at once with busy:true instead of
        // queueing a second dialog.
        if (!pickerOpen.compareAndSet(false, true))
            return ResponseEntity.ok(Map.of("path", "", "invalid", List.of(), "busy", true));
        try {
            // invokeAndWait runs the dialog on the Swing event dispatch thread and blocks this
            // request thread until the dialog closes, so result[0] is final when it is read below.
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                // This applies the platform's native look and feel; if that fails, the default
                // look is kept silently.
                try { javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName()); }
                catch (Exception ignored) {}
                // A 1x1 undecorated, always-on-top frame centred on screen acts as the dialog
                // owner, so the chooser opens in front of other windows rather than behind the
                // browser.
                JFrame p = new JFrame(); p.setAlwaysOnTop(true); p.setUndecorated(true);
                p.setSize(1, 1); p.setLocationRelativeTo(null); p.setVisible(true);
                JFileChooser fc = new JFileChooser();
                fc.setDialogTitle("Select Pegasus Mail Folder");
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // Only an approved selection fills result[0]; cancelling leaves it as "".
                if (fc.showOpenDialog(p) == JFileChooser.APPROVE_OPTION) {
                    File f = fc.getSelectedFile(); if (f != null) result[0] = f.getAbsolutePath();
                }
                // The hidden owner frame is disposed once the dialog has returned, on both approve
                // and cancel.
                p.dispose();
            });
        } catch (Exception e) {
            // If opening the dialog throws, the response has the same shape as a cancel, with an
            // empty path and no invalid entries.
            e.printStackTrace();
            return ResponseEntity.ok(Map.of("path", "", "invalid", List.of()));
        } finally {
            // Running in finally releases the flag on every path, including exceptions, so later
            // picks are not answered busy forever.
            pickerOpen.set(false);
        }

        // A cancel returns an empty path with an empty invalid list. That lets the client tell a
        // cancel apart from a rejected folder, which carries one invalid entry.
        if (result[0].isBlank()) return ResponseEntity.ok(Map.of("path", "", "invalid", List.of()));

        // validatePegasusFolder returns null when the folder passes, or a reason text. On
        // rejection the response holds the folder's own name (not the full path) with that reason,
        // and an empty path.
        String reason = validatePegasusFolder(new File(result[0]));
        if (reason != null)
            return ResponseEntity.ok(Map.of("path", "", "invalid", List.of(
                    Map.of("file", new File(result[0]).getName(), "reason", reason))));

        return ResponseEntity.ok(Map.of("path", result[0], "invalid", List.of()));
    }

    /**
     * This works like selectFolder but does not validate the chosen folder. Its busy response has
     * no "invalid" key.
     */
    @GetMapping("/select-output-folder")
    @ResponseBody
    public ResponseEntity<?> selectOutputFolder() {
        String[] result = {""};
        if (!pickerOpen.compareAndSet(false, true))
            return ResponseEntity.ok(Map.of("path", "", "busy", true));
        try {
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                try { javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName()); }
                catch (Exception ignored) {}
                JFrame p = new JFrame(); p.setAlwaysOnTop(true); p.setUndecorated(true);
                p.setSize(1, 1); p.setLocationRelativeTo(null); p.setVisible(true);
                JFileChooser fc = new JFileChooser();
                fc.setDialogTitle("Select Output Folder");
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fc.setMultiSelectionEnabled(false);
                if (fc.showOpenDialog(p) == JFileChooser.APPROVE_OPTION) {
                    File f = fc.getSelectedFile(); if (f != null) result[0] = f.getAbsolutePath();
                }
                p.dispose();
            });
        } catch (Exception e) { e.printStackTrace(); }
        finally { pickerOpen.set(false); }
        // A cancel and a failure both produce path "", so the client sees no difference between
        // them.
        return ResponseEntity.ok(Map.of("path", result[0]));
    }

    /**
     * A folder passes only if it is readable, non-empty, and holds a file named CACHE.PM and at
     * least one *.PMM file. Each can sit at the top level or in an immediate subfolder, and the
     * two need not be in the same place: CACHE.PM at the top with INBOX.PMM in a subfolder passes.
     * Deeper levels are never searched.
     */
    private String validatePegasusFolder(File folder) {
        if (!folder.exists() || !folder.isDirectory()) return "Path does not exist or is not a folder";
        if (!folder.canRead()) return "Folder is not readable";
        boolean hasCache = false, hasPmm = false;
        File[] topFiles = folder.listFiles();
        // listFiles returns null on an I/O error; that case is reported the same way as an empty
        // folder.
        if (topFiles == null || topFiles.length == 0) return "Folder is empty — no Pegasus Mail data found";
        for (File f : topFiles) {
            if (f.isFile()) {
                // Both name checks ignore case, so cache.pm and inbox.pmm count. Only regular
                // files are considered; a directory named X.PMM does not count.
                if (f.getName().equalsIgnoreCase("CACHE.PM")) hasCache = true;
                if (f.getName().toUpperCase().endsWith(".PMM")) hasPmm = true;
            }
        }
        // Subfolders are scanned only when the top level lacks one of the two markers, to avoid
        // listing every subfolder when the top level is already complete.
        if (!hasCache || !hasPmm) {
            for (File dir : topFiles) {
                if (dir.isDirectory()) {
                    File[] sub = dir.listFiles();
                    if (sub != null) {
                        for (File f : sub) {
                            if (f.isFile()) {
                                if (f.getName().equalsIgnoreCase("CACHE.PM")) hasCache = true;
                                if (f.getName().toUpperCase().endsWith(".PMM")) hasPmm = true;
                            }
                        }
                    }
                }
            }
        }
        // CACHE.PM is checked first, so a folder missing both markers reports the CACHE.PM reason.
        if (!hasCache) return "No CACHE.PM found — not a valid Pegasus Mail directory";
        if (!hasPmm) return "No .PMM mailbox files found in this folder";
        return null;
    }

    /**
     * Returns the chosen files split into "paths" that pass validatePmmFile and "invalid" entries
     * giving each rejected file's name and reason.
     */
    @GetMapping("/select-pmm-files")
    @ResponseBody
    public ResponseEntity<?> selectPmmFiles() {
        if (!pickerOpen.compareAndSet(false, true))
            return ResponseEntity.ok(Map.of("paths", List.of(), "invalid", List.of(), "busy", true));

        // The event thread fills this list inside invokeAndWait, and it is read only after that
        // call returns.
        List<String> selected = new ArrayList<>();

        try {
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                try { javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName()); }
                catch (Exception ignored) {}

                JFrame p = new JFrame();
                p.setAlwaysOnTop(true);
                p.setUndecorated(true);
                p.setSize(1, 1);
                p.setLocationRelativeTo(null);
                p.setVisible(true);

                JFileChooser fc = new JFileChooser();
                fc.setDialogTitle("Select Pegasus Mail Files (.PMM)");
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fc.setMultiSelectionEnabled(true);

                // The filter lists directories, so the user can navigate, plus files ending in
                // .PMM in any case. It only shapes the dialog; every returned path is checked
                // again below.
                fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return f.isDirectory() || f.getName().toUpperCase().endsWith(".PMM");
                    }
                    @Override
                    public String getDescription() {
                        return "Pegasus Mail Files (*.PMM)";
                    }
                });

                if (fc.showOpenDialog(p) == JFileChooser.APPROVE_OPTION) {

                    // getSelectedFiles is used because multi-selection is on; getSelectedFile
                    // would return only one of the chosen files.
                    for (File f : fc.getSelectedFiles()) {
                        if (f != null) selected.add(f.getAbsolutePath());
                    }
                }

                p.dispose();
            });

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            pickerOpen.set(false);
        }

        // A cancel or a dialog failure both reach this point with an empty list.
        if (selected.isEmpty())
            return ResponseEntity.ok(Map.of("paths", List.of(), "invalid", List.of()));

        List<String> validPaths = new ArrayList<>();
        List<Map<String, String>> invalidFiles = new ArrayList<>();

        // Each file is validated on its own, so one bad file does not remove the valid ones. For
        // example, choosing A.PMM and an empty B.PMM gives paths [A.PMM] and invalid [B.PMM, "File
        // is empty"].
        for (String path : selected) {
            File f = new File(path);
            String reason = validatePmmFile(f);

            if (reason == null) {
                validPaths.add(path);
            } else {
                invalidFiles.add(Map.of("file", f.getName(), "reason", reason));
            }
        }

        return ResponseEntity.ok(Map.of("paths", validPaths, "invalid", invalidFiles));
    }
    /**
     * The file must exist, be readable, be non-empty, and have CACHE.PM directly beside it in the
     * same directory. Unlike validatePegasusFolder, no subfolder is searched and the extension is
     * not checked here.
     */
    private String validatePmmFile(File f) {
        if (!f.exists() || !f.isFile()) return "File does not exist";
        if (!f.canRead()) return "File is not readable";
        if (f.length() == 0) return "File is empty";
        File parent = f.getParentFile();
        boolean hasCache = false;
        if (parent != null && parent.exists()) {
            // A null listing is replaced with an empty array, so an unreadable parent ends the
            // loop at once and leaves hasCache false.
            for (File s : parent.listFiles() != null ? parent.listFiles() : new File[0])
                if (s.getName().equalsIgnoreCase("CACHE.PM")) { hasCache = true; break; }
        }
        if (!hasCache) return "No CACHE.PM found in folder — not a valid Pegasus Mail directory";
        return null;
    }


    /**
     * Returns the chosen path as plain text, or "" on cancel or error. The dialog has no owner
     * frame and does not use pickerOpen.
     */
    @GetMapping("/select-pmm-file")
    @ResponseBody
    public String selectPmmFile() {
        String[] result = {""};
        try {
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                try { javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName()); }
                catch (Exception ignored) {}
                JFileChooser fc = new JFileChooser();
                fc.setDialogTitle("Select Pegasus Mail File (.PMM)");
                fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                fc.setMultiSelectionEnabled(false);
                fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    public boolean accept(File f) { return f.isDirectory() || f.getName().toUpperCase().endsWith(".PMM"); }
                    public String getDescription() { return "Pegasus Mail Files (*.PMM)"; }
                });
                if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    File f = fc.getSelectedFile(); if (f != null) result[0] = f.getAbsolutePath();
                }
            });
        } catch (Exception e) { e.printStackTrace(); }
        return result[0];
    }

    // ── Load Folder ──
    @PostMapping("/load-folder")
    @ResponseBody
    public ResponseEntity<?> loadFolder(@RequestParam("path") String folderPath,
                                        jakarta.servlet.http.HttpSession session) {
        // The session attributes are set before parsing, so they change even when
        // parseFolderStructure throws.
        try {
            session.setAttribute("currentFolderPath", folderPath);
            session.setAttribute("sourceMode", "folder");
            // The structure map returned here is the one whose "folders" list, with "code" and
            // "mailCount", savingOptionsPage reads again later.
            return ResponseEntity.ok(pegasusService.parseFolderStructure(folderPath));
        } catch (Exception e) { return ResponseEntity.badRequest().body(Map.of("error", e.getMessage())); }
    }

    /**
     * Pages default to page 0 with 50 entries; the search query and field are optional and passed
     * to the service unchanged.
     */
    @GetMapping("/load-emails-meta")
    @ResponseBody
    public ResponseEntity<?> loadEmailsMeta(@RequestParam("path") String folderPath,
                                            @RequestParam("folderCode") String folderCode,
                                            @RequestParam(defaultValue = "0") int page,
                                            @RequestParam(defaultValue = "50") int pageSize,
                                            @RequestParam(required = false) String searchQuery,
                                            @RequestParam(required = false) String searchField) {
        try {
            return ResponseEntity.ok(pegasusService.loadEmailsMetadata(folderPath, folderCode, page, pageSize,
                    searchQuery, searchField));
        } catch (Exception e) { return ResponseEntity.badRequest().body(Map.of("error", e.getMessage())); }
    }

    @PostMapping("/switch-folder")
    @ResponseBody
    public ResponseEntity<?> switchFolder(@RequestParam("path") String folderPath,
                                          @RequestParam("from") String fromCode,
                                          @RequestParam("to") String toCode) {
        // Failures come back as HTTP 200 with ok:false and the message, so the client must check
        // "ok" rather than the status.
        try {
            pegasusService.switchFolder(folderPath, fromCode, toCode);
            System.out.println("Switch folder controller hitted ");

            return ResponseEntity.ok(Map.of("ok", true));
        } catch (Exception e) { return ResponseEntity.ok(Map.of("ok", false, "error", e.getMessage())); }
    }

    @GetMapping("/load-email-body")
    @ResponseBody
    public ResponseEntity<?> loadEmailBody(@RequestParam("path") String folderPath,
                                           @RequestParam("folderCode") String folderCode,
                                           @RequestParam("index") int emailIndex) {
        try {
            // The service reports failure through an "error" key in its result rather than an
            // exception; that map is returned as a 400.
            Map<String, Object> result = pegasusService.loadSingleEmailBody(folderPath, folderCode, emailIndex);
            if (result.containsKey("error")) return ResponseEntity.badRequest().body(result);

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> attachments = (List<Map<String, Object>>) result.get("attachments");
            if (attachments != null) {
                // The path and folder code are URL-encoded once, outside the loop. For example,
                // "C:\Mail" becomes "C%3A%5CMail".
                String ep = URLEncoder.encode(folderPath, StandardCharsets.UTF_8);
                String ec = URLEncoder.encode(folderCode, StandardCharsets.UTF_8);
                // The attachment's list position i becomes attachIndex, and streamAttachment
                // resolves the same attachment through that index. Both sides therefore depend on
                // the service returning attachments in the same order.
                for (int i = 0; i < attachments.size(); i++) {

                    // ── stream-attachment URL ──
                    attachments.get(i).put("streamUrl",
                            "/main/stream-attachment?path=" + ep + "&folderCode=" + ec
                                    + "&index=" + emailIndex + "&attachIndex=" + i);

                    // ── stream-cid URL, built from the physical filePath on disk ──
                    String filePath = (String) attachments.get(i).get("filePath");
                    // openUrl is added only when the service supplies a disk path. streamCid
                    // serves it only if that file's canonical parent folder is named
                    // ATTACH_EXTRACTED.
                    if (filePath != null && !filePath.isBlank()) {
                        String diskEnc = URLEncoder.encode(filePath, StandardCharsets.UTF_8);
                        attachments.get(i).put("openUrl", "/main/stream-cid?filePath=" + diskEnc);
                    }
                }
            }
            return ResponseEntity.ok(result);
        } catch (Exception e) { return ResponseEntity.badRequest().body(Map.of("error", e.getMessage())); }
    }

    // ── Serve attachment for browser preview or download ──
    @GetMapping(value = "/stream-attachment")
    public ResponseEntity<StreamingResponseBody> streamAttachment(
            @RequestParam("path")        String folderPath,
            @RequestParam("folderCode")  String folderCode,
            @RequestParam("index")       int    emailIndex,
            @RequestParam("attachIndex") int    attachIndex) {
        try {
            // The file is found from the folder, folder code, message index and attachment index
            // through the service, not from a path sent by the client.
            String filePath = pegasusService.getAttachmentFilePath(
                    folderPath, folderCode, emailIndex, attachIndex);
            if (filePath == null || filePath.isBlank())
                return ResponseEntity.notFound().build();

            File file = new File(filePath);
            if (!file.exists()) return ResponseEntity.notFound().build();

            // strip a long prefix (first '_' beyond position 30) from the stored file name
            String displayName = file.getName();
            // Stored names carry a prefix before the first underscore. When that underscore lies
            // past index 30 and is not the last character, only the part after it is shown: a name
            // with 31 characters, then "_report.pdf", becomes "report.pdf". A name such as
            // "my_report.pdf" (underscore at 2) is kept whole.
            int underscoreIdx  = displayName.indexOf('_');
            if (underscoreIdx > 30 && underscoreIdx < displayName.length() - 1)
                displayName = displayName.substring(underscoreIdx + 1);

            final File   attachmentFile = file;
            final String downloadName   = displayName;

            // Spring writes this body after the method has returned. The file is copied in 64 KiB
            // chunks, and an IOException, for example when the client disconnects, just ends the
            // stream quietly.
            StreamingResponseBody body = out -> {
                try (BufferedInputStream in =
                             new BufferedInputStream(new java.io.FileInputStream(attachmentFile))) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    out.flush();
                } catch (IOException ignored) {}
            };

            // URLEncoder uses form encoding, where a space becomes "+". Swapping that for %20
            // gives the percent form the filename* parameter needs, so "my file.pdf" becomes
            // "my%20file.pdf".
            String enc = URLEncoder.encode(downloadName, StandardCharsets.UTF_8).replace("+", "%20");
            String mimeType = detectMimeType(downloadName);

            // Use "inline" for viewable types, "attachment" for downloads
            String dispositionType = isInlineViewable(downloadName) ? "inline" : "attachment";

            // The header gives both a quoted filename and the UTF-8 filename*. Content-Length is
            // the file size read now, before streaming starts, and browsers may cache the response
            // for an hour.
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            dispositionType + "; filename=\"" + downloadName + "\"; filename*=UTF-8''" + enc)
                    .header(HttpHeaders.CONTENT_LENGTH, String.valueOf(attachmentFile.length()))
                    .header(HttpHeaders.CACHE_CONTROL, "max-age=3600")
                    .contentType(MediaType.parseMediaType(mimeType))
                    .body(body);
        } catch (Exception e) { return ResponseEntity.internalServerError().build(); }
    }
    // ── Stream an attachment directly by its physical filePath (for open-in-new-tab) ──
    @GetMapping(value = "/stream-cid")
    public ResponseEntity<StreamingResponseBody> streamCid(@RequestParam("filePath") String filePath) {
        // Any failure, including a file whose canonical path cannot be resolved, ends in a
        // bodyless 500 after a log line.
        try {
            // Spring has already decoded the parameter; only files the parser extracted are served.
            File file = new File(filePath);
            // getCanonicalFile resolves "..", "." and links before the parent folder's name is
            // compared. The check therefore applies to the real location of the file, and the name
            // comparison is case-sensitive.
            if (!file.exists() || !file.isFile()
                    || !"ATTACH_EXTRACTED".equals(file.getCanonicalFile().getParentFile().getName()))
                return ResponseEntity.notFound().build();

            // strip a long prefix (first '_' beyond position 30) from the stored file name
            String fileName = file.getName();
            // This trims the stored-name prefix by the same rule as streamAttachment, so both URLs
            // offer the same download name.
            int underscoreIdx = fileName.indexOf('_');
            if (underscoreIdx > 30 && underscoreIdx < fileName.length() - 1)
                fileName = fileName.substring(underscoreIdx + 1);

            final File attachmentFile = file;
            final String downloadName = fileName;
            String mimeType = detectMimeType(downloadName);

            // Use "inline" so viewable types open in the browser instead of downloading
            String dispositionType = isInlineViewable(downloadName) ? "inline" : "attachment";
            String enc = URLEncoder.encode(downloadName, StandardCharsets.UTF_8).replace("+", "%20");

            StreamingResponseBody body = out -> {
                try (BufferedInputStream in = new BufferedInputStream(
                        new java.io.FileInputStream(attachmentFile))) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    out.flush();
                } catch (IOException ignored) {}
            };

            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            dispositionType + "; filename=\"" + downloadName + "\"; filename*=UTF-8''" + enc)
                    .header(HttpHeaders.CONTENT_LENGTH, String.valueOf(attachmentFile.length()))
                    .header(HttpHeaders.CACHE_CONTROL, "max-age=3600")
                    .contentType(MediaType.parseMediaType(mimeType))
                    .body(body);

        } catch (Exception e) {
            System.err.println("❌ stream-cid error: " + e.getMessage());
            return ResponseEntity.internalServerError().build();
        }
    }
    /**
     * Takes a JSON array of .PMM paths. For each usable file it builds one folder entry from its
     * parent directory and base name, and stores the list in the session for savingOptionsPage and
     * dispatchMultiFile.
     */
    @PostMapping("/load-pmm-files")
    @ResponseBody
    public ResponseEntity<?> loadPmmFiles(
            @RequestBody List<String> filePaths,
            jakarta.servlet.http.HttpSession session) {
        try {
            if (filePaths == null || filePaths.isEmpty())
                return ResponseEntity.badRequest().body(Map.of("error", "No files provided"));

            List<Map<String, Object>> folders = new ArrayList<>();
            for (String filePath : filePaths) {
                File pmmFile = new File(filePath);
                // Missing files and names not ending in .PMM are skipped without an error, so
                // totalFolders can be smaller than the number of paths sent.
                if (!pmmFile.exists() || !pmmFile.getName().toUpperCase().endsWith(".PMM")) continue;

                String parentDir  = pmmFile.getParent();
                // Removing the last four characters drops ".PMM" and the rest is upper-cased, so
                // "inbox.pmm" gives the code "INBOX".
                String folderCode = pmmFile.getName().substring(0, pmmFile.getName().length() - 4).toUpperCase();
                // The returned structure is not used here; the call runs for each file's directory
                // before its metadata is loaded.
                pegasusService.parseFolderStructure(parentDir);

                // Only one entry per page is requested, because only the "total" count is read; a
                // missing total becomes 0.
                Map<String, Object> meta = pegasusService.loadEmailsMetadata(parentDir, folderCode, 0, 1);
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("code",       folderCode);
                entry.put("name",       pmmFile.getName());
                entry.put("filePath",   filePath);
                entry.put("folderPath", parentDir);
                entry.put("mailCount",  meta.getOrDefault("total", 0));
                folders.add(entry);
            }
            // This mode does not set currentFolderPath. Each entry's folderPath is used instead
            // when the job is split per file.
            session.setAttribute("sourceMode",    "files");
            session.setAttribute("pmmFileMetas",  folders);
            return ResponseEntity.ok(Map.of("folders", folders, "totalFolders", folders.size()));
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
    }
    @GetMapping("/load-emails")
    @ResponseBody
    public ResponseEntity<?> loadEmails(@RequestParam("path") String fp,
                                        @RequestParam("folderCode") String fc) {
        // Loads every message of the folder in one call, with no paging or search.
        try { return ResponseEntity.ok(pegasusService.loadEmailsForFolder(fp, fc)); }
        catch (Exception e) { return ResponseEntity.badRequest().body(Map.of("error", e.getMessage())); }
    }

    /**
     * Opens a single .PMM file. Its parent directory becomes currentFolderPath and its base name,
     * in its original case, becomes the folder code.
     */
    @GetMapping("/load-pmm-file")
    @ResponseBody
    public ResponseEntity<?> loadPmmFile(@RequestParam("path") String filePath,
                                         jakarta.servlet.http.HttpSession session) {
        try {
            File pmmFile = new File(filePath);
            if (!pmmFile.exists() || !pmmFile.isFile())
                return ResponseEntity.badRequest().body(Map.of("error", "File not found"));
            if (!pmmFile.getName().toUpperCase().endsWith(".PMM"))
                return ResponseEntity.badRequest().body(Map.of("error", "Not a .PMM file"));

            String parentDir = pmmFile.getParent();
            // "Inbox.pmm" gives "Inbox". Unlike loadPmmFiles, the code is not upper-cased.
            String folderCode = pmmFile.getName().substring(0, pmmFile.getName().length() - 4);

            session.setAttribute("currentFolderPath", parentDir);
            session.setAttribute("sourceMode", "file");
            session.setAttribute("currentFilePath", filePath);

            pegasusService.parseFolderStructure(parentDir);
            // Only the first page of 50 messages is returned.
            Map<String, Object> result = pegasusService.loadEmailsMetadata(parentDir, folderCode, 0, 50);
            session.setAttribute("pmmFolderCode", folderCode);

            return ResponseEntity.ok(result);
        } catch (Exception e) {
            return ResponseEntity.badRequest().body(Map.of("error", e.getMessage()));
        }
    }
    @GetMapping("/saving-options")
    public String savingOptionsPage(
            @RequestParam(defaultValue = "") String selectedFolders,
            @RequestParam(required = false) String filePath,
            jakarta.servlet.http.HttpSession session, Model model) {

        // Both values come from whichever load endpoint ran last in this session, and either may
        // be null.
        String sourceMode = (String) session.getAttribute("sourceMode");
        String folderPath = (String) session.getAttribute("currentFolderPath");
        // The list is trimmed, with blanks and the "__PMM_FILE__" marker removed: "A,
        // ,__PMM_FILE__,B" gives [A, B]. With the default "", split yields [""], which filters
        // down to an empty list.
        List<String> folderCodes = Arrays.stream(selectedFolders.split(","))
                .map(String::trim).filter(s -> !s.isEmpty() && !s.equals("__PMM_FILE__")).toList();
        // startConversion later reads this list as the folders to convert.
        session.setAttribute("selectedFolders", folderCodes);
        if (filePath != null) session.setAttribute("currentFilePath", filePath);

        int totalEmails = 0;

        // In "files" mode the count is summed from the stored per-file entries. For example, INBOX
        // with 10 and SENT with 5, with only INBOX selected, gives 10. In "file" mode no branch
        // runs, so the count stays 0.
        if ("files".equals(sourceMode)) {
            List<Map<String, Object>> metas = (List<Map<String, Object>>) session.getAttribute("pmmFileMetas");
            if (metas != null) for (Map<String, Object> fm : metas) {
                if (folderCodes.contains(fm.get("code"))) {
                    Object cnt = fm.get("mailCount");
                    if (cnt instanceof Number) totalEmails += ((Number) cnt).intValue();
                }
            }
        } else if (!"file".equals(sourceMode) && folderPath != null && !folderCodes.isEmpty()) {
            try {
                // In folder mode the structure is parsed again to read each selected folder's
                // mailCount. A parse failure is ignored and leaves the count at 0, but the page
                // still renders.
                Map<String, Object> structure = pegasusService.parseFolderStructure(folderPath);
                List<Map<String, Object>> all = (List<Map<String, Object>>) structure.get("folders");
                for (Map<String, Object> f : all) {
                    if (folderCodes.contains(f.get("code"))) {
                        Object cnt = f.get("mailCount");
                        if (cnt instanceof Number) totalEmails += ((Number) cnt).intValue();
                    }
                }
            } catch (Exception ignored) {}
        }

        // The default destination is the Desktop folder under the user.home of the process running
        // the server.
        String desktopPath = System.getProperty("user.home") + File.separator + "Desktop";
        model.addAttribute("defaultDestPath", desktopPath);
        model.addAttribute("selectedFolders", selectedFolders);
        // "file" mode always reports one folder, because its list may be empty once the marker has
        // been filtered out.
        model.addAttribute("folderCount", "file".equals(sourceMode) ? 1 : folderCodes.size());
        model.addAttribute("emailCount", totalEmails);
        model.addAttribute("folderPath", folderPath != null ? folderPath : "");
        model.addAttribute("sourceMode", sourceMode != null ? sourceMode : "folder");
        return "SavingOptions";
    }

    @PostMapping("/convert")
    @ResponseBody
    public ResponseEntity<?> startConversion(@RequestBody ConversionOptions options,
                                             jakarta.servlet.http.HttpSession session) {
        try {
            @SuppressWarnings("unchecked")
            List<String> sessionFolders = (List<String>) session.getAttribute("selectedFolders");
            String sourceFolderPath = (String) session.getAttribute("currentFolderPath");
            String sourceMode = (String) session.getAttribute("sourceMode");
            String currentFilePath = (String) session.getAttribute("currentFilePath");
            // A missing or empty session list becomes an empty list, never null.
            List<String> foldersToConvert = sessionFolders != null && !sessionFolders.isEmpty()
                    ? sessionFolders : List.of();

            if (options.getDestPath() == null || options.getDestPath().isBlank())
                return ResponseEntity.badRequest().body(Map.of("error", "No destination folder"));

            // The random UUID keys the job map in the session ("conversionJob_" + id) and is
            // returned to the client for the progress calls.
            String jobId = UUID.randomUUID().toString();
            Map<String, Object> job = new HashMap<>();
            job.put("jobId", jobId);
            job.put("outputFormat", options.getOutputFormat());
            job.put("destPath", options.getDestPath());
            String customFolderName = options.getCustomFolderName();
            // A blank custom name falls back to "PegasusExport_" plus the upper-cased format, e.g.
            // "pdf" gives "PegasusExport_PDF". The service then turns the name into one unique
            // within the destination.
            if (customFolderName == null || customFolderName.isBlank())
                customFolderName = "PegasusExport_" + options.getOutputFormat().toUpperCase();
            String uniqueFolderName = pegasusService.resolveUniqueFolderName(
                    options.getDestPath(), customFolderName);
            job.put("customFolderName", uniqueFolderName);
            job.put("filters", options.getFilters());
            job.put("migrationOptions", options.getMigrationOptions());
            job.put("selectedFolders", foldersToConvert);
            job.put("sourceFolderPath", sourceFolderPath);
            job.put("sourceMode", sourceMode);
            job.put("currentFilePath", currentFilePath);
            job.put("pdfMode", options.getPdfMode());
            job.put("pdfEmbedAttachments", options.getPdfEmbedAttachments());
            session.setAttribute("conversionJob_" + jobId, job);
            session.setAttribute("latestJobId", jobId);
            System.out.println("🚀 Job " + jobId + " | format=" + options.getOutputFormat()
                    + " | mode=" + sourceMode + " | folders=" + foldersToConvert);

            // A null format becomes "". That empty value still goes through the license check and,
            // if allowed, lands in the default branch.
            String fmt = options.getOutputFormat() != null ? options.getOutputFormat().toUpperCase() : "";
            // A format the license does not allow gets HTTP 402 with the license type name, and no
            // converter thread is started.
            if (!licenseService.isFormatAllowed(fmt)) {
                return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED)
                        .body(Map.of("error", "The " + fmt
                                + " format is not supported in " + licenseService.getLicenseTypeName()
                                + ". Please upgrade your license."));
            }

            // ── Dispatch conversion ───────────────────────────────────────────
            switch (fmt) {
                // Every case follows the same rule. "files" mode goes through dispatchMultiFile,
                // once per loaded .PMM; any other mode runs the converter once on a new named
                // thread. Either way this request returns at once.
                case "EML":
                    if ("files".equals(sourceMode)) {
                        dispatchMultiFile(session, job, (Map<String, Object> j) -> emlConverterService.convert(j), "conv-eml");
                    } else {
                        new Thread(() -> emlConverterService.convert(job), "conv-eml").start();
                    }
                    break;

                case "MSG":
                    if ("files".equals(sourceMode)) {
                        dispatchMultiFile(session, job, (Map<String, Object> j) -> msgConverterService.convert(j), "conv-msg");
                    } else {
                        new Thread(() -> msgConverterService.convert(job), "conv-msg").start();
                    }
                    break;

                case "DOCX":
                    if ("files".equals(sourceMode)) {
                        dispatchMultiFile(session, job, (Map<String, Object> j) -> docxConverterService.convert(j), "conv-docx");
                    } else {
                        new Thread(() -> docxConverterService.convert(job), "conv-docx").start();
                    }
                    break;

                case "PST":
                    if ("files".equals(sourceMode)) {
                        dispatchMultiFile(session, job, (Map<String, Object> j) -> pstConverterService.convert(j), "conv-pst");
                    } else {
                        new Thread(() -> pstConverterService.convert(job), "conv-pst").start();
                    }
                    break;

                // MBOX and MBX both go to the same converter.
                case "MBOX":
                case "MBX":
                    if ("files".equals(sourceMode)) {
                        dispatchMultiFile(session, job, (Map<String, Object> j) -> mboxConverterService.convert(j), "conv-mbox");
                    } else {
                        new Thread(() -> mboxConverterService.convert(job), "conv-mbox").start();
                    }
                    break;

                case "RTF":
                    if ("files".equals(sourceMode)) {
                        dispatchMultiFile(session, job, (Map<String, Object> j) -> rtfConverterService.convert(j), "conv-rtf");
                    } else {
                        new Thread(() -> rtfConverterService.convert(job), "conv-rtf").start();
                    }
                    break;

                case "CSV":
                    if ("files".equals(sourceMode)) {
                        dispatchMultiFile(session, job, (Map<String, Object> j) -> csvConverterService.convert(j), "conv-csv");
                    } else {
                        new Thread(() -> csvConverterService.convert(job), "conv-csv").start();
                    }
                    break;

                case "HTML":
                    if ("files".equals(sourceMode)) {
                        dispatchMultiFile(session, job, (Map<String, Object> j) -> htmlConverterService.convert(j), "conv-html");
                    } else {
                        new Thread(() -> htmlConverterService.convert(job), "conv-html").start();
                    }
                    break;

                case "MD":
                    if ("files".equals(sourceMode)) {
                        dispatchMultiFile(session, job, (Map<String, Object> j) -> mdConverterService.convert(j), "conv-md");
                    } else {
                        new Thread(() -> mdConverterService.convert(job), "conv-md").start();
                    }
                    break;

                case "EMLX":
                    if ("files".equals(sourceMode)) {
                        dispatchMultiFile(session, job, (Map<String, Object> j) -> emlxConverterService.convert(j), "conv-emlx");
                    } else {
                        new Thread(() -> emlxConverterService.convert(job), "conv-emlx").start();
                    }
                    break;

                // Only a pdfMode equal to "single", in any case, uses the single-PDF converter;
                // any other value, including null, uses pdfConverterService.
                case "PDF": {
                    String pdfMode = options.getPdfMode();
                    if ("single".equalsIgnoreCase(pdfMode)) {
                        if ("files".equals(sourceMode)) {
                            dispatchMultiFile(session, job, (Map<String, Object> j) -> singlePdfConvertorService.convert(j), "conv-pdf-single");
                        } else {
                            new Thread(() -> singlePdfConvertorService.convert(job), "conv-pdf-single").start();
                        }
                    } else if ("files".equals(sourceMode)) {
                        dispatchMultiFile(session, job, (Map<String, Object> j) -> pdfConverterService.convert(j), "conv-pdf-multi");
                    } else {
                        new Thread(() -> pdfConverterService.convert(job), "conv-pdf-multi").start();
                    }
                    break;
                }

                // An unknown format gets a tracker entry with total 0 that is already done and
                // carries a warning line, so the progress page shows it as finished.
                default: {
                    ProgressTracker.ProgressState ps =
                            ProgressTracker.create(jobId, 0, fmt, options.getDestPath());
                    ps.done = true;
                    ps.addLog("⚠️ Format '" + fmt + "' is not yet implemented.");
                    break;
                }
            }

            // "queued" is returned for every branch, including the unimplemented one.
            return ResponseEntity.ok(Map.of("jobId", jobId, "status", "queued"));
        } catch (Exception e) { return ResponseEntity.internalServerError().body(Map.of("error", e.getMessage())); }
    }

    /**
     * Shared helper — dispatches a converter once per .PMM file for multi-file mode.
     * Skips folders not in selectedFolders (empty = all).
     */
    private void dispatchMultiFile(jakarta.servlet.http.HttpSession session,
                                   Map<String, Object> baseJob,
                                   java.util.function.Consumer<Map<String, Object>> converter,
                                   String threadPrefix) {
        // The list is read from the session here, on the request thread, because the worker thread
        // below does not have the session. Without entries the method returns and no thread is
        // started.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> metas = (List<Map<String, Object>>) session.getAttribute("pmmFileMetas");
        List<String> selected = (List<String>) baseJob.get("selectedFolders");
        if (metas == null || metas.isEmpty()) return;
        new Thread(() -> {
            for (Map<String, Object> fm : metas) {
                String code = (String) fm.get("code");
                if (selected != null && !selected.isEmpty() && !selected.contains(code)) continue;
                // Each run gets a shallow copy of the base job, so every copy keeps the same
                // jobId. Only the source folder and a one-code selection are replaced: with INBOX
                // in C:\A and SENT in C:\B and [SENT] selected, one run gets C:\B and [SENT].
                Map<String, Object> j = new HashMap<>(baseJob);
                j.put("sourceFolderPath", fm.get("folderPath"));
                j.put("selectedFolders", List.of(code));
                // Converters run one after another on this single thread, in the order the files
                // were loaded.
                converter.accept(j);
            }
        }, threadPrefix + "-multi").start();
    }

    @GetMapping("/progress")
    public String progressPage(@RequestParam String jobId, Model model) {
        model.addAttribute("jobId", jobId);
        return "Progress";
    }

    @GetMapping("/progress-status")
    @ResponseBody
    public ResponseEntity<?> progressStatus(@RequestParam String jobId) {
        // An unknown job id returns an all-zero, not-done status with HTTP 200 instead of a 404.
        ProgressTracker.ProgressState state = ProgressTracker.map.get(jobId);
        if (state == null) return ResponseEntity.ok(Map.ofEntries(
                Map.entry("converted", 0), Map.entry("skipped", 0),
                Map.entry("errors", 0), Map.entry("total", 0),
                Map.entry("done", false), Map.entry("cancelled", false),
                Map.entry("paused", false), Map.entry("currentFile", ""),
                Map.entry("format", ""), Map.entry("outputPath", ""),
                Map.entry("log", List.of())));
        // Every field of the response is taken from this one snapshot() result.
        ProgressTracker.ProgressInfo info = state.snapshot();
        return ResponseEntity.ok(Map.ofEntries(
                Map.entry("converted", info.converted()), Map.entry("skipped", info.skipped()),
                Map.entry("errors", info.errors()), Map.entry("total", info.total()),
                Map.entry("done", info.done()), Map.entry("cancelled", info.cancelled()),
                Map.entry("paused", info.paused()), Map.entry("currentFile", info.currentFile()),
                Map.entry("format", info.format()), Map.entry("outputPath", info.outputPath()),
                Map.entry("log", info.recentLog())));
    }

    @GetMapping("/open-output")
    @ResponseBody
    public ResponseEntity<?> openOutput(@RequestParam String jobId) {
        try {
            ProgressTracker.ProgressState state = ProgressTracker.map.get(jobId);
            // The output folder opens through java.awt.Desktop on the machine running the server.
            // An unknown job or a blank path still returns ok:true without opening anything.
            if (state != null && !state.outputPath.isBlank())
                java.awt.Desktop.getDesktop().open(new File(state.outputPath));
            return ResponseEntity.ok(Map.of("ok", true));
        } catch (Exception e) { return ResponseEntity.ok(Map.of("ok", false, "error", e.getMessage())); }
    }

    @PostMapping("/cancel-conversion")
    @ResponseBody
    public Map<String, Object> stop(@RequestParam String jobId) {
        // Cancelling only sets the flag and adds a log line on the shared state. ok:true is
        // returned even for an unknown job id.
        ProgressTracker.ProgressState s = ProgressTracker.map.get(jobId);
        if (s != null) {
            s.cancelled = true;
            s.addLog("⊘ Conversion stopped by user");
        }
        return Map.of("ok", true);
    }

    @PostMapping("/pause-conversion")
    @ResponseBody
    public ResponseEntity<?> pauseConversion(@RequestParam String jobId) {

        ProgressTracker.ProgressState state = ProgressTracker.map.get(jobId);

        if (state == null) {
            return ResponseEntity.ok(Map.of(
                    "ok", false,
                    "error", "Job not found"
            ));
        }

        // Pausing a finished or cancelled job is refused with ok:false, and the state is left
        // unchanged.
        if (state.done || state.cancelled) {
            return ResponseEntity.ok(Map.of(
                    "ok", false,
                    "error", "Job already finished"
            ));
        }

        // Pause the job
        state.paused = true;
        state.addLog("⏸ Conversion paused by user.");

        return ResponseEntity.ok(Map.of("ok", true));
    }

    @PostMapping("/resume-conversion")
    @ResponseBody
    public Map<String, Object> resume(@RequestParam String jobId) {
        // Resuming clears the flag without checking whether the job has ended, and answers ok:true
        // even for unknown ids.
        ProgressTracker.ProgressState s = ProgressTracker.map.get(jobId);
        if (s != null) {
            s.paused = false;
            s.addLog("▶ Conversion resumed");
        }
        return Map.of("ok", true);
    }


    /**
     * Maps a file name's extension to a MIME type, ignoring case: "Photo.JPG" gives image/jpeg.
     * ".doc" does not match "x.docx", so the order of the checks does not matter. An unlisted
     * extension, or none, gives application/octet-stream.
     */
    private String detectMimeType(String fileName) {
        String lower = fileName.toLowerCase();

        if (lower.endsWith(".pdf"))                          return "application/pdf";
        if (lower.endsWith(".png"))                          return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif"))                          return "image/gif";
        if (lower.endsWith(".webp"))                         return "image/webp";
        if (lower.endsWith(".bmp"))                          return "image/bmp";
        if (lower.endsWith(".svg"))                          return "image/svg+xml";
        if (lower.endsWith(".tif") || lower.endsWith(".tiff")) return "image/tiff";
        if (lower.endsWith(".doc"))                          return "application/msword";
        if (lower.endsWith(".docx"))
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (lower.endsWith(".xls"))                          return "application/vnd.ms-excel";
        if (lower.endsWith(".xlsx"))
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (lower.endsWith(".ppt"))                          return "application/vnd.ms-powerpoint";
        if (lower.endsWith(".pptx"))
            return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        if (lower.endsWith(".zip"))                          return "application/zip";
        if (lower.endsWith(".rar"))                          return "application/x-rar-compressed";
        if (lower.endsWith(".txt"))                          return "text/plain";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".rtf"))                          return "application/rtf";
        if (lower.endsWith(".xml"))                          return "application/xml";
        if (lower.endsWith(".csv"))                          return "text/csv";
        if (lower.endsWith(".mp3"))                          return "audio/mpeg";
        if (lower.endsWith(".mp4"))                          return "video/mp4";
        if (lower.endsWith(".eml"))                          return "message/rfc822";

        return "application/octet-stream";
    }
    // HTML and SVG are never inline: their scripts would run from the application's origin.
    private boolean isInlineViewable(String fileName) {
        // Every listed extension also has a MIME type in detectMimeType. Any name not listed here
        // is sent with the "attachment" disposition.
        String lower = fileName.toLowerCase();
        return lower.endsWith(".pdf")
                || lower.endsWith(".png")
                || lower.endsWith(".jpg")
                || lower.endsWith(".jpeg")
                || lower.endsWith(".gif")
                || lower.endsWith(".webp")
                || lower.endsWith(".bmp")
                || lower.endsWith(".tif")
                || lower.endsWith(".tiff")
                || lower.endsWith(".txt")
                || lower.endsWith(".mp3")
                || lower.endsWith(".mp4");
    }
}
