package com.aspose.words;

/** Stand-in for the Aspose.Words library's SaveFormat constants (only those the project uses). */
public final class SaveFormat {
    public static final int DOCX = 20;
    public static final int RTF = 30;
    public static final int PDF = 40;

    private SaveFormat() {
    }
}
