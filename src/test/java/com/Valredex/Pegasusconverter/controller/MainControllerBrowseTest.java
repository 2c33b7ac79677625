/*
 * Drives the browsing endpoints of MainController against the sample mailbox, which SampleMailbox
 * writes once into a class-wide temporary folder. Folder loading, paged and searched mail lists,
 * single mail bodies with attachments and inline images, and direct .PMM loading are each checked
 * through their JSON answers. Some endpoints record their source in the MockHttpSession, and the
 * tests inspect it afterwards. Attachment and inline-image URLs taken from the JSON are fetched
 * back through bytesAt, which completes the asynchronous streaming response so the bytes can be
 * compared with the originals.
 */
package com.Valredex.Pegasusconverter.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.Valredex.Pegasusconverter.PegasusSample;
import com.jayway.jsonpath.JsonPath;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

/** Browsing a Pegasus folder through MainController: folders, mail lists, one mail, attachments, .PMM files. */
@SpringBootTest
@AutoConfigureMockMvc
class MainControllerBrowseTest {

    @TempDir static Path tmp;
    static String root;

    @BeforeAll
    static void writeSample() throws Exception {
        // root is the mailbox folder as a string, passed as the path parameter of each request.
        root = SampleMailbox.write(tmp.resolve("pegasus")).toString();
    }

    @Autowired MockMvc mvc;
    /**
     * A fresh session per test instance; only the requests that attach it leave their attributes
     * in it.
     */
    final MockHttpSession session = new MockHttpSession();

    @Test
    void loadFolderListsFoldersWithNamesAndMailCounts() throws Exception {
        // readme.txt sits in the same folder but is not counted, so totalFolders is 2; folders are
        // matched by code because their order is not asserted here.
        mvc.perform(post("/main/load-folder").param("path", root).session(session))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.totalFolders").value(2))
                .andExpect(jsonPath("$.folders[?(@.code == 'FOL00001')].name", contains("Inbox")))
                .andExpect(jsonPath("$.folders[?(@.code == 'FOL00001')].mailCount", contains(3)))
                .andExpect(jsonPath("$.folders[?(@.code == 'FOL00002')].name", contains("Sent Items")))
                .andExpect(jsonPath("$.folders[?(@.code == 'FOL00002')].mailCount", contains(1)));
        assertEquals(root, session.getAttribute("currentFolderPath"));
    }

    @Test
    void mailListPagesFindsBySearchAndListsAll() throws Exception {
        // Pages are zero-based: with 3 mails and a pageSize of 2, page 0 holds the first two and
        // page 1 holds only the third, Newsletter, which gives totalPages 2.
        mvc.perform(get("/main/load-emails-meta").param("path", root).param("folderCode", "FOL00001")
                        .param("page", "1").param("pageSize", "2"))
                .andExpect(jsonPath("$.total").value(3))
                .andExpect(jsonPath("$.totalPages").value(2))
                .andExpect(jsonPath("$.emails", hasSize(1)))
                .andExpect(jsonPath("$.emails[0].subject").value("Newsletter"));
        // The lower-case "trip" matches the subject "Trip photos", so the search ignores case; the
        // id 1 is the mail's zero-based place in the folder, and from keeps the display name.
        mvc.perform(get("/main/load-emails-meta").param("path", root).param("folderCode", "FOL00001")
                        .param("searchQuery", "trip").param("searchField", "subject"))
                .andExpect(jsonPath("$.total").value(1))
                .andExpect(jsonPath("$.emails[0].id").value(1))
                .andExpect(jsonPath("$.emails[0].from").value("Ann Example <ann@example.com>"));
        // load-emails returns a bare array rather than a page object, in the order the mails were
        // written.
        mvc.perform(get("/main/load-emails").param("path", root).param("folderCode", "FOL00001"))
                .andExpect(jsonPath("$[*].subject", contains("Quarterly report", "Trip photos", "Newsletter")));
    }

    @Test
    void switchFolderAnswersOk() throws Exception {
        mvc.perform(post("/main/switch-folder").param("path", root).param("from", "FOL00001").param("to", "FOL00002"))
                .andExpect(jsonPath("$.ok").value(true));
    }

    @Test
    void mailBodyGivesBodyAndAttachmentWhoseBytesStream() throws Exception {
        // Index 1 is the second mail written into the Inbox, the one carrying notes.txt.
        String json = mvc.perform(get("/main/load-email-body").param("path", root).param("folderCode", "FOL00001")
                        .param("index", "1"))
                .andExpect(jsonPath("$.subject").value("Trip photos"))
                .andExpect(jsonPath("$.body", containsString("Hello <b>Bob</b>")))
                .andExpect(jsonPath("$.attachments[0].name").value("notes.txt"))
                .andReturn().getResponse().getContentAsString();
        // The stream URL is taken from the JSON exactly as the page would receive it, with its
        // query already encoded.
        String streamUrl = JsonPath.read(json, "$.attachments[0].streamUrl");
        assertArrayEquals(SampleMailbox.NOTES, bytesAt(streamUrl));
    }

