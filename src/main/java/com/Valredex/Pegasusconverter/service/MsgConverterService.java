/*
 * Converts mail folders read through PegasusService's parsers into one Outlook .msg file per email
 * using the Aspose Email library, and returns counts and a log. convert turns the job map into
 * FolderTask entries with resolveTasks, then runs convertFolder for each one. For each message,
 * convertFolder loads the body, flattens it into a string-keyed map with buildEmailMap, applies
 * passesFilter, names the file with buildFileName, and writes it with writeMsg. A
 * ProgressTracker.ProgressState is shared by every step: each step appends log lines and bumps
 * counters on it, and both loops poll ProgressTracker to stop early. Message bodies and parsers
 * are released after each email and after each folder, so memory stays bounded to about one
 * folder.
 */
package com.Valredex.Pegasusconverter.service;

import com.Valredex.Pegasusconverter.modal.ConversionOptions;
import com.Valredex.Pegasusconverter.modal.EmailMessage;
import com.Valredex.Pegasusconverter.modal.FolderInfo;
import com.aspose.email.Attachment;
import com.aspose.email.MailAddress;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiMessage;
import com.aspose.email.SaveOptions;

import java.io.ByteArrayInputStream;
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

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * MSG Converter Service: - buildFileName() respects MigrationOptions -
 * passesFilter() uses Filters object directly - Memory eviction after each
 * folder
 */
@Service
public class MsgConverterService {

	/**
	 * Supplies cached parsers per source directory and the folder code-to-name structure;
	 * convertFolder evicts its parser once a folder is finished.
	 */
	@Autowired
	private PegasusService pegasusService;
	@Autowired
	private LicenseService licenseService;
	
	

	// ── Inner carriers ────────────────────────────────────────────────────────

	private record FolderTask(String folderPath, String folderCode, String folderName) {
	}

	/**
	 * Per-folder tallies that convert adds into its running totals.
	 */
	private record FolderResult(int converted, int skipped, int errors) {
	}

	/**
	 * Returned to the caller; log is the progress state's log as it stood when conversion ended or
	 * stopped.
	 */
	public record ConversionResult(int converted, int skipped, int errors, String outputPath, List<String> log) {
	}

	// ── Entry point ───────────────────────────────────────────────────────────

	public ConversionResult convert(Map<String, Object> job) {
		String jobId = str(job, "jobId");
		String sourceMode = str(job, "sourceMode");
		String sourceFolderPath = str(job, "sourceFolderPath");
		String destPath = str(job, "destPath");
		String customFolder = str(job, "customFolderName");

		// filters and migrationOptions may both be absent; every later use checks them for null,
		// and a null filter accepts every email.
		ConversionOptions.Filters filters = (ConversionOptions.Filters) job.get("filters");
		ConversionOptions.MigrationOptions migOpts = (ConversionOptions.MigrationOptions) job
				.get("migrationOptions");

		// Output root
		String outputFolderName = (customFolder != null && !customFolder.isBlank())
				? sanitizeName(customFolder)
				: "PegasusExport_MSG";

		// All output goes under destPath, in a subfolder named after the sanitized custom name or
		// the fixed default.
		Path outputRoot = Paths.get(destPath, outputFolderName);

		// Folder tasks
		List<FolderTask> tasks = resolveTasks(job, sourceMode, sourceFolderPath);

		// Progress tracker
		ProgressTracker.ProgressState ps = ProgressTracker.create(jobId, -1, "MSG", outputRoot.toString());

		// The tracker is created with -1 as its total because the number of emails is not known
		// until each folder is loaded.
		ps.addLog("🚀 MSG conversion started — " + tasks.size() + " folder(s)");

		int converted = 0;
		int skipped = 0;
		int errors = 0;

		try {

			for (FolderTask task : tasks) {

				// This check runs before each folder and also honours a pause, while the check
				// after each folder only looks for cancel. Setting done here stops the finally
				// block from overwriting the "Stopped" state with "Done".
				if (ProgressTracker.checkPauseOrCancel(jobId, ps)) {
					ps.addLog("⊘ Stopped by user.");
					ps.converted = converted;
			        ps.skipped = skipped;
			        ps.errors = errors;
					ps.done = true;
					ps.currentFile = "Stopped";
					return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
				}

				try {

					// One failing folder is counted as a single error and logged, and the loop
					// goes on with the next folder.
					FolderResult fr = convertFolder(task, outputRoot, filters, migOpts, ps, jobId);

					converted += fr.converted();
					skipped += fr.skipped();
					errors += fr.errors();
					if (ProgressTracker.isCancelled(jobId)) {
					    ps.converted = converted;
					    ps.skipped = skipped;
					    ps.errors = errors;
					    ps.done = true;
					    ps.currentFile = "Stopped";
					    ps.addLog("⊘ Stopped by user after folder [" + task.folderCode() + "]");
					    return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
					}
				

				} catch (Exception e) {

					errors++;
					ps.errors++;

					ps.addLog("❌ Folder [" + task.folderCode() + "]: " + e.getMessage());
				}
			}

		} catch (Exception e) {

			ps.addLog("❌ Fatal: " + e.getMessage());
			e.printStackTrace();

		} finally {

			// Only a normal end reaches this with done still false, so the final totals and the
			// "Done" marker are written once, and fatal errors are covered too.
			if (!ps.done) {
				ps.converted = converted;
				ps.skipped = skipped;
				ps.errors = errors;
				ps.done = true;
				ps.currentFile = "Done";

				ps.addLog("✅ Finished — converted=" + converted + " skipped=" + skipped + " errors=" + errors);
			}
		}

		return new ConversionResult(converted, skipped, errors, outputRoot.toString(), ps.getLog());
	}

