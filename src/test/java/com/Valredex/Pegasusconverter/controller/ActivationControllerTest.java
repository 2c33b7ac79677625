/*
 * Runs the licence endpoints of the full application through MockMvc, with the licence server
 * replaced by a local HTTP server that the static block starts. That block fills the AllData
 * fields the endpoints read and points AllData.TOOL_URI at the local server before any request is
 * made. The local server gives its first request one code and every later request another, so the
 * online-activation test sees two different refusals in a row. The info-file test reads the
 * written file back in UTF-16 and checks each of its four lines.
 */
package com.Valredex.Pegasusconverter.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.Valredex.Pegasusconverter.AllData;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/** The licence jobs through the real context, in demo mode, against a licence server that refuses. */
@SpringBootTest
@AutoConfigureMockMvc
class ActivationControllerTest {

    /**
     * Counts requests to the local server across all tests in the class; only the very first gets
     * the first code, so the online-activation test's first POST must be the first call the server
     * receives.
     */
    static final AtomicInteger calls = new AtomicInteger();

    static {
        // What a Windows branch of AllData would set; on Linux it leaves them null.
        AllData.PRODUCT_NAME = "Northwind Pegasus Mail Converter";
        AllData.HARD_CODED_ORDERTF = "DRSPEGASMAILCONVORD";
        AllData.INFO_FILE = "Northwind Pegasus Mail Converter.info";
        try {
            // Port 0 lets the system pick a free port on loopback, and a backlog of 0 takes the
            // system default; the real port is read back below to build the URI.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                // The first call answers "15" and every later one "19"; the online-activation test
                // expects these to come back as the maximum-activations message and then the
                // already-active message, in that order.
                byte[] answer = (calls.getAndIncrement() == 0 ? "15" : "19").getBytes();
                // This is a fixed-length response, so the length passed here must equal the number
                // of bytes written next.
                ex.sendResponseHeaders(200, answer.length);
                ex.getResponseBody().write(answer);
                ex.close();
            });
            server.start();
            // The URI ends with '?' so the caller can append its query parameters directly.
            AllData.TOOL_URI = "http://127.0.0.1:" + server.getAddress().getPort() + "/activation.php?";
        } catch (IOException e) {
            // A static initializer cannot throw checked exceptions, so a failed server start is
            // rethrown unchecked and the test class fails to load.
            throw new IllegalStateException(e);
        }
    }

    @Autowired MockMvc mvc;

    @Test
    void toolInfoAnswersDemoState() throws Exception {
        mvc.perform(get("/main/tool-info"))
                .andExpect(jsonPath("$.licensedTo").value("Demo Version"))
                .andExpect(jsonPath("$.activated").value(false));
    }

    @Test
    void wrongOfflineCodeIsRefused() throws Exception {
        mvc.perform(post("/main/offline-activation").param("activationCode", "ABCDEF1"))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("Invalid or expired activation code."));
    }

    @Test
    void infoFileRefusesBadMailAndWritesFourLines(@TempDir Path dir) throws Exception {
        mvc.perform(post("/main/generate-info-file").param("emailId", "not-a-mail").param("savePath", dir.toString()))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("Invalid email format."));
        // The same folder is used again; only this call, with a well-formed address, should write
        // a file.
        mvc.perform(post("/main/generate-info-file").param("emailId", "pat@example.com").param("savePath", dir.toString()))
                .andExpect(jsonPath("$.success").value(true));
        // The endpoint writes a file named by AllData.INFO_FILE into savePath, encoded as UTF-16;
        // reading it with another charset would break these line checks.
        List<String> lines = Files.readAllLines(dir.resolve(AllData.INFO_FILE), StandardCharsets.UTF_16);
        assertEquals(4, lines.size());
        assertEquals("pat@example.com", lines.get(0));
        assertEquals("DRSPEGASMAILCONVORD", lines.get(1));
        assertTrue(lines.get(2).endsWith("DRSPEGASMAILCONVORD"));
        // The fourth line is the product name set above, followed directly by a version suffix
        // with no space between them.
        assertEquals("Northwind Pegasus Mail ConverterV-26.05", lines.get(3));
    }

    @Test
    void onlineActivationIsRefusedByTheServer() throws Exception {
        mvc.perform(post("/main/online-activation").param("orderNo", "ORD-1").param("activationKey", "KEY-1"))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("Maximum activations reached."));
        mvc.perform(post("/main/online-activation").param("orderNo", "ORD-1").param("activationKey", "KEY-1"))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("License already active on another device."));
        // Both refusals must leave the licence state unchanged.
        mvc.perform(get("/main/tool-info")).andExpect(jsonPath("$.activated").value(false));
    }

    @Test
    void deactivateWithoutLicenceSucceeds() throws Exception {
        // Deactivation reports success even when no licence was ever activated.
        mvc.perform(post("/main/deactivate")).andExpect(jsonPath("$.success").value(true));
    }
}
