package com.aspose.slides;

/** Stand-in for the Aspose.Slides library's SaveFormat constants (only those the project uses). */
public final class SaveFormat {
    public static final int Pdf = 1;

    private SaveFormat() {
    }
}