	// ── Convert single folder ─────────────────────────────────────────────────

	private FolderResult convertFolder(FolderTask task, Path outputRoot, ConversionOptions.Filters filters,
			ConversionOptions.MigrationOptions migOpts, ProgressTracker.ProgressState ps, String jobId) throws Exception {

		// The parser is shared through PegasusService per directory; it is only parsed when it has
		// no folders yet, and messages are then loaded for just this folder.
		PegasusParser parser = pegasusService.getOrCreateParser(task.folderPath());

		if (parser.getFolders().isEmpty())
			parser.parse();

		parser.loadFolderMessages(task.folderCode());

		// The folder code is matched case-insensitively, so a code built in upper case by
		// resolveTasks still finds a key stored in mixed case.
		FolderInfo folder = findFolderInParser(parser, task.folderCode());

		if (folder == null) {
			ps.addLog("⚠️ Folder not found: " + task.folderCode());
			return new FolderResult(0, 0, 0);
		}

		// Output path
		Path folderOut = (migOpts != null && migOpts.isMaintainFolderStructure())
				? outputRoot.resolve(sanitizeName(task.folderName()))
				: outputRoot;

		// With maintainFolderStructure each folder gets its own sanitized subdirectory; otherwise
		// every folder writes into the same output root.
		Files.createDirectories(folderOut);

		boolean skipAttachmentFiles = migOpts != null && migOpts.isSkipAttachmentFiles();

		int converted = 0, skipped = 0, errors = 0;
		int demoLimit = Integer.MAX_VALUE;
		// In demo mode only indices 0 to 49 are converted. For example, a folder of 120 emails
		// converts at most 50 and adds 70 to skipped when the loop reaches index 50.
		if (LicenseService.isDemo()) {
			demoLimit = 50;
			ps.addLog("⚠️ Demo mode: Only first 50 emails per folder will be converted.");
		}
		// Counts how many times each base file name has been produced in this folder, so repeated
		// subjects get a numeric suffix.
		Map<String, Integer> nameCount = new HashMap<>();
		Set<Integer> failedEmails = new HashSet<>();
		ps.addLog("📧 Found " + folder.messages.size() + " emails in: " + task.folderName());

		for (int i = 0; i < folder.messages.size(); i++) {

			// A cancel between emails releases the folder's bodies and the parser before
			// returning, just as the normal end of the loop does.
			if (ProgressTracker.isCancelled(jobId)) {
				ps.addLog("⊘ Stopped by user.");
				ps.converted += converted;
				ps.skipped += skipped;
				ps.errors += errors;
				ps.done = true;
				ps.currentFile = "Stopped";
				parser.evictFolderBodies(task.folderCode());
				folder.messages.clear();
				pegasusService.evictParser(task.folderPath());
				return new FolderResult(converted, skipped, errors);
			}
			
			if(i >= demoLimit){
		        int remaining = folder.messages.size() - i;

		        ps.skipped += remaining;
		        skipped += remaining;

		        ps.addLog("🔒 Demo limit reached. " + remaining +
		                  " email(s) skipped. Upgrade to convert all emails.");

		        break;
		    }

			EmailMessage msg = folder.messages.get(i);

			
			// Skip emails that already failed
	        if (failedEmails.contains(i)) {
	            continue;
	        }

			try {

				// The body is loaded lazily per message, and the finally block below drops it
				// again, so only one body is held at a time.
				parser.loadBodyForMessage(msg);

				Map<String, Object> email = buildEmailMap(msg, i);

				if (filters != null && !passesFilter(email, filters)) {
					skipped++;
					ps.skipped++;
					ps.addLog("⊘ Skipped (filter): " + str(email, "subject", "(no subject)"));
					continue;
				}

				String fileName = buildFileName(email, migOpts, i);

				// The merge returns the running count for the name. For example, two emails with
				// the subject "Report" at indices 7 and 12 become "Report_7" and "Report_2_12",
				// because the index suffix is always appended after the duplicate suffix.
				int cnt = nameCount.merge(fileName, 1, Integer::sum);
				if (cnt > 1)
					fileName = fileName + "_" + cnt;
				fileName = sanitizeName(fileName)+"_"+i;
				
				Path msgPath = folderOut.resolve(fileName + ".msg");

				ps.currentFile = fileName + ".msg";
				ps.addLog("✓ Converting: " + str(email, "subject", "(no subject)"));

				// writeMsg throws only when saving fails; problems with recipients, dates or
				// attachments are logged there and do not stop the email.
				writeMsg(email, msgPath, skipAttachmentFiles, ps);

				converted++;
				ps.converted++;

			} catch (Exception e) {

				// A thrown exception counts the email as one error and the loop carries on with
				// the next index.
				failedEmails.add(i); 
				errors++;
				ps.errors++;

				ps.addLog("❌ Skipped permanently Email #" + i + ": " + e.getMessage());

			} finally {

				// Memory release
				msg.body = null;
				// Clearing bodyLoaded lets a later load read the body again.
				msg.bodyLoaded = false;
				if (msg.attachments != null)
					msg.attachments.clear();
				if (msg.cidMap != null)
					msg.cidMap.clear();
				msg.rawSnapshot = null;
			}
		}

		// After the loop the folder's bodies, its message list and the cached parser are all
		// released before the next folder starts.
		parser.evictFolderBodies(task.folderCode());
		folder.messages.clear();
		pegasusService.evictParser(task.folderPath());
		System.gc();

		ps.addLog("📁 [" + task.folderName() + "] converted=" + converted + " skipped=" + skipped + " errors="
				+ errors);

		return new FolderResult(converted, skipped, errors);
	}

