/*
 * Renders each page through the full Spring context with MockMvc, checking the view name and key
 * parts of the HTML. Session attributes and request parameters feed the saving-options and
 * progress pages, and the home and activate pages show the licence state. The user home is
 * redirected to a directory under target before the context starts.
 */
package com.Valredex.Pegasusconverter;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

/** Each page rendered through the real context, in demo mode. */
@SpringBootTest
@AutoConfigureMockMvc
class ViewsTest {

    static {
        // This runs when the class loads, before the Spring context is built, so anything the
        // application keeps under user.home goes to target/views-home.
        File home = new File("target/views-home");
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
    }

    @Autowired MockMvc mvc;

    @Test
    void homeShowsProductNameAndLicenceState() throws Exception {
        MvcResult r = mvc.perform(get("/main/home"))
                .andExpect(status().isOk()).andExpect(view().name("Home"))
                .andExpect(content().string(containsString(">Trial Version<")))
                .andReturn();
        // The page must show the same appName the controller put in the model, inside an h1.
        String appName = (String) r.getModelAndView().getModel().get("appName");
        assertTrue(r.getResponse().getContentAsString().contains("<h1>" + appName + "</h1>"));
    }

    @Test
    void savingOptionsShowsFolderAndMailCountsFromSession() throws Exception {
        // Three folders, of which only INBOX and SENT are selected: the page must count 2 folders
        // and 3 + 4 = 7 mails, leaving DRAFTS' 9 out.
        List<Map<String, Object>> metas = List.of(
                Map.of("code", "INBOX", "mailCount", 3),
                Map.of("code", "SENT", "mailCount", 4),
                Map.of("code", "DRAFTS", "mailCount", 9));
        mvc.perform(get("/main/saving-options").param("selectedFolders", "INBOX,SENT")
                        .sessionAttr("sourceMode", "files").sessionAttr("pmmFileMetas", metas))
                .andExpect(status().isOk()).andExpect(view().name("SavingOptions"))
                .andExpect(content().string(containsString("id=\"folder-count\">2<")))
                .andExpect(content().string(containsString("id=\"email-count\">7<")));
    }

    @Test
    void progressShowsItsJobId() throws Exception {
        // The job id given as a parameter must appear in the element with id "job".
        mvc.perform(get("/main/progress").param("jobId", "job-42"))
                .andExpect(status().isOk()).andExpect(view().name("Progress"))
                .andExpect(content().string(containsString("id=\"job\">job-42<")));
    }

    @Test
    void activateShowsLicenceState() throws Exception {
        // The activate page shows the state as not activated and the edition as Trial Version.
        mvc.perform(get("/main/activate"))
                .andExpect(status().isOk()).andExpect(view().name("Activate"))
                .andExpect(content().string(containsString("id=\"state\">Not activated<")))
                .andExpect(content().string(containsString("id=\"edition\">Trial Version<")));
    }
}
