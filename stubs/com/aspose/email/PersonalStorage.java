package com.aspose.email;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the Aspose.Email library's PersonalStorage. Nothing served writes Outlook's PST
 * format, so this file is NOT a real .pst: it is a ZIP that holds the folder tree, with one
 * Unicode .msg (written by MapiMessage) a message under its folder's path.
 */
public class PersonalStorage {

    private final ZipOutputStream zip;
    private final FolderInfo root;

    private PersonalStorage(ZipOutputStream zip) {
        this.zip = zip;
        this.root = new FolderInfo(zip, "");
    }

    /** Makes the file, which must not exist yet; the version (0 = Unicode) is not used. */
    public static PersonalStorage create(String path, int version) throws IOException {
        return new PersonalStorage(new ZipOutputStream(Files.newOutputStream(Path.of(path), StandardOpenOption.CREATE_NEW)));
    }

    public FolderInfo getRootFolder() {
        return root;
    }

    public void dispose() throws IOException {
        zip.close();
    }
}
