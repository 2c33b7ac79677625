/*
 * Reads a mail store of .PMI index files paired with .PMM message files under a root directory,
 * naming folders from a CACHE.PM listing. parse() runs once: it maps names, then recursively
 * creates one FolderInfo per PMI file without reading any messages. loadFolderMessages fills one
 * folder from headers only, first through PMI offsets into the PMM, then by a line scan of the PMM
 * for chunks the index did not yield. loadBodyForMessage decodes one body on demand with MIME4J,
 * falling back to hand-written MIME splitting, and writes attachments and CID parts into
 * ATTACH_EXTRACTED under the root. An LRU list caps loaded folders, and eviction deletes those
 * files.
 */
package com.Valredex.Pegasusconverter.service;

import com.Valredex.Pegasusconverter.modal.EmailMessage;
import com.Valredex.Pegasusconverter.modal.FolderInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.james.mime4j.dom.BinaryBody;
import org.apache.james.mime4j.dom.Body;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.TextBody;
import org.apache.james.mime4j.dom.address.AddressList;
import org.apache.james.mime4j.dom.address.Mailbox;
import org.apache.james.mime4j.dom.address.MailboxList;
import org.apache.james.mime4j.message.DefaultMessageBuilder;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.stream.MimeConfig;

/**
 * One instance owns all folder state for one root; parse must run before loadFolderMessages, since
 * folders stays empty until scanDirectory fills it and every lookup would print "Folder not
 * found".
 */
public class PegasusParser {

	/**
	 * Root of the store: the PMI scan, the CACHE.PM search and the ATTACH_EXTRACTED directory all
	 * start here.
	 */
	private final File rootFolder;

	/**
	 * Folder code to metadata, keyed by the PMI file name minus its extension with case kept;
	 * insertion order follows the scan, and a PMI with the same code in another subdirectory
	 * replaces the earlier value.
	 */
	private final Map<String, FolderInfo> folders = new LinkedHashMap<>();

	/**
	 * Upper-cased PMM code to display name, filled by readFolderNames and read by scanDirectory;
	 * codes absent here fall back to the code itself as the name.
	 */
	private final Map<String, String> folderNameMap = new HashMap<>();

	/**
	 * Makes parse a one-shot; nothing resets it, so rescanning the root takes a new instance.
	 */
	private boolean parsed = false;

	/**
	 * With a quota of 1, loading a folder fully evicts whichever folder was loaded before it.
	 */
	private static final int MAX_LOADED_FOLDERS = 1;
	/**
	 * Matches "From:" at a line start (multiline mode) or right after a NUL character, so rawKey
	 * can anchor its key even when NUL characters precede the header.
	 */
	private static final Pattern KEY_START = Pattern.compile("(?m)(^|\0)From:");

	/**
	 * Codes of folders whose messages are held, oldest first; each code is stored exactly as the
	 * caller passed it to loadFolderMessages.
	 */
	private final LinkedList<String> lruFolderCodes = new LinkedList<>();

	/**
	 * -1 lifts the line-length, header-count and header-length limits, and non-strict mode lets
	 * MIME4J accept malformed headers, so damaged stored messages can still yield fields.
	 */
	private static final MimeConfig LENIENT = MimeConfig.custom().setMaxLineLen(-1).setMaxHeaderCount(-1)
			.setMaxHeaderLen(-1).setStrictParsing(false).build();

	/**
	 * Lower-case header prefixes that stripTransportHeaders treats as transport noise; entries
	 * without a colon, such as "x-google-", match a whole family of header names, and any other
	 * line starting with "x-" is treated as transport there as well.
	 */
	private static final Set<String> TRANSPORT_PREFIXES;

	static {
		TRANSPORT_PREFIXES = new HashSet<>(Arrays.asList("return-path:", "received:", "delivered-to:",
				"dkim-signature:", "domainkey-signature:", "arc-seal:", "arc-message-signature:",
				"arc-authentication-results:", "authentication-results:", "x-received:", "x-google-", "x-forwarded-",
				"x-original-", "x-ms-", "x-exchange-", "x-spam-", "x-mailer-abuse-", "x-cgp-", "x-virusscanner",
				"x-xfinity-", "savedfromail", "x-virus-", "x-mailer-", "x-originating-", "x-source-"));
	}

	/**
	 * Only stores the path; nothing is read until parse. Each instance registers its own shutdown
	 * hook, which deletes each entry directly inside ATTACH_EXTRACTED and leaves the directory in
	 * place.
	 */
	public PegasusParser(String path) {
		this.rootFolder = new File(path);
		// Install a shutdown hook so ATTACH_EXTRACTED/ is always cleaned up,
		// even when the JVM exits via Ctrl+C or an uncaught exception.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			File attachDir = new File(rootFolder, "ATTACH_EXTRACTED");
			if (attachDir.exists()) {
				// listFiles returns null when the directory cannot be read, so the null check
				// keeps the hook from throwing during shutdown.
				File[] files = attachDir.listFiles();
				if (files != null)
					for (File f : files) {
						try {
							// Failures are ignored so one undeletable file does not stop the rest
							// of the cleanup.
							f.delete();
						} catch (Exception ignored) {
						}
					}
			}
		}, "attach-cleanup"));
	}

	// ===============================