    @Test
    void inlineImageStreamsFromItsRewrittenSource() throws Exception {
        // Index 2 is the Newsletter, whose HTML refers to its image by cid.
        String body = JsonPath.read(mvc.perform(get("/main/load-email-body").param("path", root)
                        .param("folderCode", "FOL00001").param("index", "2"))
                .andReturn().getResponse().getContentAsString(), "$.body");
        // The cid reference must be rewritten into a stream-cid URL that carries the extracted
        // file's path; group 1 holds that URL without its quotes.
        Matcher src = Pattern.compile("src=\"(/main/stream-cid\\?filePath=[^\"]+)\"").matcher(body);
        // The body is passed as the failure message, so a missing rewrite shows what came back.
        assertEquals(true, src.find(), body);
        assertArrayEquals(SampleMailbox.LOGO, bytesAt(src.group(1)));
    }

    /** stream-cid serves an extracted file whatever its folder's name, HTML as a download, and no other file. */
    @Test
    void streamCidServesExtractedFilesOnlyAndHtmlAsDownload() throws Exception {
        // The folder name holds a '+', a space and a '%', all characters that change meaning in
        // URL encoding.
        String dir = PegasusSample.folder(tmp.resolve("mail+box 100%"), "FOL1", "Inbox", List.of(
                PegasusSample.withAttachments("ann@example.com", "bob@example.com", "Agenda",
                        "Mon, 02 Mar 2026 10:15:00 +0000", "<p>Agenda attached.</p>", List.<Object[]>of(
                                new Object[] {"agenda.html", "text/html", "<p>Agenda</p>".getBytes()})))).toString();
        // filePath is the extracted attachment's path on disk, and it is sent back unchanged.
        String filePath = JsonPath.read(mvc.perform(get("/main/load-email-body").param("path", dir)
                        .param("folderCode", "FOL1").param("index", "0"))
                .andReturn().getResponse().getContentAsString(), "$.attachments[0].filePath");
        // The HTML attachment must be served with an attachment disposition rather than inline.
        mvc.perform(get("/main/stream-cid").param("filePath", filePath))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", startsWith("attachment;")));
        // A path inside the source folder that was never extracted gets a 404.
        mvc.perform(get("/main/stream-cid").param("filePath", dir + "/CACHE.PM")).andExpect(status().isNotFound());
    }

    @Test
    void severalPmmFilesLoadTheirMailsAndSkipOtherFiles() throws Exception {
        // Three paths are sent; readme.txt is skipped, and the two folders keep the order of the
        // request.
        mvc.perform(post("/main/load-pmm-files").session(session).contentType(MediaType.APPLICATION_JSON)
                        .content("[\"" + root + "/FOL00001.PMM\",\"" + root + "/FOL00002.PMM\",\"" + root + "/readme.txt\"]"))
                .andExpect(jsonPath("$.totalFolders").value(2))
                .andExpect(jsonPath("$.folders[*].code", contains("FOL00001", "FOL00002")))
                .andExpect(jsonPath("$.folders[*].mailCount", contains(3, 1)));
        // sourceMode records that the session now works from chosen files rather than a folder.
        assertEquals("files", session.getAttribute("sourceMode"));
    }

    @Test
    void onePmmFileLoadsItsMailsAndOtherFilesAreRefused() throws Exception {
        mvc.perform(get("/main/load-pmm-file").param("path", root + "/FOL00002.PMM").session(session))
                .andExpect(jsonPath("$.total").value(1))
                .andExpect(jsonPath("$.emails[0].subject").value("Re: Quarterly report"));
        assertEquals("file", session.getAttribute("sourceMode"));
        // This request carries no session; a file without the .PMM ending gets a 400 with an error
        // message.
        mvc.perform(get("/main/load-pmm-file").param("path", root + "/readme.txt"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Not a .PMM file"));
    }

    /** GETs a URL as the page would (its query already encoded) and returns the body's bytes. */
    private byte[] bytesAt(String url) throws Exception {
        // The URL must contain '?'; everything before it is the handler path.
        String path = url.substring(0, url.indexOf('?'));
        var request = get(path);
        // Each name=value pair is split at its first '=' only, so a value that contains '=' stays
        // whole.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            // param() stores the value exactly as given, so the encoded query value is decoded
            // here to match what a real request would deliver.
            request.param(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        // The first perform only starts the asynchronous response; asyncDispatch finishes it, so
        // the body then holds the streamed bytes.
        return mvc.perform(asyncDispatch(mvc.perform(request).andReturn()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
    }
}
