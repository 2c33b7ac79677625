/*
 * Builds one Outlook PST file from Pegasus mail folders. convert picks a unique output path and a
 * list of folder tasks. For each task, convertFolder loads messages through a PegasusParser, turns
 * each one into a plain map with buildEmailMap and checks it with passesFilter. Messages that pass
 * go to buildMapiMessage, which builds an Aspose MailMessage (addresses, date, HTML or text body,
 * inline and remote images, attachment files) and converts it to a MapiMessage. Counts and log
 * lines go to a shared ProgressTracker state, which is checked for pause or cancel before each
 * folder, before each message and after each folder.
 */
package com.Valredex.Pegasusconverter.service;

import com.Valredex.Pegasusconverter.modal.ConversionOptions;
import com.Valredex.Pegasusconverter.modal.EmailMessage;
import com.aspose.email.Attachment;
import com.aspose.email.FolderInfo;
import com.aspose.email.MailAddress;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiMessage;
import com.aspose.email.PersonalStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZonedDateTime;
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
 * Converts emails from Pegasus mail folders into an MS Outlook .pst file.
 *
 * When sourceMode is "file", the single folder file given in
 * job.currentFilePath is converted. Otherwise the folder codes in
 * job.selectedFolders under job.sourceFolderPath are converted.
 *
 * Parsers are obtained through pegasusService.getOrCreateParser(folderPath).
 */
@Service
public class PstConverterService {

	/**
	 * Supplies the cached parsers used per folder and the folder structure that gives display
	 * names to folder codes.
	 */
	@Autowired
	private PegasusService pegasusService;
	@Autowired
	private LicenseService licenseService;

	/**
	 * One unit of work: folderPath is the directory handed to the parser, folderCode selects the
	 * folder inside it, and folderName names the PST subfolder and log lines.
	 */
	private record FolderTask(String folderPath, String folderCode, String folderName) {
	}

	/**
	 * Per-folder counts that convert adds to its running totals.
	 */
	private record FolderResult(int converted, int skipped, int errors) {
	}

	// ════════════════════════════════════════════════════════════════════════
	// PUBLIC ENTRY POINT
	// ════════════════════════════════════════════════════════════════════════
	public void convert(Map<String, Object> job) {
		String jobId = str(job, "jobId");
		String destPath = str(job, "destPath");
		String customName = str(job, "customFolderName");
		String sourceMode = str(job, "sourceMode");
		String sourceFolderPath = str(job, "sourceFolderPath");
		// ConversionOptions destructuring
		ConversionOptions.Filters filters = (ConversionOptions.Filters) job.get("filters");
		ConversionOptions.MigrationOptions migOpts = (ConversionOptions.MigrationOptions) job.get("migrationOptions");

		// Attachment files are read only when this is false, so missing migration options mean
		// attachments are kept.
		boolean skipAttachmentFiles = (migOpts != null && migOpts.isSkipAttachmentFiles());

		// ── Resolve output path ───────────────────────────────────────────
		String baseName = (customName != null && !customName.isBlank())
				? sanitize(customName)
				: ("PegasusExport");
		// Example: a custom name "My:Export" becomes My_Export.pst in destPath, or a numbered
		// variant if that file already exists.
		Path pstPath = resolveUniquePath(destPath, baseName, ".pst");
		List<FolderTask> tasks = resolveTasks(job, sourceMode, sourceFolderPath);
		ProgressTracker.ProgressState ps = ProgressTracker.create(jobId, -1, "PST", pstPath.toString());
		ps.addLog("🚀 PST conversion started — " + tasks.size() + " folder(s)");
		ps.addLog("📄 Output file: " + pstPath.getFileName());
		if (LicenseService.isDemo()) {
			ps.addLog("⚠️ Demo mode: Only first 50 emails per folder will be converted.");
		}

		int converted = 0, skipped = 0, errors = 0;
		PersonalStorage pst = null;

		try {
			// Creates the destination directory before PersonalStorage.create runs.
			Files.createDirectories(pstPath.getParent());
			pst = PersonalStorage.create(pstPath.toString(), 0);
			FolderInfo rootFolder = pst.getRootFolder();
			// Every task's messages go under this Inbox folder.
			FolderInfo inboxFolder = rootFolder.addSubFolder("Inbox");
			ps.addLog("📂 PST structure ready");

			for (FolderTask task : tasks) {
				if (ProgressTracker.checkPauseOrCancel(jobId, ps)) {
					ps.addLog("⊘ Stopped by user.");
					ps.converted = converted;
					ps.skipped = skipped;
					ps.errors = errors;
					ps.done = true;
					ps.currentFile = "Stopped";
					return;
				}
				try {
					// With a single task, messages go straight into Inbox. With several, each task
					// gets its own subfolder named after its sanitised folder name, so
					// "Sent:Items" becomes "Sent_Items".
					FolderInfo pstFolder = (tasks.size() > 1)
							? inboxFolder.addSubFolder(sanitize(task.folderName()))
							: inboxFolder;

					FolderResult fr = convertFolder(task, pstFolder, filters, migOpts, skipAttachmentFiles, ps, jobId);

					converted += fr.converted;
					skipped += fr.skipped;
					errors += fr.errors;

					// Checked again after a folder, so a stop request raised during its last
					// messages ends the job before the next folder starts. The ps counters are
					// overwritten with the running totals.
					if (ProgressTracker.checkPauseOrCancel(jobId, ps)) {
						ps.converted = converted;
						ps.skipped = skipped;
						ps.errors = errors;
						ps.done = true;
						ps.currentFile = "Stopped";
						ps.addLog("⊘ Stopped by user after folder [" + task.folderCode() + "]");
						return;
					}

				} catch (Exception e) {
					// A failure of the whole folder, such as a parser or subfolder error, counts
					// as a single error rather than one per message.
					errors++;
					ps.errors++;
					ps.addLog("❌ Folder [" + task.folderCode() + "]: " + e.getMessage());
				}
			}

		} catch (Exception e) {
			// Reached when the directory or PST cannot be created; the finally block still marks
			// the job done.
			ps.addLog("❌ Fatal error: " + e.getMessage());
		} finally {
			if (pst != null)
				try {
					// Runs on every exit path, including the early stop returns, so the PST file
					// is released.
					pst.dispose();
				} catch (Exception ignored) {
				}
			// Both stop paths already set done, so the finished summary is written only for a run
			// that was not stopped.
			if (!ps.done) {
				ps.converted = converted;
				ps.skipped = skipped;
				ps.errors = errors;
				ps.done = true;
				ps.currentFile = "Done";
				ps.addLog("✅ Finished — converted=" + converted + " skipped=" + skipped + " errors=" + errors);
				ps.addLog("🎉 PST Created: " + pstPath.getFileName());
			}
		}
	}

