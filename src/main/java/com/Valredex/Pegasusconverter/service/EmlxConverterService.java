package com.Valredex.Pegasusconverter.service;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Converts Pegasus Mail emails into one Apple Mail .emlx file each: the byte count of the message
 * on the first line, the RFC 822 message as EmlConverterService writes it (with LF line ends, as
 * Apple Mail stores it), then the XML property list. Everything else, filters, options, demo
 * limit, pause and stop, is EmlConverterService's.
 */
@Service
public class EmlxConverterService extends EmlConverterService {

    @Override
    protected String format() { return "EMLX"; }

    @Override
    protected void writeEml(Map<String, Object> email, Path emlxPath, boolean skipAttachmentFiles)
            throws Exception {
        super.writeEml(email, emlxPath, skipAttachmentFiles);
        String eml = Files.readString(emlxPath, StandardCharsets.UTF_8).replace("\r\n", "\n");
        byte[] message = (eml.endsWith("\n") ? eml : eml + "\n").getBytes(StandardCharsets.UTF_8);

        StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n<dict>\n");
        try {
            long sent = ZonedDateTime.parse(normalizeEmailDate(str(email, "date", "")),
                    DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)).toEpochSecond();
            plist.append("\t<key>date-sent</key>\n\t<real>").append(sent).append("</real>\n");
        } catch (Exception ignored) {}
        plist.append("\t<key>flags</key>\n\t<integer>0</integer>\n");
        plist.append("\t<key>sender</key>\n\t<string>").append(xml(str(email, "from", ""))).append("</string>\n");
        plist.append("\t<key>subject</key>\n\t<string>").append(xml(str(email, "subject", ""))).append("</string>\n");
        plist.append("\t<key>to</key>\n\t<string>").append(xml(str(email, "to", ""))).append("</string>\n");
        plist.append("</dict>\n</plist>\n");

        try (OutputStream out = Files.newOutputStream(emlxPath)) {
            out.write(String.format("%-10d\n", message.length).getBytes(StandardCharsets.US_ASCII));
            out.write(message);
            out.write(plist.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
