package com.aspose.words;

/** Stand-in for the Aspose.Words library's LoadFormat constants (only those the project uses). */
public final class LoadFormat {
    public static final int MHTML = 1;

    private LoadFormat() {
    }
}
