package com.aspose.slides;

/** Stand-in for the Aspose.Slides library's License: nothing to license here, so setLicense does nothing. */
public class License {

    public void setLicense(String path) {
    }
}
