/*
 * Exposes JSON endpoints under /main that turn license-service calls into small response maps for
 * the activation page: online activation by order number and key, offline activation by code,
 * writing an offline info file, picking a folder, and deactivation. Each handler builds a fresh
 * HashMap and calls one LicenseService method. It then turns the integer result into success and
 * message keys, and sometimes a restart key. Exceptions are caught, so a failure still comes back
 * as a map with success false rather than an error response.
 */
package com.Valredex.Pegasusconverter.controller;

import com.Valredex.Pegasusconverter.DesktopFolderPicker;
import com.Valredex.Pegasusconverter.service.LicenseService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/main")
public class ActivationController {
    @Autowired private LicenseService licenseService;
    @PostMapping("/online-activation") @ResponseBody
    public Map<String, Object> handleOnlineActivation(@RequestParam("orderNo") String orderNo, @RequestParam("activationKey") String activationKey) {
        Map<String, Object> response = new HashMap<>();
        try {
            // Codes 1 to 4 count as success and ask the client to restart. For example, 19 yields
            // the other-device message, and an unlisted value such as 7 is echoed as "Error code:
            // 7". The restart key is added only on success in this handler.
            int code = licenseService.activate(orderNo, activationKey);
            if (code >= 1 && code <= 4) { response.put("success", true); response.put("message", "Product activated successfully."); response.put("restart", true); }
            else if (code == 15) { response.put("success", false); response.put("message", "Maximum activations reached."); }
            else if (code == 19) { response.put("success", false); response.put("message", "License already active on another device."); }
            else { response.put("success", false); response.put("message", "Activation failed. Error code: " + code); }
        } catch (Exception ex) { response.put("success", false); response.put("message", ex.getMessage()); }
        return response;
    }
    @PostMapping("/offline-activation") @ResponseBody
    public Map<String, Object> handleOfflineActivation(@RequestParam("activationCode") String activationCode) {
        Map<String, Object> response = new HashMap<>();
        try {
            // Only a returned type from 1 to 4 is accepted; unlike the online path, both failure
            // branches set restart to false explicitly.
            int licenseType = licenseService.applyOfflineCode(activationCode);
            if (licenseType >= 1 && licenseType <= 4) { response.put("success", true); response.put("message", "Offline activation completed successfully."); response.put("restart", true); }
            else { response.put("success", false); response.put("restart", false); response.put("message", "Invalid or expired activation code."); }
        } catch (Exception ex) { response.put("success", false); response.put("restart", false); response.put("message", ex.getMessage()); }
        return response;
    }
    @PostMapping("/generate-info-file") @ResponseBody
    public Map<String, Object> handleGenerateInfoFile(@RequestParam("emailId") String emailId, @RequestParam(value = "savePath", required = false) String savePath) {
        Map<String, Object> response = new HashMap<>();
        try {
            // IllegalArgumentException messages from this call are passed back verbatim, while any
            // other exception gets a "Failed to generate info file" prefix.
            licenseService.generateOfflineInfo(emailId, savePath);
            response.put("success", true);
            // The reported folder is worked out here rather than returned by the service: a null
            // or blank savePath is shown as the Desktop folder under user.home, e.g.
            // /home/u/Desktop.
            String saveDir = (savePath != null && !savePath.isBlank()) ? savePath : System.getProperty("user.home") + File.separator + "Desktop";
            response.put("message", "Info file saved to: " + saveDir + ". Please email it to sales@support-desk.example");
        } catch (IllegalArgumentException e) { response.put("success", false); response.put("message", e.getMessage()); }
        catch (Exception e) { response.put("success", false); response.put("message", "Failed to generate info file: " + e.getMessage()); }
        return response;
    }
    @GetMapping("/pick-folder") @ResponseBody
    public Map<String, String> pickFolder() {
        Map<String, String> response = new HashMap<>();
        String path = DesktopFolderPicker.openFolderDialog();
        // A null path from the dialog becomes an empty string, so the JSON always carries a string
        // under path.
        response.put("path", path != null ? path : "");
        return response;
    }
    @PostMapping("/deactivate") @ResponseBody
    public Map<String, Object> handleDeactivate() {
        Map<String, Object> response = new HashMap<>();
        try {
            int code = licenseService.deactivate();
            // Both branches report success true, and codes 17 and 18 only change which message is
            // shown; only an exception produces success false.
            if (code == 17 || code == 18) { response.put("success", true); response.put("message", "Software deactivated successfully."); }
            else { response.put("success", true); response.put("message", "Deactivated. License files removed."); }
        } catch (Exception ex) { response.put("success", false); response.put("message", "Deactivation error: " + ex.getMessage()); }
        return response;
    }
}