	// ════════════════════════════════════════════════════════════════════════
	// PER-FOLDER CONVERT — one email at a time, body+attachments
	// loaded just before building and cleared right after
	// ════════════════════════════════════════════════════════════════════════
	private FolderResult convertFolder(FolderTask task, FolderInfo pstFolder, ConversionOptions.Filters filters,
			ConversionOptions.MigrationOptions migOpts, boolean skipAttachmentFiles, ProgressTracker.ProgressState ps,
			String jobId) throws Exception {

		// Reuses an already-open parser for this path if there is one
		PegasusParser parser = pegasusService.getOrCreateParser(task.folderPath());

		// parse() runs only on a parser with no folders yet, so a parser reused from
		// pegasusService is not parsed twice. loadFolderMessages then fills the message list for
		// this one code.
		if (parser.getFolders().isEmpty())
			parser.parse(); // only if nothing parsed yet
		parser.loadFolderMessages(task.folderCode());

		// An unknown code gives an empty result with a warning rather than an exception.
		com.Valredex.Pegasusconverter.modal.FolderInfo folder = findFolderInParser(parser, task.folderCode());
		if (folder == null) {
			ps.addLog("⚠️ Folder not found: " + task.folderCode());
			return new FolderResult(0, 0, 0);
		}

		int converted = 0, skipped = 0, errors = 0;
		Set<Integer> failedEmails = new HashSet<>();

		int demoLimit = Integer.MAX_VALUE;

		if (LicenseService.isDemo()) {

			demoLimit = 50;

			ps.addLog("⚠️ Demo mode: Only first 50 emails per folder will be converted.");
		}

		for (int i = 0; i < folder.messages.size(); i++) {

			// Example: with 120 messages the loop reaches i = 50, adds the remaining 70 to both
			// skipped counts and stops.
			if (i >= demoLimit) {

				int remaining = folder.messages.size() - i;

				ps.skipped += remaining;
				skipped += remaining;

				ps.addLog("🔒 Demo limit reached. " + remaining + " email(s) skipped. Upgrade to convert all emails.");

				break;
			}

			// On stop, the folder's cached bodies are evicted before returning, as on the normal
			// path at the end.
			if (ProgressTracker.checkPauseOrCancel(jobId, ps)) {
				ps.addLog("⊘ Stopped by user.");
				ps.converted += converted;
				ps.skipped += skipped;
				ps.errors += errors;
				ps.done = true;
				ps.currentFile = "Stopped";
				parser.evictFolderBodies(task.folderCode());
				return new FolderResult(converted, skipped, errors);
			}

			// Skip permanently broken emails
			if (failedEmails.contains(i))
				continue;

			EmailMessage msg = folder.messages.get(i);
			try {

				// ── Load body + attachments for this one email only ───────
				parser.loadBodyForMessage(msg);

				// ── Build email map ───────────────────────────────────────
				Map<String, Object> email = buildEmailMap(msg, i);

				// ── Filter ────────────────────────────────────────────────
				if (filters != null && !passesFilter(email, filters)) {
					skipped++;
					ps.skipped++;
					ps.addLog("⊘ Skipped (filter): " + str(email, "subject", "(no subject)"));
					continue;
				}

				// ── Build MAPI message + save to PST ─────────────────────
				String subject = str(email, "subject", "(No Subject)");
				ps.currentFile = subject;
				ps.addLog("✓ Converting: " + subject);

				// buildMapiMessage catches its own errors and returns a minimal fallback, so a
				// failure inside it still counts as converted here.
				MapiMessage mapiMsg = buildMapiMessage(email, msg, ps, skipAttachmentFiles);
				pstFolder.addMessage(mapiMsg);

				converted++;
				ps.converted++;

			} catch (Exception e) {
				// Exceptions that reach here come from loading the body, building the map or
				// adding to the PST folder. The message counts as an error and the loop goes on.
				failedEmails.add(i);
				errors++;
				ps.errors++;
				ps.addLog("❌ Skipped permanently Email #" + i);
			} finally {
				// Runs after every message, whether filtered, converted or failed, so only one
				// message's body, attachment paths and cid map are held at a time.
				msg.body = null;
				msg.bodyLoaded = false;
				if (msg.attachments != null)
					msg.attachments.clear();
				if (msg.cidMap != null)
					msg.cidMap.clear();
				msg.rawSnapshot = null;
			}
		} // end for each message

		// Free cached bodies before moving to next folder
		parser.evictFolderBodies(task.folderCode());
		// Requests a collection after the folder's bodies are evicted; the JVM may ignore it.
		System.gc();

		ps.addLog("📁 [" + task.folderName() + "] converted=" + converted + " skipped=" + skipped + " errors=" + errors);

		return new FolderResult(converted, skipped, errors);
	}

