package com.aspose.email;

/** Stand-in for the Aspose.Email library's MhtSaveOptions: whether attachments go into the MHTML. */
public class MhtSaveOptions extends SaveOptions {

    boolean saveAttachments = true;

    public void setSaveAttachments(boolean saveAttachments) {
        this.saveAttachments = saveAttachments;
    }
}
