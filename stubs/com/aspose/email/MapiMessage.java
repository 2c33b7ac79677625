/*
 * Copies a MailMessage's fields, or values given by the setters, into plain fields and writes them
 * as an OLE2 compound file. The top-level properties go first, then one storage per To, Cc and Bcc
 * recipient in that order and one storage per attachment. The top-level property stream is written
 * last, and its 32-byte header carries the recipient and attachment counts.
 */
package com.aspose.email;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import com.aspose.StandInText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the Aspose.Email library's MapiMessage: save writes a Unicode Outlook .msg
 * ([MS-OXMSG]) as an OLE2 compound file through Apache POI's POIFS.
 */
public class MapiMessage {

    private String subject, senderName, senderEmail, body, htmlBody;
    private Date submitTime, deliveryTime;
    private long flags;
    private final List<List<MailAddress>> recipients = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    private final List<Attachment> attachments = new ArrayList<>();

    public static MapiMessage fromMailMessage(MailMessage mail) {
        MapiMessage m = new MapiMessage();
        m.subject = mail.subject;
        if (mail.from != null) {
            m.senderName = mail.from.displayName;
            m.senderEmail = mail.from.address;
        }
        m.recipients.get(0).addAll(mail.to);
        m.recipients.get(1).addAll(mail.cc);
        m.recipients.get(2).addAll(mail.bcc);
        m.htmlBody = mail.htmlBody;
        m.body = mail.body != null || mail.htmlBody == null ? mail.body : String.join("\n", StandInText.paragraphs(mail.htmlBody));
        m.submitTime = m.deliveryTime = mail.date;
        m.attachments.addAll(mail.attachments);
        return m;
    }

    public void setSubject(String subject) { this.subject = subject; }
    public void setSenderEmailAddress(String email) { this.senderEmail = email; }
    public void setSenderName(String name) { this.senderName = name; }
    public void setClientSubmitTime(Date date) { this.submitTime = date; }
    public void setDeliveryTime(Date date) { this.deliveryTime = date; }
    public void setMessageFlags(long flags) { this.flags = flags; }

    /**
     * The options argument is ignored, so every save writes the same Unicode .msg, whereas
     * Aspose.Email's save writes the format the SaveOptions selects.
     */
    public void save(String path, SaveOptions options) throws IOException {
        try (OutputStream out = Files.newOutputStream(Path.of(path))) {
            writeTo(out);
        }
    }

    /** Writes the .msg to out and leaves out open. */
    void writeTo(OutputStream out) throws IOException {
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            DirectoryEntry root = fs.getRoot();
            root.setStorageClsid(new ClassID("{00020D0B-0000-0000-C000-000000000046}"));
            DirectoryEntry names = root.createDirectory("__nameid_version1.0");
            for (String s : new String[] { "00020102", "00030102", "00040102" })
                names.createDocument("__substg1.0_" + s, new ByteArrayInputStream(new byte[0]));

            Props p = new Props(root);
            p.str(0x001A, "IPM.Note");
            p.str(0x0037, subject);
            p.str(0x0E1D, subject);
            for (int id : new int[] { 0x0C1A, 0x0042 }) p.str(id, senderName);
            for (int id : new int[] { 0x0C1F, 0x0065, 0x5D01 }) p.str(id, senderEmail);
            for (int id : new int[] { 0x0C1E, 0x0064 }) p.str(id, senderEmail == null ? null : "SMTP");
            for (int type = 0; type < 3; type++)
                p.str(0x0E04 - type, String.join("; ", recipients.get(type).stream().map(a -> a.displayName).toList()));
            p.time(0x0039, submitTime);
            p.time(0x0E06, deliveryTime);
            p.fixed(0x0E07, 0x0003, flags | (attachments.isEmpty() ? 0 : 0x10));
            p.fixed(0x340D, 0x0003, 0x00040000); // STORE_UNICODE_OK
            p.str(0x1000, body);
            if (htmlBody != null) {
                p.bin(0x1013, htmlBody.getBytes(StandardCharsets.UTF_8));
                p.fixed(0x3FDE, 0x0003, 65001);
            }

            int n = 0;
            for (int type = 0; type < 3; type++) {
                for (MailAddress a : recipients.get(type)) {
                    Props r = new Props(root.createDirectory(String.format("__recip_version1.0_#%08X", n)));
                    r.fixed(0x3000, 0x0003, n++);
                    r.fixed(0x0C15, 0x0003, type + 1);
                    r.str(0x3001, a.displayName);
                    r.str(0x3002, "SMTP");
                    r.str(0x3003, a.address);
                    r.str(0x39FE, a.address);
                    r.write(new byte[8]);
                }
            }
            for (int i = 0; i < attachments.size(); i++) {
                Attachment a = attachments.get(i);
                Props t = new Props(root.createDirectory(String.format("__attach_version1.0_#%08X", i)));
                t.fixed(0x0E21, 0x0003, i);
                t.fixed(0x3705, 0x0003, 1); // ATTACH_BY_VALUE
                t.fixed(0x370B, 0x0003, 0xFFFFFFFFL);
                t.bin(0x3701, a.data);
                for (int id : new int[] { 0x3704, 0x3707, 0x3001 }) t.str(id, a.name);
                if (a.name != null && a.name.lastIndexOf('.') >= 0) t.str(0x3703, a.name.substring(a.name.lastIndexOf('.')));
                t.str(0x370E, MailMessage.mimeType(a.name));
                if (a.contentId != null) {
                    t.str(0x3712, a.contentId);
                    t.fixed(0x7FFE, 0x000B, 1); // hidden: shown inline in the body
                }
                t.write(new byte[8]);
            }
            p.write(ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putLong(0)
                    .putInt(n).putInt(attachments.size()).putInt(n).putInt(attachments.size()).array());
            fs.writeFilesystem(out);
        }
    }

    /** One property stream: 16-byte entries, variable-length values in their own __substg1.0_ streams. */
    private static final class Props {
        private final DirectoryEntry dir;
        private final ByteArrayOutputStream entries = new ByteArrayOutputStream();

        Props(DirectoryEntry dir) { this.dir = dir; }

        void fixed(int id, int type, long value) {
            entries.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(id << 16 | type).putInt(6).putLong(value).array());
        }

        void time(int id, Date d) {
            if (d != null) fixed(id, 0x0040, (d.getTime() + 11644473600000L) * 10000);
        }

        void str(int id, String s) throws IOException {
            if (s != null) stream(id, 0x001F, s.getBytes(StandardCharsets.UTF_16LE), 2);
        }

        void bin(int id, byte[] b) throws IOException {
            if (b != null) stream(id, 0x0102, b, 0);
        }

        private void stream(int id, int type, byte[] b, int extra) throws IOException {
            dir.createDocument(String.format("__substg1.0_%04X%04X", id, type), new ByteArrayInputStream(b));
            fixed(id, type, b.length + extra);
        }

        void write(byte[] header) throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.writeBytes(header);
            all.writeBytes(entries.toByteArray());
            dir.createDocument("__properties_version1.0", new ByteArrayInputStream(all.toByteArray()));
        }
    }
}
