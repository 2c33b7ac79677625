package com.Valredex.Pegasusconverter.aspose;

/**
 * Decoder of the encrypted Aspose licence resource (/AsposeLicense/data.txt). That resource and
 * its key are not part of this source tree, so this class holds no decoder: it refuses, and the
 * launcher reports the failure and goes on without a licence.
 */
public class ency {

    public String decrypt(byte[] encryptedData) throws Exception {
        throw new UnsupportedOperationException(
                "The licence decoder is not part of this build; the encrypted licence cannot be read.");
    }
}
