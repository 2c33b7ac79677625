/*
 * Keeps the subject, bodies, sender, date, recipients and attachments as plain fields and writes
 * them only in save, which produces MHTML whatever SaveOptions is passed. This differs from
 * Aspose.Email, whose save writes the format that the options select, such as EML or MSG.
 */
package com.aspose.email;

import jakarta.activation.DataHandler;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;

import java.io.OutputStream;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the Aspose.Email library's MailMessage: a plain mail model. save(stream, MhtSaveOptions)
 * writes MHTML through Jakarta Mail, with a header block (From, Sent, To, Cc, Subject, Attachments)
 * above the body.
 */
public class MailMessage {

    String subject;
    String body;
    String htmlBody;
    MailAddress from;
    Date date;
    final MailAddressCollection to = new MailAddressCollection();
    final MailAddressCollection cc = new MailAddressCollection();
    final MailAddressCollection bcc = new MailAddressCollection();
    final AttachmentCollection attachments = new AttachmentCollection();

    public void setSubject(String subject) { this.subject = subject; }
    public void setFrom(MailAddress from) { this.from = from; }
    public void setDate(Date date) { this.date = date; }
    public void setBody(String body) { this.body = body; }
    public void setHtmlBody(String htmlBody) { this.htmlBody = htmlBody; }
    public MailAddressCollection getTo() { return to; }
    public MailAddressCollection getCC() { return cc; }
    public MailAddressCollection getCc() { return cc; }
    public MailAddressCollection getBcc() { return bcc; }
    public AttachmentCollection getAttachments() { return attachments; }

    /** Writes the message as MHTML (the only kind the project asks of MailMessage). */
    public void save(OutputStream out, SaveOptions options) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties())) {
            @Override
            protected void updateMessageID() { // no host lookup for a Message-ID
            }
        };
        if (from != null) m.setFrom(internet(List.of(from))[0]);
        m.setRecipients(RecipientType.TO, internet(to));
        m.setRecipients(RecipientType.CC, internet(cc));
        if (subject != null) m.setSubject(subject, "UTF-8");
        if (date != null) m.setSentDate(date);

        StringBuilder html = new StringBuilder("<html><body><div>");
        line(html, "From", from == null ? null : from.toString());
        line(html, "Sent", date == null ? null : DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(date));
        line(html, "To", String.join("; ", to.stream().map(MailAddress::toString).toList()));
        line(html, "Cc", String.join("; ", cc.stream().map(MailAddress::toString).toList()));
        line(html, "Subject", subject);
        line(html, "Attachments", String.join("; ", attachments.stream().map(a -> a.name).toList()));
        html.append("</div><hr>").append(htmlBody != null ? Jsoup.parse(htmlBody).body().html()
                : Entities.escape(body == null ? "" : body).replace("\n", "<br>\n")).append("</body></html>");

        if (options instanceof MhtSaveOptions mht && mht.saveAttachments && !attachments.isEmpty()) {
            MimeMultipart related = new MimeMultipart("related");
            MimeBodyPart root = new MimeBodyPart();
            root.setText(html.toString(), "UTF-8", "html");
            related.addBodyPart(root);
            for (Attachment a : attachments) {
                MimeBodyPart p = new MimeBodyPart();
                p.setDataHandler(new DataHandler(new ByteArrayDataSource(a.data, mimeType(a.name))));
                p.setFileName(a.name);
                if (a.contentId != null) p.setContentID("<" + a.contentId + ">");
                related.addBodyPart(p);
            }
            m.setContent(related);
        } else {
            m.setText(html.toString(), "UTF-8", "html");
        }
        m.writeTo(out);
    }

    private static void line(StringBuilder html, String name, String value) {
        if (value != null && !value.isBlank())
            html.append("<p><b>").append(name).append(":</b> ").append(Entities.escape(value)).append("</p>\n");
    }

    private static InternetAddress[] internet(List<MailAddress> list) throws Exception {
        InternetAddress[] r = new InternetAddress[list.size()];
        for (int i = 0; i < r.length; i++) r[i] = new InternetAddress(list.get(i).address, list.get(i).displayName, "UTF-8");
        return r;
    }

    static String mimeType(String name) {
        String t = name == null ? null : URLConnection.guessContentTypeFromName(name);
        return t != null ? t : "application/octet-stream";
    }

    public static class MailAddressCollection extends ArrayList<MailAddress> {
        public void addItem(MailAddress a) { add(a); }
        public void addMailAddress(MailAddress a) { add(a); }
    }

    public static class AttachmentCollection extends ArrayList<Attachment> {
        public void addItem(Attachment a) { add(a); }
    }
}