	// ── Build email map ───────────────────────────────────────────────────────

	private Map<String, Object> buildEmailMap(EmailMessage msg, int i) {

		// The body is trimmed once here, and HTML bodies also get a plain-text copy that filters
		// and plain-text output can use.
		String body = msg.body != null ? msg.body.trim() : "";

		String bodyText = msg.isHtml ? stripHtml(body) : body;

		Map<String, Object> m = new LinkedHashMap<>();

		m.put("id", i);
		// Missing sender and subject get placeholders, so later str(...) defaults for these keys
		// are only reached when the placeholder itself is blank.
		m.put("from", msg.from != null && !msg.from.isEmpty() ? msg.from : "Unknown");

		m.put("to", msg.to != null ? msg.to : "");
		m.put("cc", msg.cc != null ? msg.cc : "");
		m.put("bcc", msg.bcc != null ? msg.bcc : "");

		m.put("subject", msg.subject != null && !msg.subject.isEmpty() ? msg.subject
				: "(No Subject)");

		m.put("date", msg.date != null ? msg.date : "");

		m.put("isHtml", msg.isHtml);

		m.put("body", body); // full message body
		m.put("bodyText", bodyText);

		m.put("attachments", buildAttachList(msg));
		// attachCount counts only regular attachment paths, while the attachments list built above
		// can also hold cid-mapped inline files.
		m.put("attachCount", msg.attachments != null ? msg.attachments.size() : 0);
		m.put("size", estimateSize(msg));
		// Every email is marked unread here, so the unreadOnly filter does not exclude any email
		// built by this method.
		m.put("read", false);

		return m;
	}

