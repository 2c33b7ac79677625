/*
 * Holds the application's branding and activation settings as public static fields that other code
 * reads and writes directly. A static initializer runs once, when the class is first initialized.
 * It picks one set of values: product name, links, order code and info file name. The choice
 * depends on the lowercased os.name system property and the companyName key. Field initializers
 * run in textual order before the block, so companyName already has its value when the branches
 * test it. The license-state fields start at zero or false and change only through assignments
 * made outside this class.
 */
package com.Valredex.Pegasusconverter;

public class AllData {

	/**
	 * Key that selects the branding branch in the static block. It is read only during class
	 * initialization, so reassigning it later leaves PRODUCT_NAME and the other derived fields
	 * unchanged.
	 */
	public static String companyName = "Northwind Labs";
	
	/**
	 * Assigned only inside the static block. On an OS whose name contains neither "windows" nor
	 * "mac", no branch matches, so this field and the other branded string fields below stay null.
	 */
	public static String  PRODUCT_NAME; 
	/**
	 * Every branch sets a value ending in "?", so any text appended to it becomes the query part
	 * of the address.
	 */
	public static String TOOL_URI;
	public static final String TOOL_VERSION = "V-26.05";
	
	public static final String DEFAULT_SERIAL_NUMBER = "123456";
	/**
	 * Order code chosen per branch. Two different company keys can store the same code, so it does
	 * not identify the company on its own.
	 */
	public static String HARD_CODED_ORDERTF; 
	public static final String HARD_CODED_EMAIL = "@";
	
	public static int currentLicenseType = 0;
	/**
	 * This is the only instance field, so unlike the static fields it holds a value only on an
	 * AllData object.
	 */
	@SuppressWarnings("unused")
	public String currentUserEmail;
	public static boolean currentActivationStatus = false;
	public static int intLic = 0;
	public static int offline_response = 0;
	/**
	 * Marked volatile, so a write from one thread is seen by other threads that read it. The
	 * neighbouring license fields lack this and give no such cross-thread guarantee.
	 */
	public static volatile int ACTIVE_LICENSE_VERSION = 0;
	
	public static String WEBSITE_URL;
	public static String MAIL;
	public static String HELP_URL;
	public static int version = 0;
	
	/**
	 * Display name stored by the matched branch. It need not equal the companyName key, since one
	 * branch matches on a short key but stores a longer name here.
	 */
	public static String COMPANY_NAME;
	public static String COPY_RIGHT;           // copy right of your product
	public static String VERSION_NAME;    // version of your product
	public static String SOFTWARE_GUIDE;
	public static String BUY_NOW;
	public static String UPDATE_SOFTWARE;
	public static String INFO_FILE;
	public static String HOWTOCREATE;
    public static String VIEW_USER_LICENSE_URL; 
	
	

