package com.aspose.words;

/** Stand-in for the Aspose.Words library's License: nothing to license here, so setLicense does nothing. */
public class License {

    public void setLicense(String path) {
    }
}
