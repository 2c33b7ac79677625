package com.aspose.email;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

/**
 * Stand-in for the Aspose.Email library's MailAddress: the address is checked with Jakarta Mail,
 * and a malformed one throws IllegalArgumentException (unchecked, as the callers expect).
 */
public class MailAddress {

    final String address;
    final String displayName;

    public MailAddress(String address, String displayName) {
        try {
            this.address = new InternetAddress(address, true).getAddress();
        } catch (AddressException e) {
            throw new IllegalArgumentException("Invalid e-mail address: " + address, e);
        }
        this.displayName = displayName == null || displayName.isBlank() ? this.address : displayName;
    }

    @Override
    public String toString() {
        return displayName.equals(address) ? address : displayName + " <" + address + ">";
    }
}