// MAIN PARSE
// ===============================
	public void parse() {

		// parsed is set before the work starts, so a second call returns at once even when the
		// first found no cache file or no PMI files.
		if (parsed)
			return; // already done, fast return
		parsed = true;

		// The order matters: scanDirectory looks each folder's display name up in folderNameMap,
		// so scanning first would leave every folderName equal to its code.
		readFolderNames();
		scanFolders(); // metadata only

		System.out.println("Parsed " + folders.size() + " folders from: " + rootFolder.getAbsolutePath());
	}

	// Folder metadata is already loaded in scanFolders().
	// This triggers actual email parsing ONLY for this one folder.
	public void loadFolderMessages(String folderCode) {
		// Lookup is case-insensitive, so "inbox" finds a folder scanned as "INBOX".
		FolderInfo folder = findFolderByCode(folderCode);
		if (folder == null) {
			System.out.println("Folder not found: " + folderCode);
			return;
		}

		// Evict least-recently-used folder if over quota
		lruFolderCodes.remove(folderCode);
		// Removing and re-adding moves the code to the tail, the most recent slot. Example with
		// the quota of 1: after loading A the list is [A]; loading B gives [A, B], the loop
		// removes A and fully evicts it, leaving [B]. The current code sits at the tail, so the
		// loop stops before reaching it.
		lruFolderCodes.addLast(folderCode);
		while (lruFolderCodes.size() > MAX_LOADED_FOLDERS) {
			String evict = lruFolderCodes.removeFirst();
			if (!evict.equals(folderCode)) {
				fullEvictFolder(evict); // not body-only
			}
		}

		// Skip reparsing only when bodies are already loaded, not merely when
		// messages are present (e.g. after a body-only eviction).
		boolean bodiesLoaded = !folder.messages.isEmpty() && folder.messages.stream().anyMatch(m -> m.bodyLoaded);
		// A freshly parsed folder has bodyLoaded false on every message, so calling this again
		// before any body is loaded clears the folder and reparses it from disk.
		if (bodiesLoaded) {
			System.out.println("Already loaded " + folder.messages.size() + " msgs for: " + folderCode);
			return;
		}

		// Clear leftovers before reparsing so message counts are not doubled.
		folder.messages.clear();
		// uniqueEmails must be cleared along with messages, since parseFolder skips any chunk
		// whose key is already in it and a stale set would hide every message.
		folder.uniqueEmails.clear();

		// Errors are logged, not rethrown; messages added before the failure stay in the folder.
		try {
			parseFolder(folder);
			System.out.println("Loaded " + folder.messages.size() + " msgs for: " + folderCode);
		} catch (Exception e) {
			System.err.println("Failed to parse folder " + folderCode + ": " + e.getMessage());
			e.printStackTrace();
		}
	}

	// FULL evict — deletes temp files, frees bodies and raw snapshots, then drops
	// the folder's message list. Used for LRU quota eviction.
	public void fullEvictFolder(String folderCode) {
		// Temp files are deleted before the lists are cleared, because the lists hold the only
		// paths to them; cidMap values are copied into a list to fit deleteTempFiles. This method
		// does not touch lruFolderCodes, which evictAll and loadFolderMessages manage.
		FolderInfo folder = findFolderByCode(folderCode);
		if (folder == null)
			return;
		for (EmailMessage msg : folder.messages) {
			deleteTempFiles(msg.attachments);
			deleteTempFiles(new ArrayList<>(msg.cidMap.values()));
			msg.body = null;
			msg.bodyLoaded = false;
			msg.rawSnapshot = null; // free raw bytes so JVM can reclaim
			msg.cidMap.clear();
			msg.attachments.clear();
		}
		folder.messages.clear();
		folder.uniqueEmails.clear();
		// Only a request to the JVM; memory is reclaimed once nothing else references the
		// messages.
		System.gc();
		System.out.println("Full eviction for: " + folderCode + " (messages + metadata cleared)");
	}

	// Body-only evict — keeps messages but frees body/attachments/cidMap.
	// rawSnapshot kept so the body can be re-decoded without touching PMM disk again.
	public void evictFolderBodies(String folderCode) {
		// Unlike fullEvictFolder, the message list and uniqueEmails stay, so the folder keeps its
		// metadata, and loadFolderMessages will reparse it because no message has bodyLoaded set.
		// Messages with a PMM offset re-read their bytes from disk on the next loadBodyForMessage.
		FolderInfo folder = findFolderByCode(folderCode);
		if (folder == null || folder.messages.isEmpty())
			return;
		for (EmailMessage msg : folder.messages) {
			deleteTempFiles(msg.attachments);
			deleteTempFiles(new ArrayList<>(msg.cidMap.values()));
			msg.body = null;
			msg.bodyLoaded = false;
			// keep msg.rawSnapshot — section-2 raw bytes can be re-decoded without disk
			msg.cidMap.clear();
			msg.attachments.clear();
		}
		System.gc();
		System.out.println("Evicted bodies for: " + folderCode + " (metadata + rawSnapshot kept)");
	}

	/**
	 * Iterates over a copy, then empties the list; only folders recorded in the LRU list are
	 * evicted.
	 */
	public void evictAll() {
		for (String code : new ArrayList<>(lruFolderCodes))
			fullEvictFolder(code);
		lruFolderCodes.clear();
	}

	/**
	 * Deletes only paths whose absolute form contains ATTACH_EXTRACTED, so a path outside that
	 * directory stays on disk; a failure on one path does not stop the others.
	 */
	private void deleteTempFiles(List<String> paths) {
		if (paths == null)
			return;
		for (String p : paths) {
			try {
				File f = new File(p);
				if (f.exists() && f.getAbsolutePath().contains("ATTACH_EXTRACTED"))
					f.delete();
			} catch (Exception ignored) {
			}
		}
	}

	// Case-insensitive folder lookup
	private FolderInfo findFolderByCode(String code) {
		// A null code returns null before any map access. The exact key is tried first; otherwise
		// the first key equal ignoring case, in scan order, wins.
		if (code == null)
			return null;
		FolderInfo exact = folders.get(code);
		if (exact != null)
			return exact;
		String lower = code.toLowerCase();
		for (Map.Entry<String, FolderInfo> e : folders.entrySet())
			if (e.getKey().toLowerCase().equals(lower))
				return e.getValue();
		return null;
	}

	// ===============================
	// CACHE.PM (ROOT)
	// ===============================
	private void readFolderNames() {
		try {
			// A missing CACHE.PM is not an error: folders are still scanned, and each keeps its
			// code as its name.
			File cache = findCacheFile();
			if (cache == null) {
				System.out.println("CACHE.PM not found under: " + rootFolder.getAbsolutePath());
				return;
			}
			// ISO-8859-1 maps every byte to one character, so reading never fails on bytes that
			// are not valid text.
			List<String> lines = Files.readAllLines(cache.toPath(), StandardCharsets.ISO_8859_1);
			// Each line is tried three ways in turn: quoted fields, then comma-separated fields,
			// then whitespace-separated words. Example: "Inbox","FOL1.PMM" yields display name
			// Inbox and code FOL1; Inbox,FOL1.PMM has no quotes, and the comma split gives the
			// same result.
			Pattern quotedField = Pattern.compile("\"([^\"]*)\"");
			int found = 0;
			for (String rawLine : lines) {
				String line = rawLine.trim();
				if (line.isEmpty())
					continue;
				// Lines with no .PMM reference in any case carry no folder mapping and are
				// skipped.
				if (!line.toUpperCase().contains(".PMM"))
					continue;
				String displayName = null, pmmToken = null;
				List<String> tokens = new ArrayList<>();
				Matcher m = quotedField.matcher(line);
				while (m.find())
					tokens.add(m.group(1).trim());
				if (!tokens.isEmpty()) {
					// The first quoted field becomes the display name even when it is the .PMM
					// token itself, so a line holding only "FOL1.PMM" names the folder FOL1.PMM.
					displayName = tokens.get(0);
					for (String t : tokens)
						if (t.toUpperCase().endsWith(".PMM")) {
							pmmToken = t;
							break;
						}
				}
				if (pmmToken == null) {
					for (String p : line.split(",")) {
						String ps = p.replace("\"", "").trim();
						if (ps.toUpperCase().endsWith(".PMM")) {
							pmmToken = ps;
							break;
						}
					}
					// Reached only when no quoted token ended in .PMM; without a quoted name, the
					// first comma field with quotes removed becomes the name.
					if (displayName == null)
						displayName = line.split(",")[0].replace("\"", "").trim();
				}
				// Last attempt, for lines such as Inbox FOL1.PMM where the token is separated only
				// by spaces.
				if (pmmToken == null) {
					for (String p : line.split("\\s+")) {
						String ps = p.replace("\"", "").trim();
						if (ps.toUpperCase().endsWith(".PMM")) {
							pmmToken = ps;
							break;
						}
					}
				}
				if (pmmToken == null || pmmToken.isEmpty())
					continue;
				// With no usable name, the code doubles as the display name.
				if (displayName == null || displayName.isEmpty())
					displayName = pmmToken.toUpperCase().replace(".PMM", "");
				// Codes are upper-cased to match the upper-case lookup in scanDirectory; a later
				// line with the same code overwrites the earlier name.
				String code = pmmToken.toUpperCase().replace(".PMM", "");
				folderNameMap.put(code, displayName);
				found++;
			}
			System.out.println("Mapped " + found + " folder names");
		} catch (Exception e) {
			System.err.println("CACHE.PM error: " + e.getMessage());
		}
	}

	/**
	 * Searches three places in order and returns the first hit: four fixed spellings directly in
	 * the root, any case-insensitive match in the root, then any match one directory level down.
	 * Deeper directories are not searched, and among subdirectories the hit depends on listFiles
	 * order.
	 */
	private File findCacheFile() {
		for (String name : new String[] { "CACHE.PM", "cache.pm", "Cache.PM", "Cache.pm" }) {
			File f = new File(rootFolder, name);
			if (f.exists())
				return f;
		}
		File[] files = rootFolder.listFiles();
		if (files == null)
			return null;
		for (File f : files)
			if (f.isFile() && f.getName().equalsIgnoreCase("CACHE.PM"))
				return f;
		for (File f : files) {
			if (!f.isDirectory())
				continue;
			File[] sub = f.listFiles();
			if (sub == null)
				continue;
			for (File sf : sub)
				if (sf.isFile() && sf.getName().equalsIgnoreCase("CACHE.PM"))
					return sf;
		}
		return null;
	}

	// ===============================
	// SCAN ALL PMI + PMM PAIRS
	// ===============================
	private void scanFolders() {
		scanDirectory(rootFolder);
	}

	/**
	 * Recursion covers every depth, so PMI files in nested directories become folders too; a null
	 * listing from an unreadable path simply ends that branch.
	 */
	private void scanDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory()) {
				scanDirectory(file);
				continue;
			}
			if (!file.getName().toUpperCase().endsWith(".PMI"))
				continue;

			String rawName = file.getName();
			// Drops the four-character extension while keeping the name's case. Example: Inbox.pmi
			// gives code Inbox, which is looked up in folderNameMap as INBOX.
			String code = rawName.substring(0, rawName.length() - 4);
			String upper = code.toUpperCase();

			FolderInfo folder = new FolderInfo();
			folder.folderCode = code;
			folder.folderName = folderNameMap.getOrDefault(upper, code);
			folder.pmiFile = file.toPath();

			// Tries INBOX.PMM first, then Inbox.PMM; the second path is stored even if it does not
			// exist, and parseFolder checks existence before reading.
			File pmmFile = new File(file.getParent(), upper + ".PMM");
			if (!pmmFile.exists())
				pmmFile = new File(file.getParent(), code + ".PMM");
			folder.pmmFile = pmmFile.toPath();

			folders.put(code, folder);
		}
	}

	// ===============================
	// PARSE FOLDER
	// ===============================
	private void parseFolder(FolderInfo folder) throws Exception {

		// Without the PMM there is nothing to read, and the folder keeps an empty list.
		if (!Files.exists(folder.pmmFile)) {
			System.out.println("PMM not found: " + folder.pmmFile);
			return;
		}

		long pmmLength = Files.size(folder.pmmFile);
		// p1 counts messages taken through the PMI, p2 those found by the scan, and dupes the
		// chunks skipped as repeats.
		int p1 = 0, p1skip = 0, p2 = 0, dupes = 0;

		// ── Pass 1: PMI index ────────────────────────────────────────────────────
		// Store pmmOffset + metadata fields only.
		// rawSnapshot stays null — body decoded on demand via loadBodyForMessage().
		Set<String> pass1Keys = new HashSet<>();

		if (Files.exists(folder.pmiFile)) {
			// readPMI has already dropped entries that are zero, oversized or run past the end of
			// the PMM, so every slice here lies inside the file.
			List<MessageIndex> index = readPMI(folder.pmiFile.toFile(), pmmLength);
			System.out.println("PMI valid entries: " + index.size());
			try (RandomAccessFile pmm = new RandomAccessFile(folder.pmmFile.toFile(), "r")) {
				for (MessageIndex idx : index) {
					// One RandomAccessFile serves the whole index; readRaw seeks to each offset in
					// turn.
					String raw = readRaw(pmm, idx);
					if (raw == null) {
						p1skip++;
						continue;
					}
					String key = rawKey(raw);
					// Set.add returns false for a key already seen, so a second PMI entry pointing
					// at the same message counts as a duplicate and is skipped.
					if (!pass1Keys.add(key)) {
						dupes++;
						continue;
					}

					// Only headers are parsed here; entries with neither From nor Subject come
					// back null and are skipped.
					EmailMessage msg = parseEmailMetaOnly(raw);
					if (msg == null) {
						p1skip++;
						continue;
					}

					// Store location only — no raw bytes retained
					msg.pmmOffset = idx.offset;
					msg.pmmLength = idx.length;
					msg.pmmFile = folder.pmmFile.toString();
					msg.rawSnapshot = null;
					folder.uniqueEmails.add(key);
					folder.messages.add(msg);
					p1++;
				}
			}
		}

		// ── Pass 2: sequential scan for unindexed messages ──────────────────────
		// Messages found here have no PMM offset, so their raw text is kept as rawSnapshot.
		Set<String> pass2Keys = new HashSet<>();
		// The scan builds chunks line by line. mark turns true at the first blank line after at
		// least one Date, From, To or Subject header; after that, the next line starting with
		// "From:" closes the chunk. Example: From: a, Subject: b, a blank line, body text, From: c
		// gives headerCount 2, mark set at the blank line, and the four-line chunk flushed when
		// From: c arrives.
		StringBuilder current = new StringBuilder();
		boolean mark = false;
		int headerCount = 0;
		Set<String> targets = new HashSet<>(Arrays.asList("Date", "From", "To", "Subject"));

		// ISO-8859-1 keeps one character per byte, matching how readRaw decodes PMI slices, so a
		// message gives the same key in both passes.
		try (BufferedReader br = new BufferedReader(
				new InputStreamReader(new FileInputStream(folder.pmmFile.toFile()), StandardCharsets.ISO_8859_1))) {

			String line;
			while ((line = br.readLine()) != null) {
				if (mark && line.startsWith("From:")) {
					String body = current.toString();
					// Chunks of 80 characters or fewer are dropped as too short to be a message.
					if (body.length() > 80) {
						String key = rawKey(body);
						// Pass-2 chunks are checked against pass-1 keys as well, so a message
						// already read through the PMI is skipped.
						if (!pass2Keys.contains(key) && !folder.uniqueEmails.contains(key)) {
							EmailMessage m = parseEmailMetaOnly(body);
							if (m != null && hasValidHeaders(m)) {
								// -1 marks a message with no PMM location, so loadBodyForMessage
								// goes straight to rawSnapshot.
								m.pmmOffset = -1;
								// Keep up to 512 KB so headers + small bodies parse correctly
								// when loadBodyForMessage is called later.
								m.rawSnapshot = body.length() > 524_288 ? body.substring(0, 524_288) : body;
								pass2Keys.add(key);
								folder.uniqueEmails.add(key);
								folder.messages.add(m);
								p2++;
							}
						} else {
							dupes++;
						}
					}
					// The closing From: line is appended just below, so it becomes the first line
					// of the next chunk.
					current = new StringBuilder();
					mark = false;
					headerCount = 0;
				}
				current.append(line).append("\n");
				int col = line.indexOf(':');
				// Header names are matched exactly, so "FROM:" or "subject:" do not count, and
				// lines after mark are not counted at all.
				if (!mark && col > 0 && targets.contains(line.substring(0, col).trim())) {
					headerCount++;
				} else if (!mark && line.trim().isEmpty() && headerCount > 0) {
					mark = true;
				}
			}

			// The chunk still open at end of file is handled here; it is stored whole, without the
			// 512 KB cut applied inside the loop.
			if (current.length() > 80) {
				String key = rawKey(current.toString());
				if (!pass2Keys.contains(key) && !folder.uniqueEmails.contains(key)) {
					EmailMessage m = parseEmailMetaOnly(current.toString());
					if (m != null && hasValidHeaders(m)) {
						m.pmmOffset = -1;
						m.rawSnapshot = current.toString();
						folder.uniqueEmails.add(key);
						folder.messages.add(m);
						p2++;
					}
				}
			}
		}

		System.out.println("[" + folder.folderCode + "] PMI=" + p1 + " scan=" + p2 + " dupes=" + dupes + " TOTAL="
				+ folder.messages.size());
	}

	// Header-only parse. NO Message.getBody() walk.
	// Only the header block is handed to MIME4J.
	private EmailMessage parseEmailMetaOnly(String raw) {
		// Inputs under 30 characters are rejected as too short to hold a header.
		if (raw == null || raw.length() < 30)
			return null;
		try {
			EmailMessage mail = new EmailMessage();
			// No body, no walkEntity. Bodies always resolved lazily.
			mail.bodyLoaded = false;
			mail.body = null;
			DefaultMessageBuilder builder = new DefaultMessageBuilder();
			builder.setMimeEntityConfig(LENIENT);
			// Only everything up to the first blank line.
			String headerOnlyRaw = extractHeaderBlock(raw);
			// Parsing only the header block keeps MIME4J from building a body tree; the text is
			// encoded back as ISO-8859-1, so each character becomes its original byte.
			Message mime = builder.parseMessage(new ByteArrayInputStream(headerOnlyRaw.getBytes(StandardCharsets.ISO_8859_1)));

			MailboxList fromList = mime.getFrom();
			if (fromList != null && !fromList.isEmpty()) {
				Mailbox mb = fromList.get(0);
				String addr = mb.getAddress() != null ? mb.getAddress() : "";
				String name = mb.getName();
				// From becomes "Name <addr>" when a display name exists, otherwise the bare
				// address; only the first mailbox is used.
				mail.from = (name != null && !name.isBlank()) ? name + " <" + addr + ">" : addr;
			}
			AddressList toList = mime.getTo();
			if (toList != null && !toList.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				// flatten expands address groups into mailboxes; only addresses are kept, joined
				// with ", ", and display names are dropped.
				for (Mailbox mb : toList.flatten()) {
					if (sb.length() > 0)
						sb.append(", ");
					if (mb.getAddress() != null)
						sb.append(mb.getAddress());
				}
				mail.to = sb.toString();
			}
			AddressList ccList = mime.getCc();
			if (ccList != null && !ccList.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (Mailbox mb : ccList.flatten()) {
					if (sb.length() > 0)
						sb.append(", ");
					if (mb.getAddress() != null)
						sb.append(mb.getAddress());
				}
				mail.cc = sb.toString();
			}
			AddressList bccList = mime.getBcc();
			if (bccList != null && !bccList.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (Mailbox mb : bccList.flatten()) {
					if (sb.length() > 0)
						sb.append(", ");
					if (mb.getAddress() != null)
						sb.append(mb.getAddress());
				}
				mail.bcc = sb.toString();
			}
			mail.subject = mime.getSubject() != null ? mime.getSubject() : "";
			// The date is stored as java.util.Date.toString output in the JVM's default time zone,
			// not as the original header text.
			if (mime.getDate() != null)
				mail.date = mime.getDate().toString();

			mime.dispose(); // free parse tree immediately

			// When MIME4J finds neither From nor Subject, the raw text is scanned by hand;
			// extractHeadersManually fills only empty fields, so anything MIME4J did set stays.
			if (!hasValidHeaders(mail)) {
				extractHeadersManually(raw, mail);
			}
			return hasValidHeaders(mail) ? mail : null;

		} catch (Exception e) {
			// If MIME4J throws, the manual scan is the only source of fields; a second failure
			// returns null.
			try {
				EmailMessage mail = new EmailMessage();
				mail.bodyLoaded = false;
				extractHeadersManually(raw, mail);
				return hasValidHeaders(mail) ? mail : null;
			} catch (Exception e2) {
				return null;
			}
		}
	}

	// Returns the text up to the first blank line, or the whole string if there is none.
	private String extractHeaderBlock(String raw) {
		// Tries LF line endings first, then CRLF. The cut keeps two characters past the match: for
		// "From: a\n\nbody", b is 7 and the result is "From: a\n\n"; with CRLF it keeps the final
		// "\r\n" of the last header.
		int b = raw.indexOf("\n\n");
		if (b == -1)
			b = raw.indexOf("\r\n\r\n");
		return b == -1 ? raw : raw.substring(0, b + 2);
	}

	// Lazy body load — parseEmail() only for the one requested message.
	public void loadBodyForMessage(EmailMessage mail) {
		// A null message, or one already marked loaded, is left untouched.
		if (mail == null || mail.bodyLoaded)
			return;
		try {
			// PMM-index messages keep their MIME binary out of heap; fetch from disk now.
			// Section-2 messages keep rawSnapshot (truncated to 512 KB — enough for most bodies).
			String raw = null;
			// PMI-indexed messages read their slice from disk; if the file is gone or the slice no
			// longer fits, raw stays null and rawSnapshot is tried next.
			if (mail.pmmOffset >= 0 && mail.pmmFile != null && !mail.pmmFile.isBlank()) {
				File pmmFile = new File(mail.pmmFile);
				if (pmmFile.exists()) {
					try (RandomAccessFile raf = new RandomAccessFile(pmmFile, "r")) {
						MessageIndex idx = new MessageIndex(mail.pmmOffset, mail.pmmLength);
						raw = readRaw(raf, idx);
					}
				}
			}
			if (raw == null && mail.rawSnapshot != null) {
				raw = mail.rawSnapshot;
			}
			// With no source the message is still marked loaded, so later calls do not retry and
			// the body stays null.
			if (raw == null) {
				System.err.println("Cannot load body — no raw source.");
				mail.bodyLoaded = true;
				return;
			}

			EmailMessage full = parseEmail(raw);
			// When parseEmail returns null, body, attachments and cidMap keep their previous
			// values, yet the message is marked loaded.
			if (full != null) {
				mail.body = full.body;
				mail.isHtml = full.isHtml;
				mail.attachments = full.attachments;
				mail.cidMap = full.cidMap;
			}
			mail.rawSnapshot = null; // free rawSnapshot once the body is decoded
			mail.bodyLoaded = true;
		} catch (Exception e) {
			System.err.println("loadBodyForMessage error: " + e.getMessage());
			mail.bodyLoaded = true;
		}
	}

	// ===============================
