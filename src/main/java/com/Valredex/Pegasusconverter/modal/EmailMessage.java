package com.Valredex.Pegasusconverter.modal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmailMessage {
    
 // ============================================================
    // EMAIL MESSAGE MODEL
    // ============================================================
    public String from;
    public String to;
    public String subject;
    public String date;
    public String cc;
    public String bcc;
    /**
     * Until bodyLoaded is set, the content is read later from the pmmFile block at pmmOffset,
     * pmmLength bytes long.
     */
    public String body = null;          // null = not yet fetched
    public boolean isHtml = false;
    public List<String> attachments = new ArrayList<>();
    public Map<String, String> cidMap = new HashMap<>();
    public boolean bodyLoaded = false;
    /**
     * An int offset caps positions at 2,147,483,647 bytes. -1 means no known position.
     */
    public int pmmOffset = -1;          // byte offset in .PMM where this email starts
    public int pmmLength = 0;           // byte length of this email block in .PMM
    public String pmmFile = null;
    public String rawSnapshot = null;

}
