package com.aspose.words;

/** Stand-in for the Aspose.Words library's LoadOptions: the input format (auto-detected by default). */
public class LoadOptions {

    int loadFormat; // 0: detect from the content

    public void setLoadFormat(int loadFormat) {
        this.loadFormat = loadFormat;
    }
}
