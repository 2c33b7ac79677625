package com.aspose.email;

/** Stand-in for the Aspose.Email library's License: nothing to license here, so setLicense does nothing. */
public class License {

    public void setLicense(String path) {
    }
}