	// ── Write MSG ─────────────────────────────────────────────────────────────

	private void writeMsg(Map<String, Object> email, Path msgPath, boolean skipAttachmentFiles,
			ProgressTracker.ProgressState ps) throws Exception {

		// Each field is set with its own fallback or per-address try/catch, so a bad value is
		// logged and skipped instead of stopping the whole email.
		MailMessage mail = new MailMessage();

		// ===== SUBJECT =====
		mail.setSubject(str(email, "subject", "(No Subject)"));

		// ===== FROM =====
		String fromRaw = str(email, "from", "unknown@unknown.com");
		try {
			mail.setFrom(new MailAddress(extractEmail(fromRaw), extractName(fromRaw)));
		} catch (Exception e) {
			ps.addLog("⚠️ Invalid FROM → fallback used: " + fromRaw);
			mail.setFrom(new MailAddress("no-reply@converter.com", "Unknown"));
		}

		// ===== TO =====
		String to = str(email, "to", "");
		if (!to.isBlank()) {
			// Recipient strings are split on both commas and semicolons; each part is reduced to
			// its first address-like token and a display name.
			for (String addr : to.split("[,;]")) {
				addr = addr.trim();
				if (!addr.isBlank()) {
					try {
						mail.getTo().addItem(new MailAddress(extractEmail(addr), extractName(addr)));
					} catch (Exception e) {
						ps.addLog("⚠️ Invalid TO skipped: " + addr);
					}
				}
			}
		}

		// ===== CC =====
		String cc = str(email, "cc", "");
		if (!cc.isBlank()) {
			for (String addr : cc.split("[,;]")) {
				addr = addr.trim();
				if (!addr.isBlank()) {
					try {
						mail.getCC().addItem(new MailAddress(extractEmail(addr), extractName(addr)));
					} catch (Exception e) {
						ps.addLog("⚠️ Invalid CC skipped: " + addr);
					}
				}
			}
		}

		// ===== BCC =====
		String bcc = str(email, "bcc", "");
		if (!bcc.isBlank()) {
			for (String addr : bcc.split("[,;]")) {
				addr = addr.trim();
				if (!addr.isBlank()) {
					try {
						mail.getBcc().addItem(new MailAddress(extractEmail(addr), extractName(addr)));
					} catch (Exception e) {
						ps.addLog("⚠️ Invalid BCC skipped: " + addr);
					}
				}
			}
		}

		// ===== DATE =====
		String dateStr = str(email, "date", "");
		Date date;
		try {
			// parseDate already returns the current time for blank or unrecognised input, so this
			// catch only handles exceptions it throws itself.
			date = parseDate(dateStr);
		} catch (Exception e) {
			ps.addLog("⚠️ Invalid date → using current date");
			date = new Date();
		}
		mail.setDate(date);

		// ===== BODY =====
		boolean isHtml = Boolean.TRUE.equals(email.get("isHtml"));

		if (isHtml) {
			String htmlBody = str(email, "body", "");
			// A blank HTML body is replaced with an empty HTML skeleton.
			mail.setHtmlBody(htmlBody.isBlank() ? "<html><body></body></html>" : htmlBody);
		} else {
			mail.setBody(str(email, "bodyText", str(email, "body", "")));
		}

		// ===== ATTACHMENTS =====
		List<Map<String, Object>> atts = (List<Map<String, Object>>) email.get("attachments");

		// When skipAttachmentFiles is set, no attachment is embedded at all, including inline cid
		// files.
		if (atts != null && !skipAttachmentFiles) {

			for (Map<String, Object> att : atts) {
				try {

					Object fp = att.get("filePath");
					if (fp == null)
						continue;

					File f = new File(fp.toString().trim());

					if (f.exists() && f.isFile()) {

						String name = (att.get("name") != null && !att.get("name").toString().isBlank())
								? att.get("name").toString()
								: f.getName();

						// Each attachment file is read fully into memory before it is wrapped in a
						// stream for the message.
						byte[] bytes = Files.readAllBytes(f.toPath());

						mail.getAttachments().addItem(new Attachment(new ByteArrayInputStream(bytes), name));

						ps.addLog("📎 " + name + " (" + formatSize(bytes.length) + ")");

					} else {
						ps.addLog("⚠️ Missing attachment: " + f.getName());
					}

				} catch (Exception e) {
					ps.addLog("⚠️ Attachment failed: " + e.getMessage());
				}
			}
		}

		// ===== SAVE MSG =====
		try {
			// Converting to MAPI form is what allows the submit and delivery times to be set from
			// the parsed date rather than left as the time of saving.
			MapiMessage mapi = MapiMessage.fromMailMessage(mail);

			// Keep the original date as submit/delivery time
			mapi.setClientSubmitTime(date);
			mapi.setDeliveryTime(date);
			mapi.setMessageFlags(1L); // READ

			mapi.save(msgPath.toString(), SaveOptions.getDefaultMsgUnicode());
			ps.addLog("💾 Saved: " + msgPath.getFileName());

		} catch (Exception e) {

			// If saving fails, a placeholder message is written at the same path, and the save's
			// exception then reaches convertFolder, which counts the email as an error.
			ps.addLog("❌ MSG save failed → creating fallback");

			MailMessage fallback = new MailMessage();
			fallback.setSubject("Recovered Email");
			fallback.setFrom(new MailAddress("no-reply@converter.com", "Recovery"));
			fallback.setBody("This email had invalid data and was auto-recovered.");

			MapiMessage mapi = MapiMessage.fromMailMessage(fallback);
			mapi.save(msgPath.toString(), SaveOptions.getDefaultMsgUnicode());
			throw e;
		}
	}

