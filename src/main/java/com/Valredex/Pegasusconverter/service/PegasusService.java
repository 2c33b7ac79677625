/*
 * Presents a mail store found at a folder path as plain maps and lists: folders with mail counts,
 * paged and filtered message metadata, one message body for preview, attachment paths, and
 * whole-folder listings. Every entry point gets its parser from a single-slot cache keyed by
 * folder path, so using a different path drops the parser for the previous one. Most entry points
 * then parse when no folders are known yet, load the folder's messages, find the folder by a
 * case-insensitive code match, and read EmailMessage fields. Ids are 0-based positions in the
 * folder list everywhere except loadEmailsForFolder, which numbers from 1. It also builds unique,
 * sanitized output folder names on disk.
 */
package com.Valredex.Pegasusconverter.service;

import com.Valredex.Pegasusconverter.modal.EmailMessage;
import com.Valredex.Pegasusconverter.modal.FolderInfo;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class PegasusService {

    // Access-ordered cache that keeps only the most recently used parser; synchronized, since
    // concurrent requests share it and even a read reorders it
    private final Map<String, PegasusParser> parserCache = Collections.synchronizedMap(
            new LinkedHashMap<String, PegasusParser>(1, 0.75f, true) {
                // Returning true once the size passes 1 drops the least recently used entry. A
                // second folder path therefore pushes out the parser of the first.
                @Override protected boolean removeEldestEntry(Map.Entry<String, PegasusParser> e) {
                    return size() > 1;
                }
            });

    /**
     * Matches anything from '<' to the next '>', so it removes tags without parsing them.
     */
    private static final Pattern HTML_TAG    = Pattern.compile("<[^>]+>");
    /**
     * Matches runs of two or more whitespace characters, newlines included.
     */
    private static final Pattern MULTI_SPACE = Pattern.compile("\\s{2,}");

    // ══════════════════════════════════════════════════════════════════════════
    // Folder list with mail counts
    // ══════════════════════════════════════════════════════════════════════════
    public Map<String, Object> parseFolderStructure(String folderPath) {
        // This method always re-parses; the other entry points parse only when no folders are known
        // yet.
        PegasusParser parser = getOrCreateParser(folderPath);
        parser.parse();

        List<Map<String,Object>> folders = new ArrayList<>();
        for (var e : parser.getFolders().entrySet()) {
            var info = e.getValue();
            Map<String,Object> f = new LinkedHashMap<>();
            f.put("code",      info.folderCode);
            f.put("name",      info.folderName);
            // Counts come from getMailCountFast on each folder's index file, so no messages are
            // loaded to build this list.
            f.put("mailCount", parser.getMailCountFast(info.pmiFile));
            folders.add(f);
        }
        // Map.of gives an immutable result; totalFolders is simply the size of the folder list.
        return Map.of("path", folderPath, "folders", folders, "totalFolders", folders.size());
    }

    // ══════════════════════════════════════════════════════════════════════════
    // One page of message metadata, optionally filtered
    // ══════════════════════════════════════════════════════════════════════════
    public Map<String, Object> loadEmailsMetadata(String folderPath, String folderCode, int page, int pageSize) {
        // Passes no query and no field, so the page is taken from the whole folder.
        return loadEmailsMetadata(folderPath, folderCode, page, pageSize, null, null);
    }

    public Map<String, Object> loadEmailsMetadata(String folderPath, String folderCode,
                                                  int page, int pageSize,
                                                  String searchQuery, String searchField) {
        // A blank code yields an empty first-page shape with totalPages 0, without touching the
        // parser.
        if (folderCode == null || folderCode.isBlank())
            return Map.of("emails", Collections.emptyList(), "total", 0,
                          "page", page, "pageSize", pageSize, "totalPages", 0);

        PegasusParser parser = getOrCreateParser(folderPath);
        if (parser.getFolders().isEmpty()) parser.parse();
        parser.loadFolderMessages(folderCode);

        // The folder can still be missing when the code matches no parsed folder, which gives the
        // same empty result.
        FolderInfo folder = findFolder(parser, folderCode);
        if (folder == null)
            return Map.of("emails", Collections.emptyList(), "total", 0,
                          "page", page, "pageSize", pageSize, "totalPages", 0);

        List<EmailMessage> allMsgs = folder.messages;

        // ── Search / filter ──────────────────────────────────────────────────
        String q  = (searchQuery != null && !searchQuery.isBlank())
                    ? searchQuery.trim().toLowerCase() : null;
        // The field defaults to "from"; any value other than "to" or "subject" also falls into the
        // from branch of the switch below.
        String sf = (searchField != null && !searchField.isBlank())
                    ? searchField.trim().toLowerCase() : "from";

        List<EmailMessage> filtered;
        if (q != null) {
            filtered = new ArrayList<>();
            for (EmailMessage msg : allMsgs) {
                String target = switch (sf) {
                    case "to"      -> msg.to      != null ? msg.to.toLowerCase()      : "";
                    case "subject" -> msg.subject != null ? msg.subject.toLowerCase() : "";
                    default        -> msg.from    != null ? msg.from.toLowerCase()    : "";
                };
                if (target.contains(q)) filtered.add(msg);
            }
        } else {
            // With no query the folder's own list is used directly, with no copy.
            filtered = allMsgs;
        }

        int total = filtered.size();

        // ── Pagination over filtered list ────────────────────────────────────
        int fromIdx = Math.min(page * pageSize,     total);
        // Page is 0-based. With page 2, pageSize 50 and total 120: fromIdx 100 and toIdx 120, so
        // 20 items. A page past the end clamps both indexes to total and yields an empty list.
        int toIdx   = Math.min(fromIdx + pageSize,  total);

        List<Map<String,Object>> emails = new ArrayList<>();
        for (int i = fromIdx; i < toIdx; i++) {
            EmailMessage msg = filtered.get(i);
            // id is the index in the unfiltered folder list
            int globalIdx = allMsgs.indexOf(msg);
            try {
                Map<String,Object> e = new LinkedHashMap<>();
                e.put("id",          globalIdx);
                e.put("from",        msg.from != null && !msg.from.isEmpty() ? msg.from : "Unknown");
                e.put("to",          msg.to   != null ? msg.to : "");
                e.put("subject",     msg.subject != null && !msg.subject.isEmpty() ? msg.subject : "(No Subject)");
                e.put("date",        msg.date != null ? msg.date : "");
                e.put("isHtml",      msg.isHtml);
                e.put("type",        "PMM");
                e.put("hasBody",     false);            // body loaded separately on demand
                // Attachment fields are placeholders here, because bodies and attachments are only
                // read by loadSingleEmailBody.
                e.put("attachCount", 0);
                e.put("attachments", Collections.emptyList());
                e.put("bodyText",    "");
                emails.add(e);
            } catch (Exception e) {
                System.err.println("⚠️ Skipping malformed email: " + e.getMessage());
            }
        }

        // totalPages is the ceiling of total / pageSize; 120 messages at 50 per page gives 3.
        return Map.of("emails",     emails,
                      "total",      total,
                      "page",       page,
                      "pageSize",   pageSize,
                      "totalPages", (int) Math.ceil((double) total / pageSize));
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Load body for ONE email
    // ══════════════════════════════════════════════════════════════════════════
    public Map<String, Object> loadSingleEmailBody(String folderPath, String folderCode, int emailIndex) {
        // Failures come back as a map with an "error" key rather than as exceptions.
        if (folderCode == null || folderCode.isBlank())
            return Map.of("error", "No folder code provided");

        PegasusParser parser = getOrCreateParser(folderPath);
        if (parser.getFolders().isEmpty()) parser.parse();
        parser.loadFolderMessages(folderCode);

        FolderInfo folder = findFolder(parser, folderCode);
        // emailIndex is the 0-based position in the folder list, the same id that
        // loadEmailsMetadata hands out.
        if (folder == null || emailIndex < 0 || emailIndex >= folder.messages.size())
            return Map.of("error", "Email not found");

        EmailMessage msg = folder.messages.get(emailIndex);
        System.out.println("called via  load Single Email Body ");
        // The body, attachment paths and cidMap of msg are read only after this call.
        parser.loadBodyForMessage(msg);
	
	  // Leading and trailing whitespace is trimmed before truncating or cleaning.
	  String body = msg.body != null ? msg.body.trim() : "";   

	  // Only plain text is truncated; HTML is cleaned instead
	  final int MAX_PREVIEW = 10_000; 
	  String previewBody;

	  // HTML bodies are never truncated, whatever their length; cid: references are pointed at
	  // /main/stream-cid for the preview only, then the cleaning pass is applied.
	  if (msg.isHtml) {
	      previewBody = cleanHtml(parser.resolveCidReferences(body, msg.cidMap));
	  } else {
	      // A 12,000-character text body keeps its first 10,000 characters plus the marker; a body
	      // of exactly 10,000 is returned unchanged.
	      previewBody = body.length() > MAX_PREVIEW
	              ? body.substring(0, MAX_PREVIEW) + "\n\n[... message truncated ...]"
	              : body;
	  }
	
	  Map<String,Object> result = new LinkedHashMap<>();
	  result.put("id",          emailIndex);
	  result.put("body",        previewBody);
	  result.put("isHtml",      msg.isHtml);
	  // bodyText is derived from the preview, so for plain text it is truncated too, and for HTML
	  // it is the cleaned markup with tags removed.
	  result.put("bodyText",    msg.isHtml ? stripHtml(previewBody) : previewBody);
	  result.put("attachments", buildAttachList(msg));
	  result.put("subject",     msg.subject != null ? msg.subject : "(No Subject)");
	  result.put("from",        msg.from    != null ? msg.from    : "Unknown");
	  result.put("to",          msg.to      != null ? msg.to      : "");
	  result.put("date",        msg.date        != null ? msg.date : "");

	  // A new map is filled so the additions below never go into msg.cidMap. Because every later
	  // put is putIfAbsent, the message's own entries win over names taken from attachments.
	  Map<String, String> cidMap = new LinkedHashMap<>();
	  if (msg.cidMap != null) {
	      cidMap.putAll(msg.cidMap);
	  }
	  if (msg.attachments != null) {
	      for (String path : msg.attachments) {
	          File f = new File(path);
	          String rawName = f.getName();
	          String cleanName = rawName;
	          
	          // Strip an internal prefix longer than 30 chars before the first '_'
	          int us = rawName.indexOf('_');
	          // The prefix is stripped only when the first '_' sits past index 30 and is not the
	          // last character. A 35-character prefix followed by "_logo.png" gives "logo.png";
	          // "my_file.txt" is kept whole.
	          if (us > 30 && us < rawName.length() - 1) {
	              cleanName = rawName.substring(us + 1);
	          }
	          
	          // Map by the cleaned name, as-is and lowercased
	          cidMap.putIfAbsent(cleanName, path);
	          // With putIfAbsent, an earlier attachment keeps any key that a later one would map
	          // as well.
	          cidMap.putIfAbsent(cleanName.toLowerCase(), path);
	          
	          // Also map the part before '@'
	          if (cleanName.contains("@")) {
	              // A cleaned name such as "image001.png@01D2" is also mapped as "image001.png".
	              String shortName = cleanName.substring(0, cleanName.indexOf('@'));
	              cidMap.putIfAbsent(shortName, path);
	              cidMap.putIfAbsent(shortName.toLowerCase(), path);
	          }
	      }
	  }
	  // The result carries the merged name-to-path map alongside the preview.
	  result.put("cidMap", cidMap);

	  return result;
	}

    /** Strips multipart boundary fragments and MIME part headers; the body is already decoded. */
    private String cleanHtml(String html) {
        // A null body gives an empty string, so callers always get a non-null preview.
        if (html == null) return "";

        // 1. Boundary separator lines (10+ chars after "--") with optional trailing --.
        html = html.replaceAll("(?i)--[A-Za-z0-9_+/=.]{10,}(--)?[ \t]*\r?\n?", "");

        // 2. MIME and mail headers that leaked into the HTML body, anywhere in the document.
        html = html.replaceAll(
            "(?im)^(MIME-Version|Content-Type|Content-Transfer-Encoding|Content-ID|" +
            "Content-Disposition|Return-Path|Received|Delivered-To|" +
            "DKIM-Signature|DomainKey-Signature|ARC-Seal|ARC-Message-Signature|" +
            "ARC-Authentication-Results|Authentication-Results|" +
            "Subject|From|To|Date|" +
            "X-Received|X-Google-[\\w-]+|X-Forwarded-[\\w-]+|X-Original-[\\w-]+|" +
            "X-MS-[\\w-]+|X-Exchange-[\\w-]+|" +
            "X-Spam-[\\w-]+|X-Mailer-[\\w-]+|X-CGP[\\w-]*|" +
            "X-VirusScanner[\\w-]*|X-Xfinity[\\w-]*|X-Virus-[\\w-]+|" +
            "X-Source[\\w-]*|X-Originating-[\\w-]+|SavedFromMail[\\w-]*|" +
            "Message-ID):[^\\n]*\\n?",
            "");

        // 3. Collapse triple+ blank lines left behind after header stripping.
        html = html.replaceAll("(\r?\n){3,}", "\n\n");

        return html.trim();
    }

    public String getAttachmentFilePath(String folderPath, String folderCode, int emailIndex, int attachIndex) {
        // Every failure path logs the reason to stderr and returns null.
        if (folderCode == null || folderCode.isBlank()) {
            System.err.println("getAttachmentFilePath called with blank folderCode");
            return null;
        }

        PegasusParser parser = getOrCreateParser(folderPath);
        if (parser.getFolders().isEmpty()) parser.parse();

        FolderInfo folder = findFolder(parser, folderCode);
        if (folder == null) {
            System.err.println("Folder not found: " + folderCode);
            return null;
        }

        // Ensure messages are loaded
        if (folder.messages == null || folder.messages.isEmpty()) {
            // Unlike the other entry points, messages are loaded only when the folder has none
            // yet.
            parser.loadFolderMessages(folderCode);
        }

        if (emailIndex < 0 || emailIndex >= folder.messages.size()) {
            System.err.println("Invalid email index: " + emailIndex);
            return null;
        }

        EmailMessage msg = folder.messages.get(emailIndex);
        // The body is loaded first because the attachment list is checked only after this call.
        parser.loadBodyForMessage(msg);

        if (msg.attachments == null || attachIndex < 0 || attachIndex >= msg.attachments.size()) {
            System.err.println("Invalid attachment index: " + attachIndex);
            return null;
        }

        System.out.println("Attachment path: " + msg.attachments.get(attachIndex));
        // The stored path is returned as-is, with no name cleaning, for the caller to read the
        // file.
        return msg.attachments.get(attachIndex);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Load all emails of a folder with bodies
    // ══════════════════════════════════════════════════════════════════════════
    public List<Map<String, Object>> loadEmailsForFolder(String folderPath, String folderCode) {
        // A blank folder code gives an empty list, as does an unknown folder.
        if (folderCode == null || folderCode.isBlank()) return Collections.emptyList();

        PegasusParser parser = getOrCreateParser(folderPath);
        if (parser.getFolders().isEmpty()) parser.parse();
        parser.loadFolderMessages(folderCode);

        FolderInfo folder = findFolder(parser, folderCode);
        if (folder == null) return Collections.emptyList();

        List<Map<String, Object>> emails = new ArrayList<>();
        // Ids here start at 1 and are assigned only as entries are built, so they are not the
        // 0-based positions used by the other methods.
        int id = 1;

        for (EmailMessage msg : folder.messages) {
            try {
                // Every message's body is loaded, so the cost grows with folder size. An exception
                // in this block skips that message.
                parser.loadBodyForMessage(msg);

                Map<String, Object> email = new LinkedHashMap<>();
                email.put("id",          id++);
                email.put("from",        msg.from != null && !msg.from.isEmpty() ? msg.from : "Unknown");
                email.put("to",          msg.to   != null ? msg.to : "");
                email.put("subject",     msg.subject != null && !msg.subject.isEmpty() ? msg.subject : "(No Subject)");
                email.put("date",        msg.date != null ? msg.date : "");
                email.put("isHtml",      msg.isHtml);
                email.put("type",        "PMM");
                email.put("body",        msg.body != null ? msg.body : "");
                String body = msg.body != null ? msg.body.trim() : "";
                email.put("bodyText",    msg.isHtml ? stripHtml(body) : body);
                // Only cleaned attachment file names are returned here, not paths or sizes.
                email.put("attachments", buildAttachNames(msg));

                emails.add(email);
            } catch (Exception e) {
                System.err.println("⚠️ Skipping malformed email: " + e.getMessage());
            }
        }

        return emails;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Load all emails of a folder with size estimates (bodies as already loaded)
    // ══════════════════════════════════════════════════════════════════════════
    public List<Map<String, Object>> loadEmailsForFolderRaw(String folderPath, String folderCode) {
        if (folderCode == null || folderCode.isBlank()) return Collections.emptyList();

        PegasusParser parser = getOrCreateParser(folderPath);
        if (parser.getFolders().isEmpty()) parser.parse();
        parser.loadFolderMessages(folderCode);

        FolderInfo folder = findFolder(parser, folderCode);
        if (folder == null) return Collections.emptyList();

        List<Map<String, Object>> result = new ArrayList<>();
        // No body is loaded here, so body, attachments and size reflect whatever earlier calls
        // already loaded for each message.
        for (int i = 0; i < folder.messages.size(); i++) {
            EmailMessage msg = folder.messages.get(i);
            
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id",          i);
            m.put("from",        msg.from != null ? msg.from : "");
            m.put("to",          msg.to   != null ? msg.to : "");
            m.put("subject",     msg.subject != null ? msg.subject : "");
            m.put("date",        msg.date != null ? msg.date : "");
            m.put("isHtml",      msg.isHtml);
            m.put("attachCount", msg.attachments != null ? msg.attachments.size() : 0);
            // The size estimate is body characters plus the bytes of attachment files that exist
            // on disk.
            m.put("size",        estimateSize(msg));
            // read is always reported as false.
            m.put("read",        false);
            String body = msg.body != null ? msg.body.trim() : "";
            m.put("body",        body); 
            m.put("bodyText",    msg.isHtml ? stripHtml(body) : body);
            result.add(m);
        }
        return result;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // HELPERS
    // ══════════════════════════════════════════════════════════════════════════
    private FolderInfo findFolder(PegasusParser parser, String folderCode) {
        // The scan is linear and case-insensitive, and the first match in the map's iteration
        // order wins.
        for (var e : parser.getFolders().entrySet())
            if (e.getKey().equalsIgnoreCase(folderCode)) return e.getValue();
        return null;
    }

    private List<String> buildAttachNames(EmailMessage msg) {
        List<String> names = new ArrayList<>();
        // A message without attachments gives an empty mutable list, never null.
        if (msg.attachments == null) return names;
        for (String path : msg.attachments) names.add(cleanAttachName(path));
        return names;
    }

    private List<Map<String,Object>> buildAttachList(EmailMessage msg) {
        List<Map<String,Object>> list = new ArrayList<>();
        if (msg.attachments == null) return list;
        for (String path : msg.attachments) {
            Map<String,Object> att = new LinkedHashMap<>();
            String name = cleanAttachName(path);
            att.put("name",     name);
            File f = new File(path);
            // A size of -1 marks an attachment path with no file behind it.
            att.put("size",     f.exists() ? f.length() : -1L);
            att.put("filePath", path);
            try {
                // The whole path is URL-encoded in UTF-8, so separators and spaces survive as a
                // single query value; a space becomes '+'.
                String encoded = URLEncoder.encode(path, StandardCharsets.UTF_8);
                att.put("cidStreamUrl", "/main/stream-cid?filePath=" + encoded);
            } catch (Exception e) { /* skip */ }
            list.add(att);
        }
        return list;
    }

    private String cleanAttachName(String path) {
        String name = new File(path).getName();
        int idx = name.indexOf('_');
        // The same prefix rule as in loadSingleEmailBody: drop everything up to the first '_' only
        // when it lies past index 30 and is not last.
        if (idx > 30 && idx < name.length() - 1) name = name.substring(idx + 1);
        return name;
    }

    private String stripHtml(String html) {
        if (html == null || html.isEmpty()) return "";
        // Line breaks are inserted for br and closing block tags before the tags are removed, so
        // "<p>a</p><p>b</p>" ends up as "a\nb".
        String s = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n");
        s = HTML_TAG.matcher(s).replaceAll("");
        // Entities are decoded only after tags are removed, so an encoded "&lt;b&gt;" survives as
        // the text "<b>".
        s = s.replace("&nbsp;"," ").replace("&amp;","&").replace("&lt;","<")
             .replace("&gt;",">").replace("&quot;","\"").replace("&#39;","'");
        // Runs of two or more whitespace characters, newlines included, collapse to one space, so
        // "a\n\nb" becomes "a b" while a single newline stays.
        return MULTI_SPACE.matcher(s).replaceAll(" ").trim();
    }

    private long estimateSize(EmailMessage msg) {
        // Body length is counted in characters, not encoded bytes.
        long s = (msg.body != null ? msg.body.length() : 0);
        if (msg.attachments != null)
            for (String p : msg.attachments) { File f = new File(p); if (f.exists()) s += f.length(); }
        return s;
    }

    PegasusParser getOrCreateParser(String folderPath) {
        // The synchronized wrapper runs computeIfAbsent under its lock, so a new parser is built
        // at most once per path, and inserting it evicts the parser of any other path.
        return parserCache.computeIfAbsent(folderPath, PegasusParser::new);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // SWITCH FOLDER — evict the previous folder's data completely.
    // ══════════════════════════════════════════════════════════════════════════
    public void switchFolder(String folderPath, String previousFolderCode, String newFolderCode) {
        // Nothing is evicted without a previous folder, or when it equals the new one ignoring
        // case. A null new code counts as different.
        if (previousFolderCode == null || previousFolderCode.isBlank()) return;
        if (previousFolderCode.equalsIgnoreCase(newFolderCode)) return; // same folder, nothing to evict

        PegasusParser parser = getOrCreateParser(folderPath);
        // Eviction works on the parser for folderPath, which this call creates if the cache holds
        // another path.
        parser.fullEvictFolder(previousFolderCode);
        System.out.println("Switched folder: full eviction for " + previousFolderCode);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // EXPLICIT PARSER EVICTION
    // ══════════════════════════════════════════════════════════════════════════
    public void evictParser(String folderPath) {
        // The next call for this path builds and parses a fresh parser.
        parserCache.remove(folderPath);
        System.out.println("Parser evicted for: " + folderPath);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Output folder naming
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Returns a safe, non-clashing folder name inside {@code destDir}.
     * If the sanitized {@code folderName} already exists, appends _1, _2, … until unique.
     */
    public String resolveUniqueFolderName(String destDir, String folderName) {
        String sanitized = sanitizeFolderName(folderName);
        File parent = new File(destDir);
        // The destination directory is created if missing. The chosen folder itself is only
        // checked for, not created.
        if (!parent.exists()) parent.mkdirs();
        File candidate = new File(parent, sanitized);
        if (!candidate.exists()) return sanitized;
        // Suffixes are tried in order: if "Inbox" and "Inbox_1" exist, "Inbox_2" is returned.
        for (int i = 1; i <= 999; i++) {
            String nextName = sanitized + "_" + i;
            candidate = new File(parent, nextName);
            if (!candidate.exists()) return nextName;
        }
        // After 999 taken suffixes, the current time in milliseconds becomes the suffix.
        return sanitized + "_" + System.currentTimeMillis();
    }

    /** Replaces characters that are illegal on Windows/Unix folder names. */
    public String sanitizeFolderName(String name) {
        // Null or blank input gives "untitled". A name made only of dots, underscores or spaces
        // passes this check and comes back as an empty string after the edge trim.
        if (name == null || name.isBlank()) return "untitled";
        // "Re: [Work] *notes*" becomes "Re_ [Work] _notes_", then "Re_ _Work_ _notes_", and after
        // the edge trim "Re_ _Work_ _notes".
        return name
                .replaceAll("[\\\\/:*?\"<>|\\t\\r\\n]", "_")
                .replaceAll("[\\[\\]]",                  "_")  // square brackets
                .replaceAll("_+",                         "_")  // collapse runs
                .replaceAll("^[_\\s.]+|[_\\s.]+$",       "")   // trim edges
                .trim();
    }
}