	static {

		// Each branch pairs an OS test with a company-key test. For example, on a system whose
		// os.name is "Windows 11", the lowercased "windows 11" contains "windows". With
		// companyName at its initial value, this branch runs and the later company tests all fail.
		if (System.getProperty("os.name").toLowerCase().contains("windows") && companyName.equals("Northwind Labs")) {
			
			PRODUCT_NAME = "Northwind Pegasus Mail Converter";
			TOOL_URI = "https://quillby.orderdesk.example/activation-tool/northwind-pegasus-mail-converter-activation.php?";
			
			WEBSITE_URL = "https://www.northwindlabs.example/pegasus-converter/";
			MAIL = "sales@northwind-files.example";
			HELP_URL = "https://messenger.providesupport.com/messenger/YOUR_ACCOUNT_ID.html";
			
			HARD_CODED_ORDERTF = "DRSPEGASMAILCONVORD";
			
			COMPANY_NAME = "Northwind Labs";
			COPY_RIGHT = "© Northwind Labs";
			SOFTWARE_GUIDE = "https://www.northwindlabs.example/pegasus-converter/how-it-works.php";
			BUY_NOW = "https://www.northwindlabs.example/pegasus-converter/buy-now.php";
			UPDATE_SOFTWARE = "https://www.northwind-files.example/demo/Northwind-Pegasus-Converter-win.exe";
			INFO_FILE = "Northwind Pegasus Mail Converter.info";
			
			HOWTOCREATE = "";
			 VIEW_USER_LICENSE_URL = "https://www.northwind-files.example/pdf-file/eula.pdf"; 
		}
		
		
		
		// A separate if rather than an else-if, so it is tested even after the branch above has
		// run. The two branches test different company keys, so they cannot both match.
		if (System.getProperty("os.name").toLowerCase().contains("windows")&&companyName.equals("Bluepeak Works")) {

			PRODUCT_NAME = "Bluepeak Pegasus Mail Converter";
			TOOL_URI = "https://www.orderdesk.example/activation-tool/bluepeak-pegasus-converter-activation.php?";

			WEBSITE_URL = "https://www.bluepeakworks.example/pegasus-converter/";
			MAIL = "sales@bluepeakworks.example";
			HELP_URL = "https://messenger.providesupport.com/messenger/YOUR_ACCOUNT_ID.html";
			HARD_CODED_ORDERTF = "ARYSONPEGASMAILCONV";
			
			COMPANY_NAME = "Bluepeak Works";
			COPY_RIGHT = "© Bluepeak Works";
			SOFTWARE_GUIDE = "https://www.bluepeakworks.example/pegasus-converter/how-it-works.html";
			BUY_NOW = "https://www.bluepeakworks.example/pegasus-converter/purchase-now.php";
			UPDATE_SOFTWARE = "https://www.bluepeakworks.example/demo-version/pegasus-converter-win.exe";
			INFO_FILE = "Bluepeak Pegasus Mail Converter.info";
			HOWTOCREATE = "";
			VIEW_USER_LICENSE_URL = "https://www.bluepeakworks.example/pdf/eula.pdf";
			
			

		}


		
		// The else-if chain below hangs on this test alone. When this branch runs, none of the
		// later ones are tested. When it fails, each later pair of OS and company checks is tried
		// in order, and the first match assigns the fields.
		if (System.getProperty("os.name").toLowerCase().contains("windows") && companyName.equals("Corvane Systems")) {
			
			PRODUCT_NAME = "Corvane Pegasus Mail Converter";
			TOOL_URI = "https://www.orderdesk.example/activation-tool/corvane-pegasus-mail-converter-activation.php?";
			
			WEBSITE_URL = "https://www.corvanesystems.example/pegasus-converter/";
			MAIL = "sales@corvanesystems.example";
			HELP_URL = "https://messenger.providesupport.com/messenger/YOUR_ACCOUNT_ID.html";
			
			HARD_CODED_ORDERTF = "ARYSONPEGASMAILCONV";
			
			COMPANY_NAME = "Corvane Systems";
			COPY_RIGHT = "© Corvane Systems";
			SOFTWARE_GUIDE = "https://www.corvanesystems.example/pegasus/mail-converter/how-it-works.html";
			BUY_NOW = "https://www.corvanesystems.example/pegasus-converter/buynow.php";
			UPDATE_SOFTWARE = "https://www.corvanesystems.example/demo-version/corvane-pegasus-mail-converter.exe";
			INFO_FILE = "Corvane Pegasus Mail Converter.info";
			
			HOWTOCREATE = "";
			 VIEW_USER_LICENSE_URL = "https://www.corvanesystems.example/pdf/Eula%20for%20Corvane.pdf"; 
			
			

		}

		else if (System.getProperty("os.name").toLowerCase().contains("windows") && companyName.equals("Tidemark")) {

			// Windows variant for this key. Only the activation address and the download file
			// differ from the mac branch for the same key; the other links are identical.
			PRODUCT_NAME = "Tidemark Pegasus Mail Converter";
		    TOOL_URI = "https://tidemark.orderdesk.example/activation-tool/tidemark-pegasus-mail-converter-for-window-activation.php?";			

			WEBSITE_URL = "https://www.tidemark.example/pegasus-mail-converter/";
			MAIL = "sales@tidemark.example";
			HELP_URL = "https://messenger.providesupport.com/messenger/YOUR_ACCOUNT_ID.html";
					
			HARD_CODED_ORDERTF = "MACSONIKPEGASMAILCONV";
			
			COMPANY_NAME = "Tidemark Tools";
			COPY_RIGHT = "© Tidemark tools";
			SOFTWARE_GUIDE = "https://www.tidemark.example/pegasus-mail-converter/guide.php";
			BUY_NOW = "https://www.tidemark.example/pegasus-mail-converter/buy.php";
			UPDATE_SOFTWARE = "https://www.tidemark.example/dl/pegasus-mail-converter-win.exe";
			INFO_FILE = "Tidemark Pegasus Mail Converter.info";
			HOWTOCREATE = "";
			 VIEW_USER_LICENSE_URL = "https://www.tidemark.example/pdf/eula.pdf"; 
			

		}

		else if (System.getProperty("os.name").toLowerCase().contains("mac") && companyName.equals("Tidemark")) {


			// Reached only when os.name contains "mac", for example "Mac OS X" lowercased to "mac
			// os x". The Windows test for the same key has already failed by this point.
			PRODUCT_NAME = "Tidemark Pegasus Mail Converter";
		    TOOL_URI = "https://tidemark.orderdesk.example/activation-tool/tidemark-pegasus-mail-converter-activation.php?";			

			WEBSITE_URL = "https://www.tidemark.example/pegasus-mail-converter/";
			MAIL = "sales@tidemark.example";
			HELP_URL = "https://messenger.providesupport.com/messenger/YOUR_ACCOUNT_ID.html";
					
			HARD_CODED_ORDERTF = "MACSONIKPEGASMAILCONV";
			
			COMPANY_NAME = "Tidemark Tools";
			COPY_RIGHT = "© Tidemark tools";
			SOFTWARE_GUIDE = "https://www.tidemark.example/pegasus-mail-converter/guide.php";
			BUY_NOW = "https://www.tidemark.example/pegasus-mail-converter/buy.php";
			UPDATE_SOFTWARE = "https://www.tidemark.example/dl/tidemark-pegasus-mail-converter.dmg";
			INFO_FILE = "Tidemark Pegasus Mail Converter.info";
			HOWTOCREATE = "";
			VIEW_USER_LICENSE_URL = "https://www.tidemark.example/pdf/eula.pdf";
			
			

		}


		else if (System.getProperty("os.name").toLowerCase().contains("mac") && companyName.equals("Corvane Systems")) {
			
			// Mac variant for this key. Its activation address and guide link differ from the
			// Windows branch for the same key, while the display names and EULA link are the same.
			PRODUCT_NAME = "Corvane Pegasus Mail Converter";
			TOOL_URI = "https://www.orderdesk.example/activation-tool/corvane-mac-pegasus-mail-converter-activation.php?";
			
			WEBSITE_URL = "https://www.corvanesystems.example/pegasus-converter/";
			MAIL = "sales@corvanesystems.example";
			HELP_URL = "https://messenger.providesupport.com/messenger/YOUR_ACCOUNT_ID.html";
			
			HARD_CODED_ORDERTF = "ARYSONPEGASMAILCONV";

			COMPANY_NAME = "Corvane Systems";
			COPY_RIGHT = "© Corvane Systems";
			SOFTWARE_GUIDE = "https://www.corvanesystems.example/pegasus-converter/how-it-works.html";
			BUY_NOW = "https://www.corvanesystems.example/pegasus-converter/buynow.php";
			UPDATE_SOFTWARE = "https://www.corvanesystems.example/demo-version/corvane-pegasus-converter.exe";
			INFO_FILE = "Corvane Pegasus Mail Converter.info";
			
			HOWTOCREATE = "";
			 VIEW_USER_LICENSE_URL = "https://www.corvanesystems.example/pdf/Eula%20for%20Corvane.pdf"; 
			
			

		}
		else if (System.getProperty("os.name").toLowerCase().contains("mac") && companyName.equals("Quillby")) {

			
			// Stores a product name that differs from the company key used to match it. Code that
			// needs the name should read PRODUCT_NAME, not derive it from companyName.
			PRODUCT_NAME = "Quillby Mac Pegasus Mail Converter";
			TOOL_URI = "https://quillby.orderdesk.example/activation-tool/quillby-pegasus-mail-converter-for-mac-activation.php?";
			
			WEBSITE_URL = "https://www.quillby.example/pegasus-converter.php";
			MAIL = "sales@quillby.example";
			HELP_URL = "https://messenger.providesupport.com/messenger/YOUR_ACCOUNT_ID.html";
			
			HARD_CODED_ORDERTF = "SYSINFOPEGASMAILCONV";
			
			COMPANY_NAME = "Quillby";
			COPY_RIGHT = "© Quillby Tools";
			SOFTWARE_GUIDE = "https://www.quillby.example/software-guide/pegasus-converter.html";
			BUY_NOW = "https://www.quillby.example/buynow/pegasus-converter.php";
			UPDATE_SOFTWARE = "https://www.quillby.example/demo-version/Quillby-Pegasus-Converter-Demo-mac.dmg";
			INFO_FILE = "Quillby Pegasus Mail Converter.info";
			HOWTOCREATE = "";

			VIEW_USER_LICENSE_URL = "https://www.quillby.example/Quillby-EULA.pdf";
			

		}
		else if (System.getProperty("os.name").toLowerCase().contains("mac") && companyName.equals("Northwind Labs")) {
			
			// With companyName at its initial value, a Mac run ends here. All four earlier tests
			// on this key or on "windows" fail first, and the loop-free chain stops once this
			// branch runs. The order code and EULA link match the Windows branch for the same key.
			PRODUCT_NAME = "Northwind Mac Pegasus Mail Converter";
			TOOL_URI = "https://quillby.orderdesk.example/activation-tool/northwind-labs-mac-pegasus-mail-converter-activation.php?";
			
			WEBSITE_URL = "https://www.northwindlabs.example/pegasus-converter/";
			MAIL = "sales@northwind-files.example";
			HELP_URL = "https://messenger.providesupport.com/messenger/YOUR_ACCOUNT_ID.html";
			
			HARD_CODED_ORDERTF = "DRSPEGASMAILCONVORD";
			
			COMPANY_NAME = "Northwind Labs";
			COPY_RIGHT = "© Northwind Labs";
			SOFTWARE_GUIDE = "https://www.northwindlabs.example/pegasus-converter/how-it-works.php";
			BUY_NOW = "https://www.northwindlabs.example/pegasus-converter/buy-now.php";
			UPDATE_SOFTWARE = "https://www.northwind-files.example/demo/pegasus-converter.dmg";
			INFO_FILE = "Northwind Pegasus Mail Converter.info";
			
			HOWTOCREATE = "";
			 VIEW_USER_LICENSE_URL = "https://www.northwind-files.example/pdf-file/eula.pdf"; 
		}

		else if (System.getProperty("os.name").toLowerCase().contains("mac") && companyName.equals("Bluepeak Works")) {

			// Unlike the Windows branch for the same company key, this one stores a different
			// order code and a separate purchase link. Code comparing order codes across platforms
			// must not assume they are equal.
			PRODUCT_NAME = "Bluepeak Pegasus Mail Converter for Mac";
			TOOL_URI = "https://www.orderdesk.example/activation-tool/bluepeak-pegasus-mail-converter-for-mac-activation.php?";
			WEBSITE_URL = "https://www.bluepeakworks.example/pegasus-converter/";
			MAIL = "sales@bluepeakworks.example";
			HELP_URL = "https://messenger.providesupport.com/messenger/YOUR_ACCOUNT_ID.html";
			HARD_CODED_ORDERTF = "CIGATIPEGASMAILCONV";
			COMPANY_NAME = "Bluepeak Works";
			COPY_RIGHT = "© Bluepeak Works";
			SOFTWARE_GUIDE = "https://www.bluepeakworks.example/pegasus-converter/how-it-works.html";
			BUY_NOW = "https://www.bluepeakworks.example/mac/pegasus-converter/purchase-now.php";
			UPDATE_SOFTWARE = "https://www.bluepeakworks.example/demo-version/pegasus-converter-mac.dmg";
			INFO_FILE = "Bluepeak Pegasus Mail Converter.info";
			HOWTOCREATE = "";

			VIEW_USER_LICENSE_URL = "https://www.bluepeakworks.example/pdf/eula.pdf"; 
		}		
	}


}