	// ── passesFilter ──────────────────────────────────────────────────────────

	private boolean passesFilter(Map<String, Object> email, ConversionOptions.Filters f) {
		// The criteria are combined with AND: the first criterion that fails rejects the email,
		// and a criterion whose value is null or blank is ignored.
		if (f == null)
			return true;

		// Dates are compared as yyyy-MM-dd strings, which sort lexically in calendar order, and
		// both bounds are inclusive. An email whose date gives no ISO date is rejected whenever
		// any bound is given, while a bound that fails LocalDate parsing becomes null and is
		// ignored.
		if (f.getDateFrom() != null || f.getDateTo() != null) {
			String iso = extractIsoDate(str(email, "date", ""));
			String fromIso = normalizeFilterDate(f.getDateFrom());
			String toIso = normalizeFilterDate(f.getDateTo());

			if (iso == null)
				return false;
			if (fromIso != null && iso.compareTo(fromIso) < 0)
				return false;
			if (toIso != null && iso.compareTo(toIso) > 0)
				return false;
		}

		if (f.getSender() != null && !f.getSender().isBlank()) {
			if (!str(email, "from", "").toLowerCase()
					.contains(f.getSender().toLowerCase()))
				return false;
		}

		if (f.getSubject() != null && !f.getSubject().isBlank()) {
			if (!str(email, "subject", "").toLowerCase()
					.contains(f.getSubject().toLowerCase()))
				return false;
		}

		// The attachment filters use attachCount, so inline cid files do not make an email count
		// as having attachments.
		int attachCount = email.get("attachCount") instanceof Number n ? n.intValue() : 0;
		boolean hasAttachments = attachCount > 0;

		if (Boolean.TRUE.equals(f.getWithAttachments()) && !hasAttachments)
			return false;
		if (Boolean.TRUE.equals(f.getWithoutAttachments()) && hasAttachments)
			return false;

		if (Boolean.TRUE.equals(f.getUnreadOnly())) {
			Object readFlag = email.get("read");
			boolean isRead = false;
			if (readFlag instanceof Boolean b)
				isRead = b;
			else if (readFlag instanceof Number n)
				isRead = n.intValue() != 0;
			else if (readFlag instanceof String s)
				isRead = s.equalsIgnoreCase("true") || s.equals("1");
			if (isRead)
				return false;
		}

		if (f.getSizeFilter() != null && !f.getSizeFilter().isBlank()) {
			// size comes from estimateSize. small means from 1 byte to just under 100 KiB (102400
			// bytes), medium means from 102400 bytes to just under 1 MiB, and large means 1048576
			// bytes or more. A size of 0 matches none of these three.
			long size = email.get("size") instanceof Number n ? n.longValue() : 0L;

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
			for (Map<String, String> kw : f.getKeywords()) {
				// Every keyword entry must match as a case-insensitive substring. A missing field
				// defaults to subject, an unknown field also searches the subject, and a blank val
				// is skipped.
				String field = kw.getOrDefault("field", "subject");
				String val = kw.getOrDefault("val", "").toLowerCase();
				if (val.isBlank())
					continue;

				String haystack = switch (field) {
				case "from" -> str(email, "from", "").toLowerCase();
				case "to" -> str(email, "to", "").toLowerCase();
				case "body" -> str(email, "bodyText", str(email, "body", "")).toLowerCase();
				default -> str(email, "subject", "").toLowerCase();
				};
				if (!haystack.contains(val))
					return false;
			}
		}

		return true;
	}