// PARSE EMAIL (TO MAIL) — noise-cleaned
// ===============================
	// Drops everything before the first of the known header keys.
	private String normalizeRaw(String raw) {
		// A null input becomes an empty string.
		if (raw == null)
			return "";
		String lower = raw.toLowerCase();
		int start = -1;
		// Keys are tried in list order, and the first one present anywhere wins, not the earliest
		// position. Example: with Subject: at index 10 and From: at index 200, start is 200 and
		// everything before it, including that Subject line, is dropped. Matching runs on a
		// lower-cased copy, so case is ignored.
		for (String key : Arrays.asList("from:", "return-path:", "delivered-to:", "subject:")) {
			int idx = lower.indexOf(key);
			if (idx != -1) {
				start = idx;
				break;
			}
		}
		if (start > 0)
			raw = raw.substring(start);
		return raw;
	}

	/**
	 * Full decode used only by loadBodyForMessage; inputs under 80 characters return null, which
	 * the caller treats as nothing decoded.
	 */
	private EmailMessage parseEmail(String raw) {
		if (raw == null || raw.length() < 80)
			return null;

		// Normalize FIRST
		raw = normalizeRaw(raw);

		try {
			// The whole message is parsed this time, so walkEntity can visit every part.
			DefaultMessageBuilder builder = new DefaultMessageBuilder();
			builder.setMimeEntityConfig(LENIENT);
			Message mime = builder
					.parseMessage(new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1)));

			EmailMessage mail = new EmailMessage();
			// Starting from an empty string lets the emptiness check below handle "no text part
			// found".
			mail.body = ""; // will be set by walkEntity

			// ===== HEADERS =====
			MailboxList fromList = mime.getFrom();
			if (fromList != null && !fromList.isEmpty()) {
				Mailbox mb = fromList.get(0);
				String addr = mb.getAddress() != null ? mb.getAddress() : "";
				String name = mb.getName();
				mail.from = (name != null && !name.isBlank()) ? name + " <" + addr + ">" : addr;
			}
			AddressList toList = mime.getTo();
			if (toList != null && !toList.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (Mailbox mb : toList.flatten()) {
					if (sb.length() > 0)
						sb.append(", ");
					if (mb.getAddress() != null)
						sb.append(mb.getAddress());
				}
				mail.to = sb.toString();
			}
			AddressList ccList = mime.getCc();
			if (ccList != null && !ccList.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (Mailbox mb : ccList.flatten()) {
					if (sb.length() > 0)
						sb.append(", ");
					if (mb.getAddress() != null)
						sb.append(mb.getAddress());
				}
				mail.cc = sb.toString();
			}
			AddressList bccList = mime.getBcc();
			if (bccList != null && !bccList.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (Mailbox mb : bccList.flatten()) {
					if (sb.length() > 0)
						sb.append(", ");
					if (mb.getAddress() != null)
						sb.append(mb.getAddress());
				}
				mail.bcc = sb.toString();
			}
			// MIME4J returns a decoded subject
			mail.subject = mime.getSubject() != null ? mime.getSubject() : "";
			if (mime.getDate() != null)
				mail.date = mime.getDate().toString();

			// ===== WALK MIME PARTS =====
			walkEntity(mime, mail);
			// dispose releases the parse tree after walkEntity has copied what it needs into
			// strings and files.
			mime.dispose();

			// ===== FALLBACK IF EMPTY OR GARBAGE =====
			if (mail.body == null || mail.body.trim().isEmpty()) {
				// cidMap is emptied so the manual pass builds its own CID entries.
				mail.body = "";
				mail.cidMap.clear();
				extractBodyManually(raw, mail);
				// MIME4J has already decoded the parts above; only the manual text gets the QP
				// cleanup, before base64 stripping.
				mail.body = cleanQpArtifacts(mail.body);
			}

			// ===== POST CLEAN =====
			if (mail.body != null && !mail.body.isEmpty()) {
				// stripHugeBase64 leaves texts under 1000 characters alone, and HTML is then
				// detected by plain substring checks on the lower-cased body.
				mail.body = stripHugeBase64(mail.body);

				if (mail.body.toLowerCase().contains("<html")
						|| mail.body.toLowerCase().contains("<body")
						|| mail.body.toLowerCase().contains("<div")) {
					mail.isHtml = true;
				}
			}

			// ===== FINAL GARBAGE DETECTION =====
			if (mail.body != null && mail.body.length() > 1000 && mail.body.matches("(?s).*[\ufffd]{5,}.*")) {
				System.out.println("\u26a0\ufe0f Garbage detected \u2192 clearing body");
				mail.body = "";
			}

			if (!mail.isHtml)
				cleanLeakedHeaders(mail);

			return mail;

		} catch (Exception e) {
			// The fallback decodes quoted-printable as UTF-8 whatever the message declares, then
			// rewrites leftover escapes, removes boundary lines and base64 blocks; a result
			// without From or Subject is discarded.
			System.err.println("parseEmail ERROR: " + e.getMessage());

			try {
				EmailMessage fallback = new EmailMessage();
				fallback.body = "";

				extractHeadersManually(raw, fallback);
				extractBodyManually(raw, fallback);

				if (fallback.body != null && !fallback.body.isEmpty()) {
					fallback.body = decodeQuotedPrintable(fallback.body, "UTF-8");
					fallback.body = fixBrokenUrls(fallback.body);
					// remove MIME noise/boundary artifacts
					fallback.body = removeMimeBoundaries(fallback.body);
					// clean QP artifacts = markers
					fallback.body = cleanQpArtifacts(fallback.body);
					// strip huge base64 blocks
					fallback.body = stripHugeBase64(fallback.body);

					if (fallback.body.toLowerCase().contains("<html"))
						fallback.isHtml = true;

				}

				if (!fallback.isHtml)
					cleanLeakedHeaders(fallback);
				if (!hasValidHeaders(fallback))
					return null;
				return fallback;

			} catch (Exception ex) {
				return null;
			}
		}
	}

	// ===============================
