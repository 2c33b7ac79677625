/*
 * Groups one mail folder's code, name, index and message file paths with its loaded messages.
 * Fields are public and mutable, and getMessages returns the live list.
 */
package com.Valredex.Pegasusconverter.modal;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderInfo {
    public String folderCode;
    public String folderName;
    public Path pmiFile;
    public Path pmmFile;
    public List<EmailMessage> messages = new ArrayList<>();
	/**
	 * A HashSet, so an address added more than once is kept only once.
	 */
	public Set<String> uniqueEmails = new HashSet<>();

    public String getFolderCode() { return folderCode; }
    public String getFolderName() { return folderName; }
    public Path getPmiFile()      { return pmiFile; }
    public Path getPmmFile()      { return pmmFile; }
    public List<EmailMessage> getMessages() { return messages; }
}