	// ════════════════════════════════════════════════════════════════════════
	// BUILD EMAIL MAP — pure Java, no Aspose
	// ════════════════════════════════════════════════════════════════════════

	private Map<String, Object> buildEmailMap(EmailMessage msg, int i) {
		// The body is trimmed once here. bodyText is the tag-stripped form for HTML mails and the
		// same text otherwise; it feeds the plain-text body and the body keyword filter.
		String body = msg.body != null ? msg.body.trim() : "";
		String bodyText = msg.isHtml ? stripHtml(body) : body;

		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", i);
		m.put("from", (msg.from != null && !msg.from.isEmpty()) ? msg.from : "Unknown");
		m.put("to", msg.to != null ? msg.to : "");
		m.put("cc", msg.cc != null ? msg.cc : "");
		m.put("bcc", msg.bcc != null ? msg.bcc : "");
		m.put("subject", (msg.subject != null && !msg.subject.isEmpty()) ? msg.subject : "(No Subject)");
		m.put("date", msg.date != null ? msg.date : "");
		m.put("isHtml", msg.isHtml);
		m.put("body", body);
		m.put("bodyText", bodyText);
		m.put("attachments", buildAttachList(msg));
		m.put("attachCount", msg.attachments != null ? msg.attachments.size() : 0);
		m.put("size", estimateSize(msg));
		// Always false, so the unread-only filter never excludes a message built here.
		m.put("read", false);
		return m;
	}

	// ─────────────────────────────────────────────────────────────────────────
	// INLINE IMAGES
	// ─────────────────────────────────────────────────────────────────────────

	/**
	 * Attaches the files in msg.cidMap as inline (cid:) images to the mail and
	 * normalises the matching cid references in the HTML.
	 */
	private String embedInlineImages(String html, EmailMessage msg, MailMessage mail) {

		if (msg.cidMap == null || msg.cidMap.isEmpty())
			return html;

		for (Map.Entry<String, String> entry : msg.cidMap.entrySet()) {

			String cid = entry.getKey();
			String path = entry.getValue();

			try {

				// Entries whose file no longer exists are skipped without a log line.
				File file = new File(path);

				if (!file.exists())
					continue;

				byte[] bytes = Files.readAllBytes(file.toPath());

				// Angle brackets are stripped, so a key "<logo@site>" becomes the content ID
				// "logo@site".
				String cleanCid = cid.replaceAll("[<>]", "").trim();

				// Aspose requires an InputStream, we wrap the byte array here
				Attachment att = new Attachment(new java.io.ByteArrayInputStream(bytes), file.getName());

				att.setContentId(cleanCid);

				att.getHeaders().add("Content-ID", "<" + cleanCid + ">");
				att.getHeaders().add("Content-Disposition", "inline");

				mail.getAttachments().addItem(att);

				// Clean up CID references in HTML
				html = html.replaceAll("cid:<" + cleanCid + ">", "cid:" + cleanCid);

				html = html.replaceAll("cid:" + cleanCid + "@[^\"'>]+", "cid:" + cleanCid);

			} catch (Exception e) {
				// A failure on one image is printed and the loop moves on to the next entry.
				e.printStackTrace();
			}
		}

		return html;
	}