// URL POST-PROCESSING (GENERIC)
// ===============================
	private String fixBrokenUrls(String text) {

		// Each replacement runs over the output of the previous one. Example: "=3D26" becomes
		// "=26" at the second step and "&" at the fifth.
		if (text == null)
			return "";

		return text.replaceAll("=2[eE]", ".") // .
				.replaceAll("=3[dD]", "=") // =
				.replaceAll("=2[fF]", "/") // /
				.replaceAll("=3[aA]", ":") // :
				.replaceAll("=26", "&"); // &
	}

	/**
	 * Matches whole lines of "--" plus token characters, with an optional trailing "--" and
	 * spaces, leaving empty lines behind; the result is trimmed.
	 */
	private String removeMimeBoundaries(String body) {
		if (body == null)
			return "";
		return body
				// Remove MIME boundary lines: --boundary or --boundary--
				.replaceAll("(?m)^--[_A-Za-z0-9\\-\\.]+(--)? *$", "")
				// Trim leading/trailing whitespace
				.trim();
	}

	// Skips leading transport headers (Received, DKIM, X-*, ...) including any
	// repeated header blocks separated by blank lines, and returns the rest.
	private String stripTransportHeaders(String raw) {
		if (raw == null)
			return "";
		// The -1 limit keeps trailing empty strings, so no blank lines are lost.
		String[] lines = raw.split("\r?\n", -1);
		// finalStart marks where the returned text begins; it advances past each transport header
		// and its folded lines, while other header lines move i without moving it.
		int finalStart = 0;
		int i = 0;
		while (i < lines.length) {
			String line = lines[i];
			String lower = line.toLowerCase().trim();
			if (line.trim().isEmpty()) {
				// Blank line: continue only if the next non-blank line is another transport header
				boolean nextIsTransport = false;
				int j = i + 1;
				while (j < lines.length) {
					if (lines[j].trim().isEmpty()) {
						j++;
						continue;
					}
					String nl = lines[j].toLowerCase().trim();
					for (String pfx : TRANSPORT_PREFIXES) {
						if (nl.startsWith(pfx)) {
							nextIsTransport = true;
							break;
						}
					}
					if (!nextIsTransport && nl.startsWith("x-"))
						nextIsTransport = true;
					break;
				}
				// A blank line followed by another transport header, such as a second Received
				// block, is skipped and the walk continues.
				if (nextIsTransport) {
					finalStart = i + 1;
					i++;
					continue;
				}
				finalStart = i + 1;
				break;
			}
			boolean isTransport = false;
			for (String pfx : TRANSPORT_PREFIXES) {
				if (lower.startsWith(pfx)) {
					isTransport = true;
					break;
				}
			}
			if (!isTransport && lower.startsWith("x-"))
				isTransport = true;
			if (isTransport) {
				i++;
				// skip folded continuation lines of this header
				while (i < lines.length && (lines[i].startsWith(" ") || lines[i].startsWith("\t")))
					i++;
				finalStart = i;
			} else {
				i++;
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int k = finalStart; k < lines.length; k++)
			sb.append(lines[k]).append("\n");
		return sb.toString();
	}

	/**
	 * Walks the MIME tree depth-first; multipart bodies recurse into each child and never reach
	 * the leaf handling below.
	 */
	private void walkEntity(Entity entity, EmailMessage mail) {

		if (entity == null)
			return;
		Body body = entity.getBody();
		if (body == null)
			return;

		if (body instanceof Multipart multipart) {
			for (Entity child : multipart.getBodyParts()) {
				walkEntity(child, mail);
			}
			return;
		}

		String mimeType = entity.getMimeType();
		String disposition = entity.getDispositionType();
		String fileName = entity.getFilename();
		String contentId = null;
		if (entity.getHeader() != null) {
			// The Content-ID loses its angle brackets and all whitespace, so "< part1@x >" is
			// stored as "part1@x", the form resolveCidReferences looks for after "cid:".
			Field cidField = entity.getHeader().getField("Content-ID");
			if (cidField != null)
				contentId = cidField.getBody().trim().replaceAll("^<|>$", "").replaceAll("\\s+", "");
		}

		boolean hasContentId = contentId != null && !contentId.isEmpty();
		boolean isAttachment = "attachment".equalsIgnoreCase(disposition);

		// Text parts: HTML wins, plain text only if no HTML body yet
		if (!hasContentId && !isAttachment) {
			if (body instanceof TextBody tb) {
				try {
					Charset cs;
					// A missing or unknown charset falls back to ISO-8859-1.
					if (tb.getMimeCharset() != null) {
						try {
							cs = Charset.forName(tb.getMimeCharset());
						} catch (Exception e) {
							cs = StandardCharsets.ISO_8859_1;
						}
					} else {
						cs = StandardCharsets.ISO_8859_1;
					}
					byte[] bytes = tb.getInputStream().readAllBytes();
					if (bytes.length == 0)
						return;
					String text = new String(bytes, cs);
					boolean isHtml = mimeType != null && mimeType.toLowerCase().startsWith("text/html");
					boolean isPlain = mimeType != null && mimeType.toLowerCase().startsWith("text/plain");
					// An HTML part always replaces the body; a plain part is taken only while no
					// HTML has been seen. Example: plain then HTML ends with HTML, HTML then plain
					// keeps HTML, and two plain parts leave the later one.
					if (isHtml) {
						mail.body = text;
						mail.isHtml = true;
						return;
					}
					if (!mail.isHtml && isPlain)
						mail.body = text;
				} catch (Exception e) {
					System.err.println("walkEntity error: " + e.getMessage());
				}
			}
			return;
		}

		// Attachments + CID resources
		try {
			// Only parts with a Content-ID or an attachment disposition reach here. A missing
			// filename becomes the sanitized Content-ID, or attachment_ plus the current
			// milliseconds.
			if (fileName == null || fileName.isBlank()) {
				fileName = hasContentId ? contentId.replaceAll("[^a-zA-Z0-9._-]", "_")
						: "attachment_" + System.currentTimeMillis();
			}
			File attachDir = new File(rootFolder, "ATTACH_EXTRACTED");
			if (!attachDir.exists())
				attachDir.mkdirs();
			// The random UUID prefix keeps two parts with the same name from overwriting each
			// other; characters other than letters, digits, dot, underscore and hyphen become
			// underscores.
			File outFile = new File(attachDir, UUID.randomUUID() + "_" + fileName.replaceAll("[^a-zA-Z0-9._-]", "_"));

			InputStream in = null;
			if (body instanceof BinaryBody binaryBody) {
				in = binaryBody.getInputStream();
			} else if (body instanceof TextBody textBody) {
				in = textBody.getInputStream();
			}

			if (in != null) {
				try (FileOutputStream out = new FileOutputStream(outFile)) {
					byte[] buf = new byte[16 * 1024];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				}

				// Empty outputs are not recorded. A Content-ID takes priority, so an attachment
				// that also carries an ID goes into cidMap, not attachments.
				if (outFile.length() > 0) {
					if (hasContentId) {
						mail.cidMap.put(contentId, outFile.getAbsolutePath());
					} else if (isAttachment) {
						String path = outFile.getAbsolutePath();
						long size = outFile.length();
						// skip an attachment already listed with the same name (after the UUID prefix) and size
						boolean exists = mail.attachments.stream().anyMatch(p -> {
							File f = new File(p);
							return f.getName().substring(f.getName().indexOf('_') + 1)
									.equalsIgnoreCase(outFile.getName().substring(outFile.getName().indexOf('_') + 1))
									&& f.length() == size;
						});
						if (!exists)
							mail.attachments.add(path);
					}
				}
			}

		} catch (Exception e) {
			System.out.println("Attachment error: " + e.getMessage());
		}
	}

	/**
	 * Null or empty input yields an empty string.
	 */
	private String cleanQpArtifacts(String body) {
		if (body == null || body.isEmpty())
			return "";
		// Remove soft line breaks
		body = body.replaceAll("=\r?\n", "");
		body = body.replaceAll("=\n", "");
		// Decode any remaining =XX QP sequences that MIME4J missed
		Matcher m = Pattern.compile("=[0-9A-Fa-f]{2}").matcher(body);

		// Each =XX becomes the single character with that code, without charset decoding: "=E9"
		// becomes U+00E9 "é", while a UTF-8 pair such as "=C3=A9" becomes two characters rather
		// than one.
		StringBuilder sb = new StringBuilder();
		int last = 0;

		while (m.find()) {
			sb.append(body, last, m.start());
			String hex = m.group().substring(1);
			try {
				int code = Integer.parseInt(hex, 16);
				sb.append((char) code);
			} catch (Exception e) {
				sb.append(m.group());
			}
			last = m.end();
		}

		sb.append(body.substring(last));
		return sb.toString();
	}

	private static boolean isHexChar(char c) {
		return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
	}

	/**
	 * A message counts as real when it has a non-empty From or Subject; To and Date are ignored.
	 * Both header parsers and the pass-2 scan use this to decide whether a message is kept.
	 */
	private boolean hasValidHeaders(EmailMessage m) {
		return ((m.from != null && !m.from.isEmpty()) || (m.subject != null && !m.subject.isEmpty()));
	}

	/**
	 * Two messages whose header blocks from the From: line on (CRs ignored) are equal, or whose
	 * hashes collide, count as the same message, so a PMI slice matches its pass-2 chunk whatever
	 * precedes From: (file header, Received:) or follows the body. Dedup in both passes and
	 * getUniqueMailCount rely on this key.
	 */
	private String rawKey(String raw) {
		String s = raw.replace("\r", "");
		Matcher m = KEY_START.matcher(s);
		// "From:" is five characters, so end() - 5 points at the "F" whether the match began at a
		// line start or after a NUL. Example: for "X\0From: a\nSubject: b\n\nbody" the match ends
		// at 7, from is 2, and the key hashes "From: a\nSubject: b". Without any match the key
		// starts at 0.
		int from = m.find() ? m.end() - 5 : 0;
		// Without a blank line the key runs to the end of the text, so the whole chunk is hashed.
		int end = s.indexOf("\n\n", from);
		return String.valueOf(s.substring(from, end < 0 ? s.length() : end).hashCode());
	}

	static class MessageIndex {
		/**
		 * Both fit in an int because readPMI rejects offsets over 500,000,000 and lengths over
		 * 50,000,000, well under Integer.MAX_VALUE.
		 */
		int offset, length;

		MessageIndex(int off, int len) {
			offset = off;
			length = len;
		}
	}

	private List<MessageIndex> readPMI(File pmi, long pmmLength) throws IOException {
		List<MessageIndex> list = new ArrayList<>();
		try (RandomAccessFile raf = new RandomAccessFile(pmi, "r")) {
			long size = raf.length();
			// Files of 128 bytes or less have no records past the header and give an empty list.
			if (size <= 128)
				return list;
			long maxOffset = 500_000_000L;
			long maxLength = 50_000_000L;
			// Records start after the 128-byte header. Each is 8 bytes: two big-endian 32-bit
			// values, as RandomAccessFile.readInt reads them, masked to unsigned longs. A trailing
			// fragment under 8 bytes is ignored.
			raf.seek(128);
			int total = 0, zero = 0, cap = 0, oob = 0;
			while (raf.getFilePointer() + 8 <= size) {
				long offset = raf.readInt() & 0xFFFFFFFFL;
				long length = raf.readInt() & 0xFFFFFFFFL;
				total++;
				// Zero entries are skipped first, then entries over the caps, then entries that
				// would run past the PMM's end; the counts are printed once the file is read.
				if (offset == 0 || length == 0) {
					zero++;
					continue;
				}
				if (offset > maxOffset || length > maxLength) {
					cap++;
					continue;
				}
				if (offset + length > pmmLength) {
					oob++;
					continue;
				}
				list.add(new MessageIndex((int) offset, (int) length));
			}
			System.out.println("PMI [" + pmi.getName() + "] total=" + total + " zero=" + zero + " cap=" + cap
					+ " oob=" + oob + " valid=" + list.size());
		}
		return list;
	}

	private String readRaw(RandomAccessFile pmm, MessageIndex idx) throws IOException {
		// The sum is taken as a long so a large offset plus length cannot overflow before the
		// bounds check.
		if ((long) idx.offset + idx.length > pmm.length())
			return null;
		byte[] buf = new byte[idx.length];
		pmm.seek(idx.offset);
		// A single read may return fewer bytes than requested; only the bytes actually read become
		// the string, and a result of 0 or -1 yields null. ISO-8859-1 keeps characters and bytes
		// one-to-one.
		int read = pmm.read(buf);
		return (read <= 0) ? null : new String(buf, 0, read, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Returns the live map, so callers see and share later changes.
	 */
	public Map<String, FolderInfo> getFolders() {
		return folders;
	}

	public int getMailCountFast(Path pmiPath) {
		try {
			long s = Files.size(pmiPath);
			// Counts record slots from the file size alone, without reading them, so zero and
			// out-of-range entries are included. Example: a 1,128-byte PMI gives (1128 - 128) / 8
			// = 125.
			return (s <= 128) ? 0 : (int) ((s - 128) / 8);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Reads the PMI and PMM afresh, independent of any loaded messages, and counts distinct rawKey
	 * values among valid PMI slices; chunks only the pass-2 scan finds are not counted. Errors,
	 * including a missing PMI, are printed and the count so far is returned.
	 */
	public int getUniqueMailCount(FolderInfo folder) {
		if (folder.pmmFile == null || !Files.exists(folder.pmmFile))
			return 0;
		Set<String> unique = new HashSet<>();
		try {
			long pmmLen = Files.size(folder.pmmFile);
			List<MessageIndex> index = readPMI(folder.pmiFile.toFile(), pmmLen);
			try (RandomAccessFile pmm = new RandomAccessFile(folder.pmmFile.toFile(), "r")) {
				for (MessageIndex idx : index) {
					String raw = readRaw(pmm, idx);
					if (raw != null)
						unique.add(rawKey(raw));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return unique.size();
	}

	/**
	 * A null body counts as raw MIME. Checks run in order and the first decisive one wins: a body
	 * starting with "Received:" returns true even if it contains HTML, because the header test
	 * comes before any HTML test.
	 */
	private boolean looksLikeRawMime(String body) {

		if (body == null)
			return true;

		String t = body.stripLeading().toLowerCase();

		// Starts with transport / MIME headers
		if (t.startsWith("return-path:") || t.startsWith("received:") || t.startsWith("dkim-signature:")
				|| t.startsWith("delivered-to:") || t.startsWith("authentication-results:")
				|| t.startsWith("content-type: multipart") || t.startsWith("message-id:")) {
			return true;
		}

		// Huge base64 block
		if (Pattern.compile("^[A-Za-z0-9+/=\\r\\n]{1000,}$", Pattern.MULTILINE).matcher(body).find()) {
			return true;
		}

		boolean hasHtml = t.contains("<html") || t.contains("<!doctype");
		if (hasHtml) {
			return false;
		}

		// -----------------------------------------------
		// PURE HTML START → NEVER FILTER
		// -----------------------------------------------
		if (t.startsWith("<html") || t.startsWith("<!doctype") || t.startsWith("<body") || t.startsWith("<div")
				|| t.startsWith("<table") || t.startsWith("<p ") || t.startsWith("<p>") || t.startsWith("<span")
				|| t.startsWith("<img") || t.startsWith("<a ")) {
			return false;
		}

		// -----------------------------------------------
		// HTML wrapped INSIDE MIME transport noise
		// -----------------------------------------------
		boolean hasHtmlAnywhere = t.contains("<html") || t.contains("<body") || t.contains("<div")
				|| t.contains("<table") || t.contains("<p>") || t.contains("<br") || t.contains("<span")
				|| t.contains("<img");

		// Only bodies with none of these tags reach the marker test below, where "boundary=",
		// "--_000_" or another listed marker anywhere rejects the text.
		if (hasHtmlAnywhere) {
			return false; // HTML detected → keep
		}

		// -----------------------------------------------
		// No HTML anywhere → check for raw transport markers
		// -----------------------------------------------
		if (t.contains("x-cgp-clamav") || t.contains("x-virusscanner") || t.contains("x-xfinity")
				|| t.contains("savedfromail")
				// Detect dkim-signature garbage (has bh= base64 hash)
				|| (t.contains("dkim-signature") && t.contains("bh="))
				// Detect relay garbage (received: from ... esmtp)
				|| (t.contains("received: from") && t.contains("esmtp")) || t.contains("--_000_")
				|| t.contains("boundary=")) {

			return true;
		}

		return false; // everything else passes
	}

	/**
	 * Returns early on empty or HTML bodies, leaving them unchanged; otherwise regex passes remove
	 * leading =XX lines, boundary markers and orphaned MIME parameters before the line filter.
	 */
	private void cleanLeakedHeaders(EmailMessage mail) {
		if (mail.body == null || mail.body.trim().isEmpty() || mail.isHtml)
			return;

		String body = mail.body;

		// Strip leading QP artifact lines (e.g. =0A =00 @): these appear as =XX hex
		// sequences at the start of a line before any real text content.
		body = body.replaceAll("(?m)^(=[0-9A-Fa-f]{2})+[^\n]*\n?", "");

		// Strip MIME boundary markers: --alphanumeric-token (6+ chars) on its own line.
		// Also strip --boundary-- terminal markers.
		body = body.replaceAll("(?m)^--[A-Za-z0-9_+/=.\\-]{6,}(--)? *\n?", "");
		// Strip orphaned MIME param continuation lines like: charset=UTF-8, boundary="..."
		body = body.replaceAll("(?m)^(charset|boundary|delsp|format|name|filename)=[^\n]*\n?", "");

		// A line is dropped when it starts with a listed header name or MIME parameter, begins
		// with =XX sequences, or is a 60-plus-character base64-looking run. Since foundContent
		// turns true on the first kept line, a garbage line is dropped wherever it appears, not
		// only before the content.
		String[] lines = body.split("\r?\n", -1);
		StringBuilder cleaned = new StringBuilder();
		boolean foundContent = false;

		for (String line : lines) {
			String lower = line.toLowerCase().trim();

			boolean isGarbage = lower.startsWith("x-cgp") || lower.startsWith("x-virusscanner")
					|| lower.startsWith("x-xfinity") || lower.startsWith("x-spam") || lower.startsWith("x-ms-")
					|| lower.startsWith("x-google") || lower.startsWith("x-virus-") || lower.startsWith("x-mailer-")
					|| lower.startsWith("x-originating-") || lower.startsWith("x-source-")
					|| lower.startsWith("x-received:") || lower.startsWith("savedfrom")
					|| lower.startsWith("dkim-signature") || lower.startsWith("arc-")
					|| lower.startsWith("authentication-results") || lower.startsWith("received: from")
					|| lower.startsWith("return-path:") || lower.startsWith("mime-version:")
					|| lower.startsWith("content-type:") || lower.startsWith("content-transfer-encoding:")
					|| lower.startsWith("content-id:") || lower.startsWith("content-disposition:")
					|| lower.startsWith("message-id:")
					|| lower.matches("^(charset|boundary|delsp|format|name|filename)=.*")
					// Orphaned QP continuation: line starts with 1+ hex sequences (=XX...)
					|| line.trim().matches("^(=[0-9A-Fa-f]{2})+.*")
					|| line.trim().matches("^[A-Za-z0-9+/]{60,}={0,2}$");

			if (!isGarbage)
				foundContent = true;

			if (foundContent && !isGarbage) {
				cleaned.append(line).append("\n");
			}
		}

		String result = cleaned.toString().trim();
		// If filtering removes every line, the original body is kept rather than emptied.
		if (!result.isEmpty()) {
			mail.body = result;
		}
	}

	/**
	 * Drops transport headers, reads Content-Type and Content-Transfer-Encoding from the leading
	 * lines up to the first blank line, finds a boundary by up to four rules tried in turn, then
	 * hands off to extractFromMultipart or extractFromSinglePart; if both leave the body empty, it
	 * decodes whatever follows the first blank line.
	 */
	private void extractBodyManually(String raw, EmailMessage mail) {
		// Drop leading transport headers before looking for the real MIME headers.
		raw = stripTransportHeaders(raw);

		String[] lines = raw.split("\r?\n", -1);
		String boundary = null;
		String contentType = "";
		String encoding = "";
		String charset = "UTF-8";

		StringBuilder headerBlock = new StringBuilder();
		boolean inHdrSection = true;

		// Folded lines are joined onto the previous header with a single space, so a boundary or
		// charset on a continuation line is still found.
		for (String line : lines) {
			if (inHdrSection) {
				if (line.trim().isEmpty()) {
					inHdrSection = false;
					break;
				}
				if ((line.startsWith(" ") || line.startsWith("\t")) && headerBlock.length() > 0) {
					if (headerBlock.charAt(headerBlock.length() - 1) == '\n') {
						headerBlock.deleteCharAt(headerBlock.length() - 1);
					}
					headerBlock.append(" ").append(line.trim());
				} else {
					headerBlock.append(line);
				}
				headerBlock.append("\n");
			}
		}

		for (String line : headerBlock.toString().split("\n", -1)) {
			String lower = line.toLowerCase().trim();

			if (lower.startsWith("content-type:")) {
				contentType = lower;
				if (lower.contains("boundary=")) {
					boundary = extractBoundary(line);
				}
				// The last Content-Type line that names a charset wins; UTF-8 is the default.
				Matcher csm = Pattern.compile("charset=[\"']?([^\"';\\s]+)", Pattern.CASE_INSENSITIVE)
						.matcher(line);
				if (csm.find())
					charset = csm.group(1).trim();
			}
			if (lower.startsWith("content-transfer-encoding:")) {
				encoding = lower;
			}
		}

		// Fallback 1: any boundary= anywhere in the message
		if (boundary == null) {
			Matcher bm = Pattern
					// Standard header boundary= (any case, with or without quotes)
					.compile("boundary=[\"']?([^\"'\\s;\\r\\n]+)[\"']?", Pattern.CASE_INSENSITIVE).matcher(raw);
			if (bm.find()) {
				boundary = bm.group(1).trim();
			}
		}

		// Fallback 2: "oundary=" (header with its first letter cut off)
		if (boundary == null) {
			Matcher broken = Pattern
					.compile("oundary=[\"']?([^\"'\\s;\\r\\n]+)[\"']?", Pattern.CASE_INSENSITIVE).matcher(raw);
			if (broken.find()) {
				boundary = broken.group(1).trim();
			}
		}

		// Fallback 3: a "--token" line that looks like a boundary marker
		if (boundary == null) {
			Matcher marker = Pattern
					.compile("^--([_A-Za-z0-9\\-=.]{10,})[ \t]*$", Pattern.MULTILINE).matcher(raw);
			if (marker.find()) {
				boundary = marker.group(1).trim();
			}
		}

		// Fallback 4: a line of 10+ dashes
		if (boundary == null) {
			Matcher m = Pattern.compile("^-{10,}.*", Pattern.MULTILINE).matcher(raw);
			if (m.find()) {
				String found = m.group().replaceAll("^-+", "").trim();
				if (!found.isEmpty())
					boundary = found;
			}
		}

		if (boundary != null) {
			extractFromMultipart(raw, boundary, mail);
		} else {
			extractFromSinglePart(lines, mail);
		}

		// Last resort: if still nothing found, try to grab anything after blank line
		if (mail.body == null || mail.body.trim().isEmpty()) {
			// The text after the first blank line is decoded by the encoding recorded earlier,
			// then kept only if looksLikeRawMime returns false.
			String trimmed = raw.trim();
			// find first blank line = start of body
			int headerEnd = trimmed.indexOf("\n\n");
			if (headerEnd == -1)
				headerEnd = trimmed.indexOf("\r\n\r\n");
			String bodyPart = headerEnd >= 0 ? trimmed.substring(headerEnd).trim() : "";

			if (!bodyPart.isEmpty()) {
				// Strip any base64 blobs first
				bodyPart = stripHugeBase64(bodyPart);
				// Decode QP if needed
				if (encoding.contains("quoted-printable")) {
					bodyPart = decodeQuotedPrintable(bodyPart, charset);
				} else if (encoding.contains("base64")) {
					// A base64 decode in the declared charset falls back to UTF-8; if decoding
					// itself fails, the text stays as it was.
					try {
						bodyPart = new String(Base64.getMimeDecoder().decode(bodyPart.replaceAll("\\s+", "")),
								Charset.forName(charset));
					} catch (Exception e) {
						try {
							bodyPart = new String(Base64.getMimeDecoder().decode(bodyPart.replaceAll("\\s+", "")),
									StandardCharsets.UTF_8);
						} catch (Exception e2) {
						}
					}
				}
				bodyPart = bodyPart.trim();
				// Final guard: reject anything that looks like raw MIME
				if (!bodyPart.isEmpty() && !looksLikeRawMime(bodyPart)) {
					mail.body = bodyPart;
					mail.isHtml = bodyPart.toLowerCase().contains("<html")
							|| bodyPart.toLowerCase().contains("<body") || bodyPart.toLowerCase().contains("<div")
							|| contentType.contains("text/html");
				}
			}
		}
	}

	/**
	 * Splits on "--" plus the quoted boundary, so regex characters in it match literally. The
	 * segment before the first boundary is processed like any part, and segments starting with
	 * "--", the tail after the closing marker, are skipped.
	 */
	private void extractFromMultipart(String raw, String boundary, EmailMessage mail) {

		String[] parts = raw.split("--" + Pattern.quote(boundary));

		for (String part : parts) {
			String trimmedPart = part.trim();
			if (trimmedPart.isEmpty() || trimmedPart.equals("--") || trimmedPart.startsWith("--"))
				continue;

			// ── Split this part into its own headers and body ──────────────────
			String[] rawPartLines = part.split("\r?\n", -1);
			StringBuilder unfoldedHdr = new StringBuilder();
			boolean inHdr = true;
			List<String> bodyLinesList = new ArrayList<>();

			for (String line : rawPartLines) {
				if (inHdr) {
					if (line.trim().isEmpty()) {
						inHdr = false;
						continue;
					}
					if ((line.startsWith(" ") || line.startsWith("\t")) && unfoldedHdr.length() > 0) {
						if (unfoldedHdr.charAt(unfoldedHdr.length() - 1) == '\n')
							unfoldedHdr.deleteCharAt(unfoldedHdr.length() - 1);
						unfoldedHdr.append(" ").append(line.trim());
					} else {
						unfoldedHdr.append(line);
					}
					unfoldedHdr.append("\n");
				} else {
					bodyLinesList.add(line);
				}
			}

			// ── Parse this part's headers ──────────────────────────────────────
			String partContentType = "";
			String partEncoding = "";
			String partDisposition = "";
			String partContentId = null;
			String partFileName = null;
			String partCharset = "UTF-8";

			for (String line : unfoldedHdr.toString().split("\n", -1)) {
				String lower = line.toLowerCase().trim();

				if (lower.startsWith("content-type:")) {
					partContentType = lower;
					Matcher csm = Pattern.compile("charset=[\"']?([^\"';\\s]+)", Pattern.CASE_INSENSITIVE)
							.matcher(line);
					if (csm.find())
						partCharset = csm.group(1).trim();
				}

				if (lower.startsWith("content-transfer-encoding:")) {
					partEncoding = lower;
				}

				if (lower.startsWith("content-disposition:")) {
					partDisposition = lower;
				}

				if (lower.startsWith("content-id:")) {
					// The Content-ID is cut from the original-case line, since
					// resolveCidReferences replaces IDs case-sensitively.
					partContentId = line.substring("content-id:".length()).trim().replaceAll("^<|>$", "");
				}

				// The first name= or filename= on any header line is kept, up to the first quote,
				// semicolon or whitespace.
				if (partFileName == null) {
					Matcher fm = Pattern
							.compile("(?i)(?:name|filename)[*]?=[\"']?([^\"';\\s]+)[\"']?").matcher(line);
					if (fm.find())
						partFileName = fm.group(1);
				}
			}

			// ── Body lines belonging to this part ─────────────────────────────
			StringBuilder bodyBuf = new StringBuilder();
			for (String bl : bodyLinesList)
				bodyBuf.append(bl).append("\n");
			String partBody = bodyBuf.toString().trim();

			if (partBody.isEmpty())
				continue;

			// ── Decode content-transfer-encoding ──────────────────────────────
			if (partEncoding.contains("base64")) {
				try {
					byte[] decoded = Base64.getMimeDecoder().decode(partBody.replaceAll("\\s+", ""));
					boolean isTextPart = partContentType != null && (partContentType.toLowerCase().contains("text/plain")
							|| partContentType.toLowerCase().contains("text/html"));
					if (!isTextPart) {
						String fileName = deriveFileName(partFileName, partContentId);
						File attachDir = new File(rootFolder, "ATTACH_EXTRACTED");
						if (!attachDir.exists()) attachDir.mkdirs();
						File outFile = new File(attachDir, UUID.randomUUID() + "_" + fileName);
						try (FileOutputStream fos = new FileOutputStream(outFile)) {
							fos.write(decoded);
						}
						if (outFile.length() > 0) {
							if (partContentId != null) {
								mail.cidMap.put(partContentId, outFile.getAbsolutePath());
							} else {
								mail.attachments.add(outFile.getAbsolutePath());
							}
						}
						continue;
					}
					try {
						partBody = new String(decoded, Charset.forName(partCharset));
					} catch (Exception e) {
						partBody = new String(decoded, StandardCharsets.UTF_8);
					}
				} catch (Exception e) {
					System.err.println("base64 decode failed: " + e.getMessage());
					continue;
				}
			}

			// ── Guard: skip any part that still looks like a raw base64 blob ──
			if (partBody.matches("^[A-Za-z0-9+/=\\r\\n]{200,}$")) {
				continue;
			}

			// ── Decode quoted-printable ────────────────────────────────────────
			if (partEncoding.contains("quoted-printable")) {
				partBody = decodeQuotedPrintable(partBody, partCharset);
			}

			// ── Handle nested multipart (MIXED inside ALTERNATIVE etc.) ────────
			if (partContentType.contains("multipart/")) {
				// Read the boundary from the original-case headers; boundaries are case-sensitive
				String innerBoundary = extractBoundary(unfoldedHdr.toString());
				if (innerBoundary == null) {
					Matcher bm = Pattern
							.compile("boundary=[\"']?([^\"'\\s;\\r\\n]+)[\"']?", Pattern.CASE_INSENSITIVE)
							.matcher(unfoldedHdr.toString());
					if (bm.find())
						innerBoundary = bm.group(1).trim();
				}
				if (innerBoundary != null) {
					extractFromMultipart(partBody, innerBoundary, mail);
				}
				continue;
			}

			// ── Assign to mail fields ──────────────────────────────────────────

			// text/html → set as body (HTML wins)
			if (partContentType.contains("text/html")) {
				mail.body = partBody;
				mail.isHtml = true;
				continue;
			}

			// text/plain → set as body only if no body found yet
			if (partContentType.contains("text/plain")) {
				if (mail.body == null || mail.body.isEmpty()) {
					mail.body = partBody;
					mail.isHtml = false;
				}
				continue;
			}

			// named attachment (PDF, DOCX, etc.)
			if (partDisposition.contains("attachment") && partFileName != null) {
				try {
					File attachDir = new File(rootFolder, "ATTACH_EXTRACTED");
					if (!attachDir.exists())
						attachDir.mkdirs();
					File outFile = new File(attachDir,
							UUID.randomUUID() + "_" + partFileName.replaceAll("[^a-zA-Z0-9._-]", "_"));
					try (FileOutputStream fos = new FileOutputStream(outFile)) {
						fos.write(partBody.getBytes(StandardCharsets.ISO_8859_1));
					}
					if (outFile.length() > 0) {
						mail.attachments.add(outFile.getAbsolutePath());
					}
				} catch (Exception e) {
					System.err.println("Could not save attachment: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Chooses in order: the sanitized filename, the sanitized Content-ID plus ".bin", then attach_
	 * and the current milliseconds.
	 */
	private String deriveFileName(String partFileName, String partContentId) {
		if (partFileName != null && !partFileName.isBlank())
			return partFileName.replaceAll("[^a-zA-Z0-9._-]", "_");
		if (partContentId != null && !partContentId.isBlank())
			return partContentId.replaceAll("[^a-zA-Z0-9._-]", "_") + ".bin";
		return "attach_" + System.currentTimeMillis();
	}

	// ================= RESOLVE CID REFERENCES (preview only) =================
	String resolveCidReferences(String html, Map<String, String> cidMap) {

		// Each cid is replaced in three spellings, "cid:", "CID:" and URL-encoded "cid%3A", by a
		// /main/stream-cid link whose filePath parameter is the URL-encoded absolute path.
		// Example: with cid part1@x, "cid:part1@x" becomes /main/stream-cid?filePath= followed by
		// the encoded path. Null or empty inputs return the HTML unchanged.
		if (html == null || cidMap == null || cidMap.isEmpty())
			return html;

		for (Map.Entry<String, String> entry : cidMap.entrySet()) {

			String cid = entry.getKey();
			String filePath = entry.getValue();

			try {
				String url = "/main/stream-cid?filePath="
						+ URLEncoder.encode(filePath, StandardCharsets.UTF_8);

				html = html.replace("cid:" + cid, url).replace("CID:" + cid, url).replace("cid%3A" + cid, url);

			} catch (Exception e) {
				System.err.println("CID resolve failed for " + cid);
			}
		}

		return html;
	}

	/**
	 * Reads headers up to the first blank line, keeps body lines, decodes by the recorded encoding
	 * and charset, then stores HTML directly and plain text only if looksLikeRawMime returns
	 * false.
	 */
	private void extractFromSinglePart(String[] lines, EmailMessage mail) {

		boolean inHeaders = true;

		boolean isHtml = false;
		String encoding = "";
		String contentType = "";
		String charset = "UTF-8";

		StringBuilder body = new StringBuilder();

		for (String line : lines) {

			if (inHeaders) {

				if (line.trim().isEmpty()) {
					inHeaders = false;
					continue;
				}

				// Skip folded header continuation
				if (line.startsWith(" ") || line.startsWith("\t")) {
					continue;
				}

				String lower = line.toLowerCase().trim();

				// content-type detection
				if (lower.startsWith("content-type:")) {

					contentType = lower;

					if (lower.contains("text/html")) {
						isHtml = true;
					}

					Matcher csm = Pattern.compile("charset=[\"']?([^\"';\\s]+)", Pattern.CASE_INSENSITIVE)
							.matcher(line);
					if (csm.find()) {
						charset = csm.group(1).trim();
					}
				}

				// encoding detection
				if (lower.startsWith("content-transfer-encoding:")) {
					encoding = lower;
				}

			} else {

				// Filter stray header lines at the start of the body
				String lower = line.toLowerCase().trim();

				boolean isStray = lower.startsWith("mime-version:") || lower.startsWith("content-type:")
						|| lower.startsWith("content-transfer-encoding:") || lower.startsWith("message-id:")
						|| lower.startsWith("date:") || lower.startsWith("from:") || lower.startsWith("to:")
						|| lower.startsWith("subject:") || lower.startsWith("return-path:") || lower.startsWith("received:")
						|| lower.startsWith("dkim-signature:") || lower.startsWith("arc-")
						|| lower.startsWith("authentication-results:") || lower.startsWith("x-received:")
						|| lower.startsWith("x-cgp") || lower.startsWith("x-virusscanner") || lower.startsWith("x-xfinity")
						|| lower.startsWith("savedfromail");

				// Stray header lines are dropped only while the body is still empty; once text has
				// been kept, later lines pass through whatever they start with.
				if (!isStray || !body.toString().trim().isEmpty()) {
					body.append(line).append("\n");
				}
			}
		}

		String result = body.toString().trim();

		if (result.isEmpty())
			return;

		// ================= DECODE =================

		if (encoding.contains("base64")) {
			// If base64 decoding fails, the encoded text is kept as is.
			try {
				byte[] decoded = Base64.getMimeDecoder().decode(result.replaceAll("\\s+", ""));

				try {
					result = new String(decoded, Charset.forName(charset));
				} catch (Exception e) {
					result = new String(decoded, StandardCharsets.UTF_8);
				}

				// re-detect html after decode
				isHtml = isHtml || result.toLowerCase().contains("<html") || result.toLowerCase().contains("<body");

			} catch (Exception ignored) {
			}

		} else if (encoding.contains("quoted-printable")) {

			result = decodeQuotedPrintable(result, charset);

			// re-detect html after decode
			isHtml = isHtml || result.toLowerCase().contains("<html") || result.toLowerCase().contains("<body");
		}

		// ================= FINAL CLEAN =================

		// Reject raw MIME without any HTML content
		if (result.startsWith("--") && result.contains("Content-Type:") && !result.toLowerCase().contains("<html")
				&& !result.toLowerCase().contains("<body")) {
			// Text that begins with "--" and carries a Content-Type line without an HTML tag
			// leaves the message's body untouched.
			return;
		}

		if (!isHtml) {
			if (result.toLowerCase().contains("<html") || result.toLowerCase().contains("<body")
					|| result.toLowerCase().contains("<div")) {
				isHtml = true;
			}
		}

		// HTML → keep same
		if (isHtml) {
			mail.body = result;
			mail.isHtml = true;
			return;
		}

		// TEXT → final protection layer
		if (!looksLikeRawMime(result)) {
			mail.body = result;
			mail.isHtml = false;
		}
	}

	/**
	 * Returns the first boundary= value, any case, up to a quote, whitespace or semicolon, keeping
	 * its case because the split matches it literally. Example: boundary="Ab_12" gives Ab_12.
	 */
	private String extractBoundary(String contentTypeLine) {
		Matcher m = Pattern.compile("boundary=[\"']?([^\"'\\s;]+)[\"']?", Pattern.CASE_INSENSITIVE)
				.matcher(contentTypeLine);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Fills only fields that are still empty, so values MIME4J set stay, and the first occurrence
	 * of each header wins. Values are copied raw, without decoding encoded words. Example:
	 * "Subject: Hi" loses its eight-character prefix and becomes "Hi".
	 */
	private void extractHeadersManually(String raw, EmailMessage mail) {
		// Clean garbage first, same as every other parse path
		raw = stripTransportHeaders(raw);

		// Collect unfolded header lines (stop at first blank line = end of headers)
		String[] rawLines = raw.split("\r?\n", -1);
		List<String> unfolded = new ArrayList<>();
		// Collection stops at the first blank line of the text stripTransportHeaders returned;
		// folded lines are appended to the previous one with a space.
		for (String line : rawLines) {
			if (line.trim().isEmpty())
				break; // end of header block
			if ((line.startsWith(" ") || line.startsWith("\t")) && !unfolded.isEmpty()) {
				// Folded continuation
				unfolded.set(unfolded.size() - 1, unfolded.get(unfolded.size() - 1) + " " + line.trim());
			} else {
				unfolded.add(line);
			}
		}

		for (String line : unfolded) {
			String lower = line.toLowerCase();
			if (lower.startsWith("from:") && (mail.from == null || mail.from.isEmpty())) {
				mail.from = line.substring(5).trim();
			} else if (lower.startsWith("to:") && (mail.to == null || mail.to.isEmpty())) {
				mail.to = line.substring(3).trim();
			} else if (lower.startsWith("cc:") && (mail.cc == null || mail.cc.isEmpty())) {
				mail.cc = line.substring(3).trim();
			} else if (lower.startsWith("bcc:") && (mail.bcc == null || mail.bcc.isEmpty())) {
				mail.bcc = line.substring(4).trim();
			} else if (lower.startsWith("subject:") && (mail.subject == null || mail.subject.isEmpty())) {
				mail.subject = line.substring(8).trim();
			} else if (lower.startsWith("date:") && (mail.date == null || mail.date.isEmpty())) {
				mail.date = line.substring(5).trim();
			}
		}
	}

	/**
	 * Texts under 1000 characters, and null, come back unchanged. Longer ones lose every line over
	 * 40 trimmed characters of which at least 95% are base64-alphabet characters. Example: a
	 * 41-character line with two spaces has 39 such characters, at least 38.95, so it is dropped.
	 * The result is trimmed.
	 */
	private String stripHugeBase64(String text) {
		if (text == null || text.length() < 1000)
			return text;

		StringBuilder sb = new StringBuilder(text.length());
		String[] lines = text.split("\r?\n");

		int consecutiveBase64 = 0;

		for (String line : lines) {
			String trimmed = line.trim();

			// Count base64 characters
			int b64 = 0;
			for (int i = 0; i < trimmed.length(); i++) {
				char c = trimmed.charAt(i);
				if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/'
						|| c == '=') {
					b64++;
				}
			}

			// If >95% base64-looking AND long → skip
			if (trimmed.length() > 40 && b64 >= trimmed.length() * 0.95) {
				consecutiveBase64++;
				continue;
			}

			sb.append(line).append("\n");
			consecutiveBase64 = 0;
		}

		return sb.toString().trim();
	}

	/**
	 * Joins soft line breaks, turns =XX into raw bytes, then decodes all bytes in the given
	 * charset, falling back to UTF-8 for an unknown name. Example: "caf=C3=A9" becomes bytes 63 61
	 * 66 C3 A9, which decode in UTF-8 to "café". Every line not ending in "=" gets a newline, so
	 * the result ends with one.
	 */
	private String decodeQuotedPrintable(String input, String charset) {
		if (input == null)
			return "";

		// ================= STEP 1: MERGE SOFT LINE BREAKS FIRST =================
		// A line ending in "=" is a soft break: drop the "=" and join the next line.
		// This must happen BEFORE byte decoding.
		StringBuilder joined = new StringBuilder(input.length());
		for (String line : input.split("\r?\n", -1)) {
			if (line.endsWith("=")) {
				// Soft line break — strip the = and join next line directly
				joined.append(line, 0, line.length() - 1);
			} else {
				joined.append(line).append('\n');
			}
		}

		String raw = joined.toString();

		// ================= STEP 2: BYTE-LEVEL QP DECODING =================
		// =XX sequences are collected as raw bytes so multi-byte characters
		// (e.g. UTF-8) spanning several sequences decode as one character.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(raw.length());
		int i = 0;

		while (i < raw.length()) {
			char c = raw.charAt(i);

			// The i + 2 < length test keeps both hex characters inside the string; a lone "=" or
			// one followed by non-hex characters is written as a literal byte.
			if (c == '=' && i + 2 < raw.length()) {
				char h1 = raw.charAt(i + 1);
				char h2 = raw.charAt(i + 2);

				if (isHexChar(h1) && isHexChar(h2)) {
					int byteVal = (Character.digit(h1, 16) << 4) | Character.digit(h2, 16);
					baos.write(byteVal);
					i += 3;
					continue;
				}
			}

			// Normal character — write its low byte
			baos.write(c & 0xFF);
			i++;
		}

		// ================= STEP 3: DECODE BYTES TO CORRECT CHARSET =================
		try {
			return new String(baos.toByteArray(), Charset.forName(charset));
		} catch (Exception e) {
			return new String(baos.toByteArray(), StandardCharsets.UTF_8);
		}
	}

}
