package com.aspose.cells;

/** Stand-in for the Aspose.Cells library's License: nothing to license here, so setLicense does nothing. */
public class License {

    public void setLicense(String path) {
    }
}
