package com.aspose.email;

/** Stand-in for the Aspose.Email library's SaveOptions: picks the output kind (MSG or MHTML), fresh each call. */
public class SaveOptions {

    public static SaveOptions getDefaultMsgUnicode() {
        return new SaveOptions();
    }

    public static MhtSaveOptions getDefaultMhtml() {
        return new MhtSaveOptions();
    }
}