	// ── Date Parsing ──────────────────────────────────────────────────────────

	private Date parseDate(String dateStr) {
		if (dateStr == null || dateStr.isBlank())
			return new Date();

		// Parenthesised comments are removed before parsing, for example a trailing zone name in
		// brackets after the offset.
		String cleaned = dateStr.trim().replaceAll("\\(.*?\\)", "").trim();

		String[] patterns = { "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss z",
				"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss z", "dd MMM yyyy HH:mm:ss Z",
				"dd MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss z",
				"EEE, dd MMM yyyy HH:mm Z", "EEE, dd MMM yyyy HH:mm z", "dd MMM yyyy HH:mm Z",
				"dd MMM yyyy HH:mm z", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss",
				"EEE MMM dd HH:mm:ss zzz yyyy", "EEE MMM  d HH:mm:ss zzz yyyy", "EEE, dd MMM yy HH:mm:ss Z",
				"dd MMM yy HH:mm:ss Z" };

		// Patterns are tried in order with lenient parsing and the first one that succeeds wins.
		// SimpleDateFormat.parse may stop before the end of the text, so leftover characters do
		// not make a pattern fail.
		for (String fmt : patterns) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.ENGLISH);
				sdf.setLenient(true);
				Date d = sdf.parse(cleaned);
				if (d != null)
					return d;
			} catch (Exception ignored) {
			}
		}

		System.err.println("⚠️ Unparseable date: [" + dateStr + "]");
		return new Date();
	}

	/**
	 * Turns a filter bound into the canonical yyyy-MM-dd form; anything LocalDate cannot parse
	 * becomes null, which means no bound.
	 */
	private String normalizeFilterDate(String dateStr) {
		if (dateStr == null || dateStr.isBlank())
			return null;
		try {
			return LocalDate.parse(dateStr).toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Tries the layout produced by Date.toString first, then falls back to parseDate. Because
	 * parseDate returns the current time for unrecognised text, only blank input or an exception
	 * yields null here; other unparseable text yields today's date.
	 */
	private String extractIsoDate(String dateStr) {
		if (dateStr == null || dateStr.isBlank())
			return null;

		String cleaned = dateStr.trim().replaceAll("\\(.*?\\)", "").trim();

		try {
			DateTimeFormatter fmt = new DateTimeFormatterBuilder().parseCaseInsensitive()
					.appendPattern("EEE MMM dd HH:mm:ss z yyyy").toFormatter(Locale.ENGLISH);
			return ZonedDateTime.parse(cleaned, fmt).toLocalDate().toString();
		} catch (Exception ignored) {
		}

		try {
			return new SimpleDateFormat("yyyy-MM-dd").format(parseDate(cleaned));
		} catch (Exception ignored) {
		}

		return null;
	}

	// ── Extract Email ─────────────────────────────────────────────────────────

	private String extractEmail(String raw) {

		// Each path through this method returns some address: the first address-like token found,
		// or the fixed placeholder.
		if (raw == null || raw.isBlank())
			return "unknown@unknown.com";

		raw = raw.trim();

		// strip "mailto:" prefix
		if (raw.toLowerCase().contains("mailto:")) {
			int idx = raw.toLowerCase().indexOf("mailto:");
			// Everything before and including "mailto:" is dropped; the index of that prefix is
			// found in lower case, so it matches in any letter case.
			raw = raw.substring(idx + 7);
		}

		// find email anywhere
		Matcher m = Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}").matcher(raw);

		if (m.find())
			return m.group();

		// clean junk
		raw = raw.replaceAll("<[^>]*>", ""); // remove <...>
		raw = raw.replaceAll("[\"'>]", "").trim();

		// check again
		m = Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}").matcher(raw);

		if (m.find())
			return m.group();

		return "unknown@unknown.com";
	}

	// ── Extract Name ──────────────────────────────────────────────────────────

	private String extractName(String raw) {
		if (raw == null || raw.isBlank())
			return "Unknown";
		raw = raw.trim();

		int lt = raw.lastIndexOf('<');
		// A '<' at position 0 is skipped here, so a bare "<address>" falls through to the later
		// rules. When the text before the bracket is blank after removing quotes, the whole raw
		// string is returned.
		if (lt > 0) {
			String name = raw.substring(0, lt).trim().replaceAll("^\"|\"$", "")
					.replaceAll("^'|'$", "");
			return name.isBlank() ? raw : name;
		}

		int lp = raw.indexOf('('), rp = raw.indexOf(')');
		if (lp >= 0 && rp > lp) {
			String name = raw.substring(lp + 1, rp).trim();
			if (!name.isBlank())
				return name;
		}

		// With no bracket or parenthesised name, the part before the first '@' is used as the
		// name.
		if (raw.contains("@"))
			return raw.split("@")[0].trim();
		return raw;
	}

	// ── Build Attachment List ─────────────────────────────────────────────────

	private List<Map<String, Object>> buildAttachList(EmailMessage msg) {
		List<Map<String, Object>> list = new ArrayList<>();
		if (msg.attachments != null) {
			for (String path : msg.attachments) {
				File f = new File(path);
				String name = f.getName();
				// A stored file name whose first underscore comes after position 30 and is not the
				// last character loses everything up to that underscore, so only the part after it
				// becomes the display name.
				int idx = name.indexOf('_');
				if (idx > 30 && idx < name.length() - 1)
					name = name.substring(idx + 1);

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
				if (!f.exists())
					continue;
				String fp = f.getAbsolutePath();
				// Inline files are added only when the file exists and its absolute path is not
				// already a filePath in the list.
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

	// ── Estimate Size ─────────────────────────────────────────────────────────

	private long estimateSize(EmailMessage msg) {
		// The estimate adds the body's length in characters to the on-disk sizes of the attachment
		// files that exist; cid-only files are not counted.
		long s = msg.body != null ? msg.body.length() : 0;
		if (msg.attachments != null) {
			for (String p : msg.attachments) {
				File f = new File(p);
				if (f.exists())
					s += f.length();
			}
		}
		return s;
	}

	// ── Find Folder ───────────────────────────────────────────────────────────

	private FolderInfo findFolderInParser(PegasusParser parser, String code) {
		for (var e : parser.getFolders().entrySet())
			if (e.getKey().equalsIgnoreCase(code))
				return e.getValue();
		return null;
	}

	// ── Helpers ───────────────────────────────────────────────────────────────

	private String stripHtml(String html) {
		if (html == null || html.isEmpty())
			return "";
		// Line-break tags and the closing tags of blocks become newlines before all other tags are
		// removed. The later whitespace collapse turns runs of two or more whitespace characters,
		// those newlines included, into single spaces.
		String s = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n")
				.replaceAll("<[^>]+>", "");
		return StringEscapeUtils.unescapeHtml4(s).replaceAll("\\s{2,}", " ").trim();
	}

	private String buildFileName(Map<String, Object> email, ConversionOptions.MigrationOptions opts, int idx) {
		// With date-based naming the result is the ISO date or "nodate", an underscore, and the
		// subject cut to 60 characters; otherwise it is the subject alone, cut to 80 characters.
		if (opts != null && opts.isUseDateBasedNaming()) {
			String date = extractIsoDate(str(email, "date", ""));
			String subj = sanitizeName(str(email, "subject", "email"));
			if (subj.length() > 60)
				subj = subj.substring(0, 60);
			return (date == null ? "nodate" : date) + "_" + subj;
		}
		String subj = sanitizeName(str(email, "subject", "email_" + idx));
		return subj.length() > 80 ? subj.substring(0, 80) : subj;
	}

	private String sanitizeName(String name) {
		if (name == null || name.isBlank())
			return "untitled";
		// Path-reserved characters, control whitespace and square brackets become underscores,
		// runs of underscores collapse into one, and leading or trailing underscores, spaces and
		// dots are trimmed. Only blank input yields "untitled", so a name made only of dots comes
		// back empty.
		return name.replaceAll("[\\\\/:*?\"<>|\\t\\r\\n]", "_").replaceAll("[\\[\\]]", "_")
				.replaceAll("_+", "_").replaceAll("^[_\\s.]+|[_\\s.]+$", "").trim();
	}

	/**
	 * Integer division rounds down, so 1536 bytes shows as "1 KB".
	 */
	private String formatSize(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		if (bytes < 1048576)
			return (bytes / 1024) + " KB";
		return (bytes / 1048576) + " MB";
	}

	/**
	 * A missing value and a value whose string form is blank both return the default.
	 */
	private String str(Map<String, Object> map, String key, String def) {
		Object v = map.get(key);
		return (v != null && !v.toString().isBlank()) ? v.toString() : def;
	}

	private String str(Map<String, Object> map, String key) {
		return str(map, key, "");
	}

	@SuppressWarnings("unchecked")
	private List<FolderTask> resolveTasks(Map<String, Object> job, String sourceMode, String sourceFolderPath) {
		List<FolderTask> tasks = new ArrayList<>();
		// In file mode the .pmm file's parent directory is the parser source, and its upper-cased
		// base name serves as both the folder code and the folder name.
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
				// Display names come from the parsed folder structure, and a code without an entry
				// keeps the code as its name. If the structure cannot be parsed, every selected
				// code is still queued, using the code as its name.
				Map<String, Object> structure = pegasusService.parseFolderStructure(sourceFolderPath);
				List<Map<String, Object>> allFolders = (List<Map<String, Object>>) structure.get("folders");
				Map<String, String> nameMap = new HashMap<>();
				if (allFolders != null)
					allFolders.forEach(f -> nameMap.put(String.valueOf(f.get("code")), String.valueOf(f.get("name"))));
				for (String code : selected)
					tasks.add(new FolderTask(sourceFolderPath, code, nameMap.getOrDefault(code, code)));
			} catch (Exception e) {
				for (String code : selected)
					tasks.add(new FolderTask(sourceFolderPath, code, code));
			}
		}
		return tasks;
	}
}
