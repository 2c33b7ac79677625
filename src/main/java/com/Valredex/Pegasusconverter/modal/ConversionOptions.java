/*
 * Holds the settings for one conversion run as a mutable bean: output format, destination,
 * optional folder name, PDF choices, a nested Filters block and a nested MigrationOptions block.
 * Getters and setters only store and return values without checks, so validation and defaults are
 * left to the code that reads them.
 */
package com.Valredex.Pegasusconverter.modal;

import java.util.List;
import java.util.Map;

public class ConversionOptions {
    private String outputFormat;
    private String destPath;
    private String customFolderName;
    /**
     * Both nested blocks start null and stay null until their setter runs, so readers must handle
     * their absence.
     */
    private Filters filters;
    private MigrationOptions migrationOptions;

    private String pdfMode;
    /**
     * This is a boxed Boolean, so null means unset, which is distinct from false.
     */
    private Boolean pdfEmbedAttachments;

    public String getPdfMode() { return pdfMode; }
    public void setPdfMode(String pdfMode) { this.pdfMode = pdfMode; }
    public Boolean getPdfEmbedAttachments() { return pdfEmbedAttachments; }
    public void setPdfEmbedAttachments(Boolean v) { this.pdfEmbedAttachments = v; }

    public String getOutputFormat() { return outputFormat; }
    public void setOutputFormat(String v) { this.outputFormat = v; }
    public String getDestPath() { return destPath; }
    public void setDestPath(String v) { this.destPath = v; }
    public String getCustomFolderName() { return customFolderName; }
    public void setCustomFolderName(String v) { this.customFolderName = v; }
    public Filters getFilters() { return filters; }
    public void setFilters(Filters v) { this.filters = v; }
    public MigrationOptions getMigrationOptions() { return migrationOptions; }
    public void setMigrationOptions(MigrationOptions v) { this.migrationOptions = v; }

    /**
     * Optional message filters; the dates and the size filter are kept as raw strings and are not
     * parsed here.
     */
    public static class Filters {
        private String dateFrom, dateTo;
        /**
         * These flags are boxed so each can be left null, and since they are independent fields,
         * both may be true at once.
         */
        private Boolean withAttachments, withoutAttachments;
        private String sender, subject;
        private Boolean unreadOnly;
        private String sizeFilter;
        /**
         * Each keyword is a string map whose keys this class does not fix, and the list itself may
         * be null.
         */
        private List<Map<String, String>> keywords;

        public String getDateFrom() { return dateFrom; }
        public void setDateFrom(String v) { this.dateFrom = v; }
        public String getDateTo() { return dateTo; }
        public void setDateTo(String v) { this.dateTo = v; }
        public Boolean getWithAttachments() { return withAttachments; }
        public void setWithAttachments(Boolean v) { this.withAttachments = v; }
        public Boolean getWithoutAttachments() { return withoutAttachments; }
        public void setWithoutAttachments(Boolean v) { this.withoutAttachments = v; }
        public String getSender() { return sender; }
        public void setSender(String v) { this.sender = v; }
        public String getSubject() { return subject; }
        public void setSubject(String v) { this.subject = v; }
        public Boolean getUnreadOnly() { return unreadOnly; }
        public void setUnreadOnly(Boolean v) { this.unreadOnly = v; }

        public String getSizeFilter() { return sizeFilter; }
        public void setSizeFilter(String v) { this.sizeFilter = v; }

        public List<Map<String, String>> getKeywords() { return keywords; }
        public void setKeywords(List<Map<String, String>> v) { this.keywords = v; }
    }

    /**
     * Uses primitive booleans, so any option never set defaults to false, unlike the nullable
     * flags in Filters.
     */
    public static class MigrationOptions {
        private boolean skipAttachmentFiles;
        private boolean maintainFolderStructure;
        private boolean useDateBasedNaming;

        public boolean isSkipAttachmentFiles() { return skipAttachmentFiles; }
        public void setSkipAttachmentFiles(boolean v) { this.skipAttachmentFiles = v; }
        public boolean isMaintainFolderStructure() { return maintainFolderStructure; }
        public void setMaintainFolderStructure(boolean v) { this.maintainFolderStructure = v; }
        public boolean isUseDateBasedNaming() { return useDateBasedNaming; }
        public void setUseDateBasedNaming(boolean v) { this.useDateBasedNaming = v; }
    }
}
