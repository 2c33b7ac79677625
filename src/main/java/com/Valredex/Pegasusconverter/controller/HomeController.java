/*
 * Serves a tool-info JSON summary, a help endpoint that also launches a browser on the machine
 * running the server, and the Activate view. The static openBrowser helper picks a launcher by
 * inspecting os.name. It runs synchronously inside the request.
 */
package com.Valredex.Pegasusconverter.controller;

import com.Valredex.Pegasusconverter.AllData;
import com.Valredex.Pegasusconverter.service.LicenseService;

import java.awt.Desktop;
import java.net.URI;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/main")
public class HomeController {
    @Autowired private LicenseService licenseService;
    @GetMapping("/tool-info")
    @ResponseBody
    public ResponseEntity<?> toolInfo() {
        boolean activated = licenseService.isActivated();
        licenseService.getLicenseType();
        String edition = "Standard";
        // An activated install shows the service's type name plus " License", e.g. "Enterprise
        // License"; otherwise Demo Version. Map.of rejects null values, so each AllData field
        // below needs its fallback.
        String licensedTo = activated ? licenseService.getLicenseTypeName() + " License" : "Demo Version";
        return ResponseEntity.ok(Map.of(
            "edition", edition,
            "version", AllData.TOOL_VERSION != null ? AllData.TOOL_VERSION : "V-26.04",
            "licensedTo", licensedTo,
            "productName", AllData.PRODUCT_NAME != null ? AllData.PRODUCT_NAME : "Sample Pegasus Mail Converter",
            "companyName", AllData.COMPANY_NAME != null ? AllData.COMPANY_NAME : "Sample Software",
            "activated", activated
        ));
    }
   @GetMapping("/help-redirect")
    @ResponseBody
    public ResponseEntity<?> helpRedirect() {
        openBrowser("https://www.vendor.example/pegasus-converter/");
        return ResponseEntity.ok(Map.of("url", "https://www.brand.example/pegasus-mail-converter/"));
    }
   public static void openBrowser(String url) {
        try {
            URI uri = new URI(url);
            // Checks run in the order win, mac, then nux or nix, and java.awt.Desktop is tried
            // only for other systems. Launched processes are not awaited, and any exception is
            // printed and swallowed, so callers never see a failure.
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", uri.toString()).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", uri.toString()).start();
            } else if (os.contains("nux") || os.contains("nix")) {
                String xdgPath = "/usr/bin/xdg-open";
                // inheritIO sends the launcher's output and errors to this application's console.
                new ProcessBuilder(xdgPath, uri.toString()).inheritIO().start();
            } else if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(uri);
            } else {
                System.err.println("No supported browser method found for " + os);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @GetMapping("/activate")
    public String activatePage(Model model) { return "Activate"; }
}
