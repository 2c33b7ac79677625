package com.aspose.cells;

/** Stand-in for the Aspose.Cells library's SaveFormat constants (only those the project uses). */
public final class SaveFormat {
    public static final int PDF = 13;

    private SaveFormat() {
    }
}
