/*
 * Manages product activation, keeping license state in three places that are updated together: a
 * license file in a per-OS application-data folder, LicenseEntity rows in the repository, and the
 * static fields of AllData that the rest of the program reads. Online activation sends an order
 * number and activation key to the server at TOOL_URI. Offline activation compares a typed code
 * against a hash of the machine serial, the product code and HARD_CODED_ORDERTF. checkActivation
 * derives the current version from whichever file exists; init runs it once after construction,
 * and isActivated runs it again after an expiry check. deactivate, also reached on expiry, removes
 * the files and rows and resets AllData to zero.
 */
package com.Valredex.Pegasusconverter.service;

import com.Valredex.Pegasusconverter.AllData;
import com.Valredex.Pegasusconverter.modal.LicenseEntity;
import com.Valredex.Pegasusconverter.repo.LicenseRepository;

import jakarta.annotation.PostConstruct;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Base64;

import net.Hash;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LicenseService {

	/**
	 * activate and applyOfflineCode delete all rows before saving their own, and
	 * autoDeactivateCheck reads only the first row returned.
	 */
	private final LicenseRepository repo;

	@Autowired
	public LicenseService(LicenseRepository repo) {
		this.repo = repo;
	}

	// ─────────────────────────────────────────────────────────────
	// CONSTANTS
	// ─────────────────────────────────────────────────────────────
	private final String DEVICE_ID = makeMachineId();

	private static final String HARD_CODED_ORDERTF = AllData.HARD_CODED_ORDERTF;
	private static final String PRODUCT_NAME = AllData.PRODUCT_NAME;

	private final String TOOL_URI = AllData.TOOL_URI;

	private static final String VERSION_STR = "V-26.05";
	private static final String DEFAULT_SERIAL_NUMBER = "123456";

	/**
	 * Copied from AllData once at class load; after that it is changed only by isActivated,
	 * activate, applyOfflineCode and deactivate, not by init, and it is read by isDemo,
	 * isFormatAllowed and getLicenseTypeName.
	 */
	private static int currentLicenseType = AllData.currentLicenseType;
	private boolean currentActivationStatus = AllData.currentActivationStatus;

	/**
	 * These public statics are copied from AllData at class load; checkActivation overwrites
	 * version and applyOfflineCode overwrites intLic.
	 */
	public static int intLic = AllData.intLic;
	public static int offline_response = AllData.offline_response;
	public static int version = AllData.version;

	// ─────────────────────────────────────────────────────────────
	// STARTUP
	// ─────────────────────────────────────────────────────────────
	@PostConstruct
	public void init() {
		// If an online license file exists this contacts the server, so startup can wait through
		// up to three attempts with 6-second connect and read timeouts each.
		int v = checkActivation(); // 0=inactive, 1-4=active

		// Write directly to AllData — single source of truth
		AllData.ACTIVE_LICENSE_VERSION = v;
		AllData.currentLicenseType = v;
		// Only 1–4 count as active; 0, and the 6 returned for an expired offline license or an
		// out-of-range server version, leave the status false.
		AllData.currentActivationStatus = (v >= 1 && v <= 4);

		System.out.println("[LicenseService] Startup check → ACTIVE_LICENSE_VERSION=" + v);
	}

	// ─────────────────────────────────────────────────────────────
	// DEVICE ID
	// ─────────────────────────────────────────────────────────────
	private String makeMachineId() {
		// Hashes hostname, OS name and user name with SHA-256 and Base64-encodes the 32-byte
		// digest into a 44-character string; any failure yields "UNKNOWN", which is then sent and
		// stored as the device id.
		try {
			String hostname = InetAddress.getLocalHost().getHostName();
			String os = System.getProperty("os.name");
			String user = System.getProperty("user.name");
			String combined = hostname + os + user;
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(combined.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(digest);
		} catch (Exception e) {
			return "UNKNOWN";
		}
	}

	// ─────────────────────────────────────────────────────────────
	// PRODUCT CODE
	// ─────────────────────────────────────────────────────────────
	private String getProductCode() {
		// The first brand substring found in PRODUCT_NAME decides the single-digit code, so check
		// order matters when a name contains more than one; with no match the empty string leaves
		// the serial string without a product code.
		String title = PRODUCT_NAME == null ? "" : PRODUCT_NAME;

		if (title.contains("Cigati"))
			return "3";
		if (title.contains("Valredex"))
			return "1";
		if (title.contains("Macsonik"))
			return "4";
		if (title.contains("DRS"))
			return "5";
		if (title.contains("SysInfo"))
			return "2";
		if (title.contains("CloudXena"))
			return "6";

		return "";
	}

	// ─────────────────────────────────────────────────────────────
	// APP DATA FOLDER
	// ─────────────────────────────────────────────────────────────
	private File getAppDataFolder() {

		String appName = PRODUCT_NAME;
		String baseDir;

		// Only Windows is detected; every other OS, Linux included, gets the macOS-style path
		// under the home directory. The folder is created if missing, and the mkdirs result is not
		// checked.
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {

			// Windows → %APPDATA%\AppName
			baseDir = System.getenv("APPDATA") + File.separator + appName;

		} else {

			// macOS → ~/Library/Application Support/AppName
			baseDir = System.getProperty("user.home") + File.separator + "Library" + File.separator
					+ "Application Support" + File.separator + appName;
		}

		File dir = new File(baseDir);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		return dir;
	}

	/**
	 * On Windows, writes a temporary VBScript that echoes the volume serial of the given drive
	 * letter, runs it with cscript and joins all output lines. Elsewhere, the drive argument is
	 * ignored and the hardware serial is read from system_profiler.
	 */
	String getSerialNumber(String drive) {
		String result = "";

		if (System.getProperty("os.name").toLowerCase().contains("windows")) {

			// Windows Code
			try {
				File file = File.createTempFile("realhowto", ".vbs");
				file.deleteOnExit();

				try (FileWriter fw = new FileWriter(file)) {
					String vbs = "Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\n"
							+ "Set colDrives = objFSO.Drives\n"
							+ "Set objDrive = colDrives.item(\"" + drive + "\")\n"
							+ "Wscript.Echo objDrive.SerialNumber";

					fw.write(vbs);
				}

				// Only standard output is read; any exception is printed and leaves result as
				// whatever had been read so far.
				Process p = Runtime.getRuntime().exec("cscript //NoLogo " + file.getPath());

				try (BufferedReader br = new BufferedReader(
						new InputStreamReader(p.getInputStream()))) {

					String line;
					while ((line = br.readLine()) != null) {
						result += line;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			result = result.trim();

		} else {

			// macOS Code
			try {

				ProcessBuilder pb = new ProcessBuilder(
						"bash",
						"-c",
						"system_profiler SPHardwareDataType | awk '/Serial/ {print $4}'");

				// Standard error is merged into this stream, so the loop below keeps the last line
				// read from either stream, unlike the Windows branch, which concatenates every
				// line.
				pb.redirectErrorStream(true);
				Process p = pb.start();

				try (BufferedReader br = new BufferedReader(
						new InputStreamReader(p.getInputStream()))) {

					String line;
					while ((line = br.readLine()) != null) {
						result = line;
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// When nothing was read, the fixed "123456" is returned, so the hash is still computed
		// from a predictable serial.
		return result.isEmpty() ? DEFAULT_SERIAL_NUMBER : result;
	}

	private String getHash(String input) {
		return new Hash().getHash(input);
	}

	// ─────────────────────────────────────────────────────────────
	// INTERNAL HELPERS
	// ─────────────────────────────────────────────────────────────
	private int mapPermission(int licenseType) {
		// Converts a license type into the totalPermission stored on the entity; for example type
		// 3 gives 10, and any value outside 1–4 gives 0.
		return switch (licenseType) {
		case 1 -> 1; // Single User
		case 2 -> 3; // Administrator
		case 3 -> 10; // Technician
		case 4 -> 20; // Enterprise
		default -> 0;
		};
	}

	/**
	 * Removes both license files regardless of which one is active; results of delete are ignored.
	 */
	private void deleteLocalLicenses() {
		File folder = getAppDataFolder();
		File licOnline = new File(folder, "licenseOnline.lic");
		File licOffline = new File(folder, "licenseOffline.lic");

		if (licOnline.exists())
			licOnline.delete();
		if (licOffline.exists())
			licOffline.delete();
	}

	// ─────────────────────────────────────────────────────────────
	// SERVER CALL
	// ─────────────────────────────────────────────────────────────
	private String callToolRaw(String query) {
		// Retries up to three times only on connect timeouts or refused connections; any other
		// exception, including an HTTP error status raised by getInputStream, returns null at
		// once. TOOL_URI is prefixed as-is, so it has to carry the '?' before the query itself.
		int retry = 0;
		while (retry < 3) {
			try {
				URL url = new URL(TOOL_URI + query);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();

				conn.setUseCaches(false);
				conn.setConnectTimeout(6000);
				conn.setReadTimeout(6000);

				try (BufferedReader br = new BufferedReader(
						new InputStreamReader(conn.getInputStream()))) {

					// Only the first line of the response body is used; an empty body gives null.
					String line = br.readLine();

					// PRINT RAW SERVER RESPONSE
					System.out.println("License Server Raw Response: " + line);

					return line;
				}

			} catch (SocketTimeoutException | ConnectException e) {
				retry++;
				System.out.println("License server timeout, retry " + retry);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/** Calls server → parses the reply as an integer, or -1 on failure. */
	private int callTool(String query) {
		// Used for replies that are a bare integer: " 3 " gives 3, while "19,2" or a network
		// failure gives -1.
		String raw = callToolRaw(query);
		if (raw == null || raw.isBlank())
			return -1;

		try {
			return Integer.parseInt(raw.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Online file wins when both exist. Its two Base64 lines are sent as a type=3 query, and a
	 * reply "19,<v>" yields v when 1–4, otherwise 6; "19,2" gives 2 and "19,7" gives 6. Other
	 * replies fall through to the current static version.
	 */
	public int checkActivation() {

		try {

			File folder = getAppDataFolder();
			File licOnline = new File(folder, "licenseOnline.lic");
			File licOffline = new File(folder, "licenseOffline.lic");

			// ───────── ONLINE LICENSE ─────────
			if (licOnline.exists()) {

				String orderNo = "";
				String actKey = "";

				try (BufferedReader br = new BufferedReader(new FileReader(licOnline))) {

					String line;
					int count = 1;

					while ((line = br.readLine()) != null) {

						if (count == 1) {
							// Lines after the second are read but ignored; a missing second line
							// leaves actKey blank, so no server call is made.
							orderNo = new String(Base64.getDecoder().decode(line));
						} else if (count == 2) {
							actKey = new String(Base64.getDecoder().decode(line));
						}

						count++;
					}
				}

				if (!orderNo.isBlank() && !actKey.isBlank()) {

					String query = "order_no=" + URLEncoder.encode(orderNo, StandardCharsets.UTF_8)
							+ "&activation_key=" + URLEncoder.encode(actKey, StandardCharsets.UTF_8)
							+ "&type=3";

					String response = callToolRaw(query);

					if (response != null) {

						String[] arr = response.split(",");
						// A non-numeric first field throws here and the outer catch reports 0.
						int statusCode = Integer.parseInt(arr[0].trim());

						if (statusCode == 19 && arr.length > 1) {

							version = Integer.parseInt(arr[1].trim());

							// These early returns skip the AllData assignment at the end, so init
							// and isActivated write AllData themselves.
							return (version >= 1 && version <= 4) ? version : 6;
						}
					}
				}
				// Otherwise fall through and report the last known version
			}

			// ───────── OFFLINE LICENSE ─────────
			else if (licOffline.exists()) {
				// The offline file is UTF-16, written by applyOfflineCode: line one is the
				// activation code, line two the ISO activation date.
				try (BufferedReader br = new BufferedReader(
						new InputStreamReader(
								new FileInputStream(licOffline),
								"UTF-16"))) {

					String fileKey = br.readLine();
					String activationTime = br.readLine();

					fileKey = (fileKey == null) ? "" : fileKey.trim();
					activationTime = (activationTime == null) ? "" : activationTime.trim();

					if (fileKey.length() < 1)
						return 0;

					// The last character is the license type digit; everything before it must
					// equal the machine hash.
					String licTypeStr = fileKey.substring(fileKey.length() - 1);

					if (!licTypeStr.matches("\\d"))
						return 0;

					// Takes the first character of the home path, the drive letter on Windows, for
					// example "C" from a path starting "C:".
					String drive = System.getProperty("user.home").substring(0, 1);
					// Must be built exactly as in applyOfflineCode and generateOfflineInfo, or a
					// valid stored code stops matching.
					String serialNumber = getSerialNumber(drive) + getProductCode() + HARD_CODED_ORDERTF;
					String hashKey = getHash(serialNumber);

					if (hashKey == null || !hashKey.equals(fileKey.substring(0, fileKey.length() - 1)))
						return 0;

					version = Integer.parseInt(licTypeStr);

					if (!activationTime.isEmpty()) {

						// A date that does not parse throws, and the outer catch returns 0.
						LocalDate activationDate = LocalDate.parse(activationTime);
						LocalDate expiryDate = activationDate.plusYears(1);

						// The license stays valid through the anniversary day and reports 6 from
						// the day after.
						if (LocalDate.now().isAfter(expiryDate)) {
							return 6;
						}
					}
				}
			} else {
				version = 0;
			}
			AllData.ACTIVE_LICENSE_VERSION = version;
			return version;
		} catch (Exception e) {
			e.printStackTrace();
			AllData.ACTIVE_LICENSE_VERSION = 0;
			return 0;
		}
	}

	public boolean isActivated() {
		// Runs first so that a database row older than a year triggers deactivate, which deletes
		// the files, so the following checkActivation returns 0.
		autoDeactivateCheck();

		try {
			int v = checkActivation();
			currentLicenseType = v;
			if (v >= 1 && v <= 4) {
				currentActivationStatus = true;

				// ✅ Single source of truth
				AllData.ACTIVE_LICENSE_VERSION = v;
				AllData.currentActivationStatus = true;

				return true;
			} else {
				currentActivationStatus = false;

				// ✅ Single source of truth
				AllData.ACTIVE_LICENSE_VERSION = v;
				AllData.currentActivationStatus = false;

				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			currentActivationStatus = false;
			currentLicenseType = 0;
			return false;
		}
	}

	/**
	 * Uses the same precedence as checkActivation: the online file is reported even if an offline
	 * file also exists.
	 */
	public String getLicenseSource() {
		File folder = getAppDataFolder();

		if (new File(folder, "licenseOnline.lic").exists())
			return "ONLINE";
		if (new File(folder, "licenseOffline.lic").exists())
			return "OFFLINE";

		return "NONE";
	}

	public static boolean isDemo() {
		// Only type 0 is demo; codes such as 5 or 6 are not.
		return currentLicenseType == 0;
	}

	public int getLicenseType() {
		return currentLicenseType;
	}

	/**
	 * Comparison is case-insensitive through toUpperCase: type 1 allows 3 formats, type 2 allows
	 * 8, types 3 and 4 allow 12. For example "eml" under type 1 gives false. Any other type value,
	 * including 0, reaches the default branch, which allows every format.
	 */
	public boolean isFormatAllowed(String format) {

		if (format == null)
			return false;

		String fmt = format.toUpperCase();

		return switch (currentLicenseType) {

		case 1 -> fmt.equals("PST") ||

				fmt.equals("PDF") ||

				fmt.equals("MSG");

		case 2 -> fmt.equals("PST") || fmt.equals("PDF") || fmt.equals("MSG") || fmt.equals("CSV") ||

				fmt.equals("EML") || fmt.equals("EMLX") ||

				fmt.equals("MBOX") || fmt.equals("MBX");

		case 3, 4 -> fmt.equals("PST") ||

				fmt.equals("PDF") || fmt.equals("MSG") ||

				fmt.equals("CSV") || fmt.equals("EML") ||

				fmt.equals("EMLX") || fmt.equals("MBOX") ||

				fmt.equals("MBX") || fmt.equals("DOCX") ||

				fmt.equals("MD") || fmt.equals("HTML") ||

				fmt.equals("RTF");

		default -> true;
		};
	}

	public String getLicenseTypeName() {
		return switch (currentLicenseType) {
		case 1 -> "Single User";
		case 2 -> "Administrator";
		case 3 -> "Technician";
		case 4 -> "Enterprise";
		default -> "Demo / Trial";
		};
	}

	// ─────────────────────────────────────────────────────────────
	// AUTO DEACTIVATION CHECK
	// ─────────────────────────────────────────────────────────────
	private void autoDeactivateCheck() {

		// When a stored activation time T exists, any call after T plus one year deactivates; a
		// row with no activation time never expires here.
		repo.findAll().stream().findFirst().ifPresent(lic -> {

			LocalDateTime activatedAt = lic.getActivatedAt();

			if (activatedAt != null && LocalDateTime.now().isAfter(activatedAt.plusYears(1))) {

				System.out.println("License expired. Auto-deactivating...");
				deactivate();
			}
		});
	}

	// ─────────────────────────────────────────────────────────────
	// ACTIVATE ONLINE LICENSE
	// ─────────────────────────────────────────────────────────────
	public int activate(String orderId, String activationKey) {

		// Sends a type=1 query with the device id. A reply of 1–4 replaces all previous license
		// state; 15 and 19 are logged as specific failures. callTool gives -1 on network or parse
		// failure, and -2 means an exception here, such as a null argument to URLEncoder.
		try {

			String query = "order_no=" + URLEncoder.encode(orderId, StandardCharsets.UTF_8)
					+ "&activation_key=" + URLEncoder.encode(activationKey, StandardCharsets.UTF_8)
					+ "&type=1&device=" + URLEncoder.encode(DEVICE_ID, StandardCharsets.UTF_8);

			int type = callTool(query);

			// ============================
			// ⭐ VALID STATUS (1–4)
			// ============================
			if (type >= 1 && type <= 4) {

				// ✅ Online + Offline delete
				deleteLocalLicenses();

				// ✅ DB delete
				repo.deleteAll();

				currentLicenseType = type;
				currentActivationStatus = true;

				// ✅ DB save
				LicenseEntity lic = new LicenseEntity();

				lic.setOrderId(orderId);
				lic.setActivationKey(activationKey);
				lic.setLicenseType(type);
				lic.setActive(true);
				lic.setDeviceId(DEVICE_ID);
				lic.setActivatedAt(LocalDateTime.now());
				lic.setTotalPermission(mapPermission(type));

				// The entity is saved before the file is written, so a file-write failure lands in
				// the catch with the row already stored.
				repo.save(lic);

				// ✅ Save ONLINE file
				File folder = getAppDataFolder();
				File lic_file = new File(folder, "licenseOnline.lic");

				try (
						BufferedWriter bw = new BufferedWriter(
								new FileWriter(lic_file))
				) {

					// Two Base64 lines, order number then key, encoded with the platform default
					// charset; checkActivation and deactivate decode them in the same order with
					// the same default.
					bw.write(Base64.getEncoder().encodeToString(orderId.getBytes())
							+
							System.lineSeparator());

					bw.write(Base64.getEncoder()
							.encodeToString(activationKey.getBytes()));
				}

				// ✅ Offline delete (safety)
				File offlineFile = new File(folder, "licenseOffline.lic");

				if (offlineFile.exists())
					offlineFile.delete();

				// single source of truth
				AllData.ACTIVE_LICENSE_VERSION = type;
				AllData.currentActivationStatus = true;
				AllData.currentLicenseType = type;

				System.out.println(
						"Online activation successful. License type: " + type);
			}

			// ============================
			// ❌ ERROR CODES
			// ============================
			else if (type == 15) {

				System.out.println(
						"Activation failed: Maximum activations reached.");
			}

			else if (type == 19) {

				System.out.println(
						"Activation failed: Already active on another device.");
			}

			else {

				System.out.println(
						"Activation failed. Code: " + type);
			}

			return type;

		} catch (Exception e) {

			e.printStackTrace();
			return -2;
		}
	}

	/**
	 * The code is the machine hash followed by one type digit, so "<hash>3" means type 3. A
	 * non-digit last character makes parseInt throw, which returns 0. The hash is checked before
	 * the 1–4 range.
	 */
	public int applyOfflineCode(String activationCode) {
		try {
			if (activationCode == null || activationCode.isBlank()) {
				System.out.println("Activation code is empty.");
				return 0;
			}

			int codeLen = activationCode.length();
			String fileKey = activationCode.substring(0, codeLen - 1);
			String licTypeStr = activationCode.substring(codeLen - 1);
			// intLic is assigned before either check, so it keeps the parsed digit even when the
			// code is then rejected.
			intLic = Integer.parseInt(licTypeStr);

			String drive = System.getProperty("user.home").substring(0, 1);
			String serialNumber = getSerialNumber(drive) + getProductCode() + HARD_CODED_ORDERTF;
			String hashKey = getHash(serialNumber);

			System.out.println("intlic:      " + intLic);
			System.out.println("SerialNo:    " + serialNumber);
			System.out.println("FileKey:     " + fileKey);

			// hashKey comes from net.Hash; a null result throws here and is reported as 0 by the
			// catch.
			if (!hashKey.equals(fileKey)) {
				System.out.println("Invalid activation code.");
				return 0;
			}

			if (intLic < 1 || intLic > 4) {
				System.out.println("Invalid license type digit.");
				return 0;
			}

			// ✅ Online + Offline delete
			deleteLocalLicenses();

			// ✅ DB delete
			repo.deleteAll();

			currentLicenseType = intLic;
			currentActivationStatus = true;

			// ✅ DB save
			LicenseEntity lic = new LicenseEntity();

			// Offline rows carry the fixed order string and no activation key.
			lic.setOrderId(HARD_CODED_ORDERTF);
			lic.setActivationKey(null);
			lic.setLicenseType(intLic);
			lic.setActive(true);
			lic.setDeviceId(DEVICE_ID);
			lic.setActivatedAt(LocalDateTime.now());
			lic.setTotalPermission(mapPermission(intLic));

			repo.save(lic);

			// ✅ Save OFFLINE file
			File folder = getAppDataFolder();
			File lic_file = new File(folder, "licenseOffline.lic");

			try (
					Writer w = new BufferedWriter(
							new OutputStreamWriter(
									new FileOutputStream(lic_file),
									"UTF-16"))) {

				w.write(activationCode + System.lineSeparator());
				// Today's ISO date is the start of the one-year validity that checkActivation
				// enforces.
				w.write(LocalDate.now().toString());
			}

			// ✅ Online delete (safety)
			File onlineFile = new File(folder, "licenseOnline.lic");

			if (onlineFile.exists())
				onlineFile.delete();

			// single source of truth
			AllData.ACTIVE_LICENSE_VERSION = intLic;
			AllData.currentActivationStatus = true;
			AllData.currentLicenseType = intLic;

			System.out.println("Offline activation successful. License type: " + intLic);

			return intLic;

		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	// ─────────────────────────────────────────────────────────────
	// GENERATE OFFLINE INFO FILE
	// ─────────────────────────────────────────────────────────────
	public void generateOfflineInfo(String email, String savePath) throws IOException {

		if (email == null || email.isBlank())
			throw new IllegalArgumentException("Email is required.");

		email = email.trim();

		if (!email.matches("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$"))
			throw new IllegalArgumentException("Invalid email format.");

		String drive = System.getProperty("user.home").substring(0, 1);
		String serialPlusProduct = getSerialNumber(drive) + getProductCode() + HARD_CODED_ORDERTF;
		String productNameVersion = PRODUCT_NAME + VERSION_STR;

		StringBuilder sb = new StringBuilder();
		sb.append(email).append(System.lineSeparator());
		sb.append(HARD_CODED_ORDERTF).append(System.lineSeparator());
		sb.append(serialPlusProduct).append(System.lineSeparator());
		sb.append(productNameVersion).append(System.lineSeparator());

		// The Desktop folder is not created; if it is missing, FileOutputStream throws an
		// IOException to the caller.
		String saveDir = (savePath != null && !savePath.isBlank())
				? savePath
				: System.getProperty("user.home") + File.separator + "Desktop";

		File outFile = new File(saveDir, AllData.INFO_FILE);

		try (Writer writer = new OutputStreamWriter(new FileOutputStream(outFile), "UTF-16")) {
			writer.write(sb.toString());
		}

		System.out.println("Info file saved to: " + outFile.getAbsolutePath());
	}

	// Overload with default path
	public void generateOfflineInfo(String email) throws IOException {
		generateOfflineInfo(email, null);
	}

	// ─────────────────────────────────────────────────────────────
	// DEACTIVATE
	// ─────────────────────────────────────────────────────────────
	public int deactivate() {

		// State is reset before anything else, so the application reports inactive even if later
		// steps fail. Returns 17 when a license file was removed and -1 when none existed or an
		// exception occurred.
		try {

			File folder = getAppDataFolder();
			File lic_file = new File(folder, "licenseOnline.lic");
			File offline_lic_file = new File(folder, "licenseOffline.lic");

			// ✅ Reset state immediately
			currentLicenseType = 0;
			currentActivationStatus = false;

			AllData.ACTIVE_LICENSE_VERSION = 0;
			AllData.currentLicenseType = 0;
			AllData.currentActivationStatus = false;

			// 🔴 No license found
			if (!lic_file.exists() && !offline_lic_file.exists()) {

				repo.deleteAll();
				return -1;
			}

			// ────────────────────────────────
			// ONLINE DEACTIVATION
			// ────────────────────────────────
			if (lic_file.exists()) {

				String orderID = "";
				String activationKey = "";

				try (BufferedReader br = new BufferedReader(new FileReader(lic_file))) {

					// An online file with fewer than two lines makes readLine return null, so
					// decode throws and the catch performs the cleanup.
					orderID = new String(Base64.getDecoder().decode(br.readLine()));
					activationKey = new String(Base64.getDecoder().decode(br.readLine()));
				}

				if (!orderID.isEmpty() && !activationKey.isEmpty()) {

					String urlQuery = "order_no=" + URLEncoder.encode(orderID, StandardCharsets.UTF_8)
							+ "&activation_key=" + URLEncoder.encode(activationKey, StandardCharsets.UTF_8)
							+ "&type=2";

					// The server's answer is only logged; local files and rows are removed
					// whatever it returns.
					int code = callTool(urlQuery);

					System.out.println("Deactivate server code: " + code);
				}

				// ✅ Always remove local files
				deleteLocalLicenses();

				// ✅ Always clear DB
				repo.deleteAll();

				return 17;
			}

			// ────────────────────────────────
			// OFFLINE DEACTIVATION
			// ────────────────────────────────
			if (offline_lic_file.exists()) {

				// ✅ Remove file
				deleteLocalLicenses();

				// ✅ Clear DB
				repo.deleteAll();

				System.out.println("Offline licence removed.");

				return 17;
			}

			return -1;

		} catch (Exception e) {

			// 🔥 Safety cleanup
			deleteLocalLicenses();
			// Cleanup runs on any failure so that no license file or row outlives a failed
			// deactivation.
			repo.deleteAll();

			return -1;
		}
	}

}
