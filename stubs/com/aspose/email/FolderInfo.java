package com.aspose.email;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the Aspose.Email library's FolderInfo of a PersonalStorage: a folder is a directory
 * entry of the storage's ZIP, a message a .msg file in it.
 */
public class FolderInfo {

    private final ZipOutputStream zip;
    private final String path;
    private final Set<String> subFolders = new HashSet<>();
    private int messages;

    FolderInfo(ZipOutputStream zip, String path) {
        this.zip = zip;
        this.path = path;
    }

    /** Throws IllegalArgumentException on an empty name or one already here (case-insensitive). */
    public FolderInfo addSubFolder(String name) throws IOException {
        if (name == null || name.isBlank() || !subFolders.add(name.toLowerCase(Locale.ROOT)))
            throw new IllegalArgumentException("Folder name is empty or already exists: " + name);
        FolderInfo f = new FolderInfo(zip, path + name + "/");
        zip.putNextEntry(new ZipEntry(f.path));
        zip.closeEntry();
        return f;
    }

    public String addMessage(MapiMessage message) throws IOException {
        String entry = path + (++messages) + ".msg";
        zip.putNextEntry(new ZipEntry(entry));
        message.writeTo(zip);
        zip.closeEntry();
        return entry;
    }
}
