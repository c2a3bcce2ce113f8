/*
 * Tests that the bosgpt and purchasegpt fields of the GPT config form follow enablegpt. They are
 * hidden on a new form, shown when a stored config has enablegpt on, and hidden again once it is
 * set to false.
 */
package kd.hrmp.hrss.formplugin.web.search;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.hrmp.hrss.TestData;

class GptConfigPluginTest {

    @Test
    @DisplayName("J135 the GPT fields follow enablegpt on open and on change")
    void gptFieldsFollowEnableGpt() {
        Host.reset();
        assertFalse(Host.open("hrss_gptconfig").isVisible("bosgpt"));
        FormView view = Host.open("hrss_gptconfig", TestData.save("hrss_gptconfig", "enablegpt", true).getPkValue());
        assertTrue(view.isVisible("bosgpt"));
        assertTrue(view.isVisible("purchasegpt"));
        view.getModel().setValue("enablegpt", false);
        assertFalse(view.isVisible("bosgpt"));
        assertFalse(view.isVisible("purchasegpt"));
    }
}
