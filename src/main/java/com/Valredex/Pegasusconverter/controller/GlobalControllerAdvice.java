/*
 * Supplies shared view values to the model for requests handled by any controller. Product texts
 * and links come from AllData static fields, with hard-coded fallbacks when a field is null.
 * License state is queried from LicenseService each time. Every license-backed attribute catches
 * any exception and returns a demo or trial default, so a failing license check never stops a page
 * from rendering.
 */
package com.Valredex.Pegasusconverter.controller;

import com.Valredex.Pegasusconverter.AllData;
import com.Valredex.Pegasusconverter.service.LicenseService;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

@ControllerAdvice
public class GlobalControllerAdvice {
    @Autowired private LicenseService licenseService;
    /**
     * Each branding attribute reads its AllData field at request time, so a value set after
     * startup is picked up; a null field falls back to the literal.
     */
    @ModelAttribute("appName")      public String appName()      { return AllData.PRODUCT_NAME != null ? AllData.PRODUCT_NAME : "Sample Pegasus Mail Converter"; }
    @ModelAttribute("appSubtitle")  public String appSubtitle()  { return "Professional Email Migration Tool"; }
    @ModelAttribute("appVersion")   public String appVersion()   { return AllData.TOOL_VERSION != null ? AllData.TOOL_VERSION : "V-26.04"; }
    @ModelAttribute("companyName")  public String companyName()  { return AllData.COMPANY_NAME != null ? AllData.COMPANY_NAME : "Sample Software"; }
    @ModelAttribute("copyRight")    public String copyRight()    { return AllData.COPY_RIGHT != null ? AllData.COPY_RIGHT : "© Sample Software"; }
    @ModelAttribute("buyNowUrl")    public String buyNowUrl()    { return AllData.BUY_NOW != null ? AllData.BUY_NOW : "https://www.vendor.example/"; }
    @ModelAttribute("helpUrl")      public String helpUrl()      { return AllData.HELP_URL != null ? AllData.HELP_URL : "#"; }
    @ModelAttribute("viewUserLicenseUrl") public String viewUserLicenseUrl() { return AllData.VIEW_USER_LICENSE_URL != null ? AllData.VIEW_USER_LICENSE_URL : "https://www.vendor.example/user-license-agreement.html"; }
    @ModelAttribute("softwareGuideUrl") public String softwareGuideUrl() { return AllData.SOFTWARE_GUIDE != null ? AllData.SOFTWARE_GUIDE : "#"; }
    @ModelAttribute("exploreMoreUrl")   public String exploreMoreUrl()   { return "https://www.reseller.example/"; }
    @ModelAttribute("mailAddress") public String mailAddress() { return AllData.MAIL != null ? AllData.MAIL : "sales@vendor.example"; }
    @ModelAttribute("websiteUrl")  public String websiteUrl()  { return AllData.WEBSITE_URL != null ? AllData.WEBSITE_URL : "https://www.reseller.example/"; }
    /**
     * On a service exception these three read as not activated, license type 0 and source NONE.
     */
    @ModelAttribute("isActivated")  public boolean isActivated()  { try { return licenseService.isActivated(); } catch (Exception e) { return false; } }
    @ModelAttribute("licenseType")  public int licenseType()      { try { return licenseService.getLicenseType(); } catch (Exception e) { return 0; } }
    @ModelAttribute("licenseSource") public String licenseSource() { try { return licenseService.getLicenseSource(); } catch (Exception e) { return "NONE"; } }
    @ModelAttribute("BuyNow")
    public String BuyNow() { return AllData.BUY_NOW != null ? AllData.BUY_NOW : "https://www.reseller.example/"; }
    @ModelAttribute("tiEdition")
    public String tiEdition() {
        // Types 1 to 4 map to edition names, and any other value, including 0 or a failed lookup,
        // shows as Demo / Trial.
        try { int t = licenseService.getLicenseType(); return switch (t) { case 1 -> "Single User"; case 2 -> "Administrator"; case 3 -> "Technician"; case 4 -> "Enterprise"; default -> "Demo / Trial"; }; } catch (Exception e) { return "Demo / Trial"; }
    }
    @ModelAttribute("tiLicensedTo")
    public String tiLicensedTo() {
        // Combines two service calls: an activated license whose source is X shows as "X License",
        // otherwise Demo Version.
        try { return licenseService.isActivated() ? licenseService.getLicenseSource() + " License" : "Demo Version"; } catch (Exception e) { return "Demo Version"; }
    }
    @ModelAttribute("licenseEditionBadge")
    public String licenseEditionBadge() {
        // Uses the same mapping as tiEdition except that type 6 shows Expired and the fallback
        // reads Trial Version. So type 6 gives Expired here but Demo / Trial in tiEdition.
        try { int t = licenseService.getLicenseType(); return switch (t) { case 1 -> "Single User"; case 2 -> "Administrator"; case 3 -> "Technician"; case 4 -> "Enterprise"; case 6 -> "Expired"; default -> "Trial Version"; }; } catch (Exception e) { return "Trial Version"; }
    }
    @ModelAttribute("defaultDesktopPath")
    public String defaultDesktopPath() { return System.getProperty("user.home") + File.separator + "Desktop"; }
}