	private String embedExternalImages(String html, MailMessage mail) {

		if (html == null || html.isBlank())
			return html;

		try {

			// Matches only img tags whose quoted src starts with http, which includes https. The
			// matcher scans the original string, so replacing URLs in html below does not disturb
			// it.
			Pattern pattern = Pattern.compile("<img[^>]+src=[\"'](http[^\"']+)[\"'][^>]*>", Pattern.CASE_INSENSITIVE);

			Matcher matcher = pattern.matcher(html);

			int counter = 0;

			while (matcher.find()) {

				String url = matcher.group(1);

				try {

					byte[] bytes = fetchExternalImage(url);

					// Example: the first image gets content ID ext_img_0 and, since counter is
					// already incremented, the file name image1.jpg.
					String cid = "ext_img_" + (counter++);

					Attachment att = new Attachment(new java.io.ByteArrayInputStream(bytes), "image" + counter + ".jpg");

					att.setContentId(cid);

					att.getHeaders().add("Content-ID", "<" + cid + ">");

					att.getHeaders().add("Content-Disposition", "inline");

					mail.getAttachments().addItem(att);

					// Replaces every occurrence of the URL in the HTML, not just this tag's src.
					html = html.replace(url, "cid:" + cid);

				} catch (Exception ignored) {
					// ignore failed image
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return html;
	}

	/**
	 * Downloads an external image over http/https from a public host, following
	 * redirects hop by hop, and reads at most 10 MB.
	 */
	private byte[] fetchExternalImage(String url) throws Exception {
		URL current = URI.create(url).toURL();
		// Allows up to 21 connections, the first request plus 20 redirects, after which the method
		// throws "Too many redirects".
		for (int hops = 0; hops <= 20; hops++) {
			String protocol = current.getProtocol().toLowerCase(Locale.ROOT);
			if (!"http".equals(protocol) && !"https".equals(protocol))
				throw new IOException("Unsupported image URL scheme: " + protocol);
			// Every address the host resolves to is checked on each hop. Refused addresses are
			// loopback, site-local, link-local, wildcard, multicast, and IPv6 addresses whose
			// first byte masked with 0xfe equals 0xfc.
			for (InetAddress addr : InetAddress.getAllByName(current.getHost())) {
				if (addr.isLoopbackAddress() || addr.isSiteLocalAddress() || addr.isLinkLocalAddress()
						|| addr.isAnyLocalAddress() || addr.isMulticastAddress()
						|| (addr instanceof Inet6Address && (addr.getAddress()[0] & 0xfe) == 0xfc))
					throw new IOException("Image host not allowed: " + current.getHost());
			}
			HttpURLConnection conn = (HttpURLConnection) current.openConnection();
			// Automatic redirects are off, so each Location target goes back through the scheme
			// and address checks above.
			conn.setInstanceFollowRedirects(false);
			// A server that is slow or never answers fails this image instead of holding up the job.
			conn.setConnectTimeout(10_000);
			conn.setReadTimeout(30_000);
			try {
				int code = conn.getResponseCode();
				if (code >= 300 && code < 400) {
					String location = conn.getHeaderField("Location");
					if (location == null)
						throw new IOException("Redirect without location");
					// A relative Location such as /img/a.png is resolved against the current URL
					// and keeps its scheme and host.
					current = current.toURI().resolve(location).toURL();
					continue;
				}
				try (InputStream in = conn.getInputStream()) {
					// Reading one byte past the limit tells an image of exactly 10,000,000 bytes
					// apart from a larger one without reading the whole stream.
					byte[] bytes = in.readNBytes(10_000_000 + 1);
					if (bytes.length > 10_000_000)
						throw new IOException("Image larger than 10 MB");
					return bytes;
				}
			} finally {
				conn.disconnect();
			}
		}
		throw new IOException("Too many redirects");
	}

	// ════════════════════════════════════════════════════════════════════════
	// BUILD ASPOSE MAPI MESSAGE
	// ════════════════════════════════════════════════════════════════════════

	private MapiMessage buildMapiMessage(Map<String, Object> email, EmailMessage msg, ProgressTracker.ProgressState ps, boolean skipAttachmentFiles) {
		try {

			MailMessage mail = new MailMessage();

			mail.setSubject(str(email, "subject", "(No Subject)"));

			String fromRaw = str(email, "from", "unknown@unknown.com");
			// A value of the form Name <user@host> gives the address inside the brackets and the
			// display name before them.
			mail.setFrom(new MailAddress(extractEmail(fromRaw), extractName(fromRaw)));

			String to = str(email, "to", "");

			if (!to.isBlank()) {

				// To, Cc and Bcc are split on commas and semicolons. A part that MailAddress
				// rejects is logged and dropped without failing the message.
				for (String addr : to.split("[,;]")) {

					addr = addr.trim();
					if (addr.isBlank())
						continue;

					try {
						mail.getTo().addItem(new MailAddress(extractEmail(addr), extractName(addr)));
					} catch (Exception ignored) {
						ps.addLog("⚠️ Invalid TO skipped: " + addr);
					}
				}
			}

			String cc = str(email, "cc", "");

			if (!cc.isBlank()) {
				for (String addr : cc.split("[,;]")) {

					addr = addr.trim();
					if (addr.isBlank())
						continue;

					try {
						mail.getCc().addItem(new MailAddress(extractEmail(addr), extractName(addr)));
					} catch (Exception ignored) {
						ps.addLog("⚠️ Invalid CC skipped: " + addr);
					}
				}
			}

			String bcc = str(email, "bcc", "");

			if (!bcc.isBlank()) {
				for (String addr : bcc.split("[,;]")) {

					addr = addr.trim();
					if (addr.isBlank())
						continue;

					try {
						mail.getBcc().addItem(new MailAddress(extractEmail(addr), extractName(addr)));
					} catch (Exception ignored) {
						ps.addLog("⚠️ Invalid BCC skipped: " + addr);
					}
				}
			}
			// The same date sets the mail date and, below, the MAPI submit and delivery times. A
			// blank date gives null; an unparseable one gives the current time.
			Date parsedDate = parseDate(str(email, "date", ""));
			mail.setDate(parsedDate);
			boolean isHtml = Boolean.TRUE.equals(email.get("isHtml"));
			if (isHtml) {

				// The parser has already decoded the body.
				String htmlBody = str(email, "body", "");

				if (!htmlBody.isBlank()) {
					htmlBody = sanitizeHtmlForMapi(htmlBody);
					// Adds a max-width:100% style to every img tag, matched case-insensitively.
					htmlBody = htmlBody.replaceAll("(?i)<img", "<img style=\"max-width:100%; height:auto;\"");
				}

				// ── Inline images ─────────────────────────────────────────
				htmlBody = embedInlineImages(htmlBody, msg, mail);
				htmlBody = embedExternalImages(htmlBody, mail);

				// Checked after embedding, since both embed methods pass a blank body through
				// unchanged.
				if (htmlBody.isBlank())
					htmlBody = "<html><body></body></html>";

				mail.setHtmlBody(htmlBody);

			} else {

				// Plain mails use the tag-free bodyText and fall back to body when bodyText is
				// blank.
				mail.setBody(str(email, "bodyText", str(email, "body", "")));
			}

			// ── Attachments — read files from disk only when needed ───
			if (!skipAttachmentFiles) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> atts = (List<Map<String, Object>>) email.get("attachments");

				if (atts != null) {

					for (Map<String, Object> att : atts) {

						Object fp = att.get("filePath");

						if (fp == null)
							continue;
						// An HTML mail's inline images are already attached by embedInlineImages.
						if (isHtml && msg.cidMap != null && msg.cidMap.containsValue(fp.toString()))
							continue;

						File f = new File(fp.toString().trim());

						// Missing files and files over 10,000,000 bytes are logged and skipped;
						// the message itself is still built.
						if (!f.exists() || !f.isFile()) {

							ps.addLog("⚠️ Missing: " + f.getName());
							continue;
						}

						// Skip massive attachments (10 MB)
						if (f.length() > 10_000_000) {

							ps.addLog("⚠️ Skipped large attachment (>10 MB): " + f.getName());
							continue;
						}

						try {

							// Prefers the display name from buildAttachList and falls back to the
							// file's own name.
							String name = (att.get("name") != null && !att.get("name").toString().isBlank())
									? att.get("name").toString()
									: f.getName();

							byte[] bytes = Files.readAllBytes(f.toPath());

							mail.getAttachments().addItem(new Attachment(
									new java.io.ByteArrayInputStream(bytes),
									name));

							// formatSize rounds down, so 1,536 bytes logs as 1 KB.
							ps.addLog("📎 " + name + " (" + formatSize(bytes.length) + ")");

						} catch (Exception e) {

							ps.addLog("⚠️ Attach failed: " + f.getName() + " — " + e.getMessage());
						}
					}
				}
			}
			MapiMessage mapi = MapiMessage.fromMailMessage(mail);
			mapi.setClientSubmitTime(parsedDate);
			mapi.setDeliveryTime(parsedDate);
			mapi.setMessageFlags(1L);
			return mapi;

		} catch (Exception e) {

			// Any error while building yields a message with only subject, sender and the current
			// time, so the caller still stores and counts it.
			ps.addLog("❌ buildMapiMessage error: " + e.getMessage());

			MapiMessage fallback = new MapiMessage();

			fallback.setSubject(str(email, "subject", "(No Subject)"));
			fallback.setSenderEmailAddress(extractEmail(str(email, "from", "unknown@unknown.com")));
			fallback.setSenderName(extractName(str(email, "from", "Unknown")));
			fallback.setClientSubmitTime(new Date());

			return fallback;
		}
	}

	/**
	 * Cleans HTML before it is stored in a MAPI message: removes base64 data
	 * URIs, control characters, Office XML tags and scripts, and wraps the
	 * content in a single html/body pair.
	 */
	private String sanitizeHtmlForMapi(String html) {
		if (html == null || html.isBlank())
			return html;

		
		 //Remove base64-encoded inline images (they can be megabytes)
		 
		html = html.replaceAll("(?i)data:[a-zA-Z0-9+/\\-]+;base64,[A-Za-z0-9+/=\\s]*", "");
		
		// remove null bytes
		html = html.replace("\0","");
		
		// remove illegal control characters
		html = html.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]","");

		
		// Remove word xml tags
		html = html.replaceAll("(?i)</?[ovwx]:[a-zA-Z]+[^>]*>","");

		// Remove scripts
		html = html.replaceAll("(?is)<script[\\s\\S]*?</script>", "");

		// remove extra html/body
		int bodyStart = html.toLowerCase().indexOf("<body");
		// Takes the first <body and the last </body> and keeps the body tag's attributes. For
		// example, <html><head>…</head><body class=x>Hi</body></html> becomes <html><body
		// class=x>Hi</body></html>, which drops the head.
		int bodyEnd   = html.toLowerCase().lastIndexOf("</body>");

		if (bodyStart >= 0 && bodyEnd > bodyStart){
			html = "<html><body" + html.substring(bodyStart+5, bodyEnd) + "</body></html>";
		}

		// A fragment without any html tag, such as <p>Hi</p>, is wrapped in a full html/body pair.
		if (!html.toLowerCase().contains("<html")){
			html = "<html><body>" + html + "</body></html>";
		}

		return html;
	}

	// ════════════════════════════════════════════════════════════════════════
	// FOLDER / TASK RESOLUTION
	// ════════════════════════════════════════════════════════════════════════

	@SuppressWarnings("unchecked")
	private List<FolderTask> resolveTasks(Map<String, Object> job, String sourceMode, String sourceFolderPath) {

		List<FolderTask> tasks = new ArrayList<>();

		// Folder mode: one task per selected folder code under sourceFolderPath
		if (!"file".equals(sourceMode)) {
			// Any sourceMode other than "file" takes this path, including a missing one. With no
			// selectedFolders the list stays empty.
			List<String> selected = (List<String>) job.getOrDefault("selectedFolders", List.of());
			try {
				Map<String, Object> structure = pegasusService.parseFolderStructure(sourceFolderPath);
				List<Map<String, Object>> all = (List<Map<String, Object>>) structure.get("folders");
				// Maps folder codes to display names; a selected code missing from the structure
				// uses the code itself as its name.
				Map<String, String> nameMap = new HashMap<>();
				if (all != null)
					all.forEach(f -> nameMap.put(String.valueOf(f.get("code")), String.valueOf(f.get("name"))));
				for (String code : selected)
					tasks.add(new FolderTask(sourceFolderPath, code, nameMap.getOrDefault(code, code)));
			} catch (Exception e) {
				// fallback: no names
				for (String code : selected)
					tasks.add(new FolderTask(sourceFolderPath, code, code));
			}
			return tasks;
		}
		
		// File mode: the folder code is the file name without .PMM
		String fp = str(job, "currentFilePath");
		if (!fp.isBlank()) {
			File f = new File(fp);
			// Example: a path ending in inbox.pmm gives code INBOX and the file's parent directory
			// as folderPath. A blank path yields no tasks, so the PST holds only Inbox.
			String code = f.getName().toUpperCase().replace(".PMM", "");
			tasks.add(new FolderTask(f.getParent(), code, code));
		}
		return tasks;
	}

	private com.Valredex.Pegasusconverter.modal.FolderInfo findFolderInParser(PegasusParser parser, String code) {
		// Matches folder keys ignoring case and returns the first match in the map's iteration
		// order, or null.
		for (Map.Entry<String, com.Valredex.Pegasusconverter.modal.FolderInfo> e : parser.getFolders().entrySet())
			if (e.getKey().equalsIgnoreCase(code))
				return e.getValue();
		return null;
	}

	// ════════════════════════════════════════════════════════════════════════
	// HELPERS
	// ════════════════════════════════════════════════════════════════════════

	private List<Map<String, Object>> buildAttachList(EmailMessage msg) {

		List<Map<String, Object>> list = new ArrayList<>();
		if (msg.attachments != null)
			for (String path : msg.attachments) {
				File f = new File(path);
				String name = f.getName();
				// A prefix is dropped only when the first underscore sits past index 30 and is not
				// the last character. For example, a 32-character prefix plus "_report.pdf" gives
				// "report.pdf"; shorter names keep their underscores.
				int idx = name.indexOf('_');
				if (idx > 30 && idx < name.length() - 1)
					name = name.substring(idx + 1);
				Map<String, Object> att = new LinkedHashMap<>();
				att.put("name", name);
				// -1 marks a file that does not exist.
				att.put("size", f.exists() ? f.length() : -1L);
				att.put("filePath", path);
				list.add(att);
			}

			// Inline image files are added too, unless their absolute path is already listed as a
			// filePath. attachCount still counts only msg.attachments.
			if (msg.cidMap != null) {

			for (Map.Entry<String, String> e : msg.cidMap.entrySet()) {
				File f = new File(e.getValue());
				if (!f.exists())
					continue;
				String fp = f.getAbsolutePath();
				if (list.stream().anyMatch(m -> fp.equals(m.get("filePath"))))
					continue;
				String name = f.getName();
				int idx = name.indexOf('_');
				if (idx > 30 && idx < name.length() - 1)
					name = name.substring(idx + 1);
				Map<String, Object> att = new LinkedHashMap<>();
				att.put("name", name);
				att.put("size", f.length());
				att.put("filePath", fp);
				list.add(att);
			}
		}
		return list;
	}

	private long estimateSize(EmailMessage msg) {
		// Sums the body's character count and the byte length of each existing attachment file;
		// inline cid files are not counted. The result feeds the size filter.
		long s = msg.body != null ? msg.body.length() : 0;
		if (msg.attachments != null)
			for (String p : msg.attachments) {
				File f = new File(p);
				if (f.exists())
					s += f.length();
			}
		return s;
	}

	private String stripHtml(String html) {
		if (html == null || html.isEmpty())
			return "";
		// Tags are stripped before entities are decoded, so "&lt;b&gt;" survives as the text
		// "<b>". The final \s{2,} collapse turns a double newline into one space; a single newline
		// is kept.
		return html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n")
				.replaceAll("<[^>]+>", "").replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replaceAll("\\s{2,}", " ").trim();
	}

	private boolean passesFilter(Map<String, Object> email, ConversionOptions.Filters f) {
		if (f == null)
			return true;

		// When either bound is set, a message with a blank date fails. An unparseable date string
		// becomes the current date through parseDate and is compared as that date.
		if (f.getDateFrom() != null || f.getDateTo() != null) {
			String iso = extractIsoDate(str(email, "date", ""));
			String fromIso = normalizeFilterDate(f.getDateFrom());
			String toIso = normalizeFilterDate(f.getDateTo());
			if (iso == null)
				return false;
			// Both bounds are inclusive and compared as yyyy-MM-dd strings, which sort in date
			// order. A bound that is not ISO becomes null and is ignored.
			if (fromIso != null && iso.compareTo(fromIso) < 0)
				return false;
			if (toIso != null && iso.compareTo(toIso) > 0)
				return false;
		}
		if (f.getSender() != null && !f.getSender().isBlank()) {
			if (!str(email, "from", "").toLowerCase().contains(f.getSender().toLowerCase()))
				return false;
		}
		if (f.getSubject() != null && !f.getSubject().isBlank()) {
			if (!str(email, "subject", "").toLowerCase().contains(f.getSubject().toLowerCase()))
				return false;
		}
		int attachCount = (email.get("attachCount") instanceof Number n) ? n.intValue() : 0;
		if (Boolean.TRUE.equals(f.getWithAttachments()) && attachCount == 0)
			return false;
		if (Boolean.TRUE.equals(f.getWithoutAttachments()) && attachCount > 0)
			return false;
		if (Boolean.TRUE.equals(f.getUnreadOnly())) {
			Object r = email.get("read");
			boolean isRead = (r instanceof Boolean b) ? b
					: (r instanceof Number n) ? n.intValue() != 0
							: (r instanceof String s) && (s.equalsIgnoreCase("true") || s.equals("1"));
			if (isRead)
				return false;
		}
		if (f.getSizeFilter() != null && !f.getSizeFilter().isBlank()) {
			long size = (email.get("size") instanceof Number n) ? n.longValue() : 0;
			// Thresholds: small is 1 to 102,399 bytes, medium is 102,400 to 1,048,575, and large
			// is 1,048,576 and up. A size of 0 fails small, and an unknown filter value passes
			// every message.
			boolean pass = switch (f.getSizeFilter()) {
			case "small" -> size > 0 && size < 100 * 1024;
			case "medium" -> size >= 100 * 1024 && size < 1024 * 1024;
			case "large" -> size >= 1024 * 1024;
			default -> true;
			};
			if (!pass)
				return false;
		}
		if (f.getKeywords() != null && !f.getKeywords().isEmpty()) {
			// Every keyword must match, so keywords combine with AND. An unknown field checks the
			// subject, and a blank value is ignored.
			for (Map<String, String> kw : f.getKeywords()) {
				String field = kw.getOrDefault("field", "subject");
				String val = kw.getOrDefault("val", "").toLowerCase();
				if (val.isBlank())
					continue;
				String target = switch (field) {
				case "from" -> str(email, "from", "").toLowerCase();
				case "to" -> str(email, "to", "").toLowerCase();
				case "body" -> str(email, "bodyText", str(email, "body", "")).toLowerCase();
				default -> str(email, "subject", "").toLowerCase();
				};
				if (!target.contains(val))
					return false;
			}
		}
		return true;
	}

	private String normalizeFilterDate(String d) {
		if (d == null || d.isBlank())
			return null;
		try {
			// Accepts only the yyyy-MM-dd form with two-digit month and day; anything else returns
			// null.
			return LocalDate.parse(d).toString();
		} catch (Exception e) {
			return null;
		}
	}

	private String extractIsoDate(String dateStr) {

		if (dateStr == null || dateStr.isBlank())
			return null;

		// Remove text inside parentheses like (IST)
		String cleaned = dateStr.trim()
				.replaceAll("\\(.*?\\)", "")
				.trim();

		try {

			// Handles the "EEE MMM dd HH:mm:ss z yyyy" format
			ZonedDateTime zdt = ZonedDateTime.parse(
					cleaned,
					new DateTimeFormatterBuilder()
							.parseCaseInsensitive()
							.appendPattern("EEE MMM dd HH:mm:ss z yyyy")
							.toFormatter(Locale.ENGLISH)
			);

			return zdt.toLocalDate().toString();

		} catch (Exception ignored) {}


		try {

			// Other formats, via parseDate
			Date parsed = parseDate(cleaned);

			// SimpleDateFormat uses the JVM default time zone, so a header time of 23:30 -0400
			// lands on the next calendar day in a zone at UTC or east of it.
			return new SimpleDateFormat("yyyy-MM-dd").format(parsed);

		} catch (Exception e) {

			return null;
		}
	}

	private Date parseDate(String dateStr) {
		if (dateStr == null || dateStr.isBlank())
			return null;
		String cleaned = dateStr.trim().replaceAll("\\(.*?\\)", "").trim();
		String[] patterns = { "EEE, dd MMM yyyy HH:mm:ss Z", // RFC 5322: Thu, 07 Aug 2025 08:44:50 -0400
				"EEE, dd MMM yyyy HH:mm:ss z", // same + named zone
                "EEE, d MMM yyyy HH:mm:ss Z", // single-digit day
				"EEE, d MMM yyyy HH:mm:ss z", "dd MMM yyyy HH:mm:ss Z", // without day name
				"dd MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z", "EEE, dd MMM yyyy HH:mm Z", // seconds omitted
				"EEE, dd MMM yyyy HH:mm z", "dd MMM yyyy HH:mm Z", "dd MMM yyyy HH:mm z", "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "EEE MMM dd HH:mm:ss zzz yyyy",
                "EEE MMM  d HH:mm:ss zzz yyyy", "EEE, dd MMM yy HH:mm:ss Z", // two-digit year
				"dd MMM yy HH:mm:ss Z", };

		// Patterns are tried in order and the first that parses wins. parse reads only a prefix of
		// the string, so trailing text after a match is ignored, and leniency lets out-of-range
		// fields roll over.
		for (String format : patterns) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
				sdf.setLenient(true);
				Date d = sdf.parse(cleaned);
				if (d == null)
					continue;
				return d;
			} catch (Exception ignored) {
			}
		}
		System.err.println("⚠️ Unparseable date: [" + dateStr + "]");
		// Falls back to the current time after logging to stderr, so callers get null only for a
		// blank input.
		return new Date();
	}

	private String extractEmail(String raw) {
		if (raw == null || raw.isBlank())
			return "unknown@unknown.com";
		raw = raw.trim();
		// Drops text up to and including the first mailto:, then takes the part inside the last
		// <...> pair.
		if (raw.toLowerCase().contains("mailto:"))
			raw = raw.substring(raw.toLowerCase().indexOf("mailto:") + 7);
		int lt = raw.lastIndexOf('<');
		int gt = raw.lastIndexOf('>');
		if (lt >= 0 && gt > lt)
			raw = raw.substring(lt + 1, gt).trim();

		raw = raw.replaceAll("[^a-zA-Z0-9@.!#$%&'*+/=?^_`{|}~-]", "");
		return raw.contains("@") && !raw.startsWith("@") && !raw.endsWith("@") ? raw : "unknown@unknown.com";
	}

	private String extractName(String raw) {
		if (raw == null || raw.isBlank())
			return "Unknown";
		raw = raw.trim();
		int lt = raw.lastIndexOf('<');
		// lt > 0 requires text before the bracket. That text becomes the name after one pair of
		// surrounding double or single quotes is removed; a blank name returns the whole input.
		if (lt > 0) {
			String name = raw.substring(0, lt).trim().replaceAll("^\"|\"$", "").replaceAll("^'|'$", "");
			return name.isBlank() ? raw : name;
		}
		int lp = raw.indexOf('('), rp = raw.indexOf(')');
		// Otherwise a non-blank parenthesised comment is the name, failing that the part before
		// the first @, and failing that the whole input.
		if (lp >= 0 && rp > lp) {
			String name = raw.substring(lp + 1, rp).trim();
			if (!name.isBlank())
				return name;
		}
		if (raw.contains("@"))
			return raw.split("@")[0].trim();
		return raw;
	}

	private Path resolveUniquePath(String destDir, String baseName, String ext) {
		Path candidate = Paths.get(destDir, baseName + ext);
		if (!Files.exists(candidate))
			return candidate;
		// Example: if PegasusExport.pst exists, PegasusExport_1.pst is tried, then _2 up to _999.
		// Only when all of those exist is a timestamp suffix used, and it is not checked for
		// existence.
		for (int i = 1; i <= 999; i++) {
			candidate = Paths.get(destDir, baseName + "_" + i + ext);
			if (!Files.exists(candidate))
				return candidate;
		}
		String ts = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return Paths.get(destDir, baseName + "_" + ts + ext);
	}

	private String str(Map<String, Object> m, String key, String def) {
		Object v = m.get(key);
		// Blank values count as missing, so a key holding only spaces returns the default.
		return (v != null && !v.toString().isBlank()) ? v.toString() : def;
	}

	private String str(Map<String, Object> m, String key) {
		return str(m, key, "");
	}

	private String sanitize(String name) {
		if (name == null || name.isBlank())
			return "untitled";
		// Path-unsafe characters, tabs, newlines and square brackets become underscores, and runs
		// of underscores collapse to one. Leading or trailing underscores, spaces and dots are
		// then trimmed, so "[Sent] Items" gives "Sent_ Items".
		return name.replaceAll("[\\\\/:*?\"<>|\\t\\r\\n\\[\\]]", "_").replaceAll("_+", "_")
				.replaceAll("^[_\\s.]+|[_\\s.]+$", "").trim();
	}

	private String formatSize(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		if (bytes < 1024 * 1024)
			return (bytes / 1024) + " KB";
		return (bytes / (1024 * 1024)) + " MB";
	}
}
