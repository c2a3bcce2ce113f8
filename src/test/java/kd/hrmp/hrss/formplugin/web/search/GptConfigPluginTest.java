package kd.hrmp.hrss.formplugin.web.search;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;

class GptConfigPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    @DisplayName("J135 the GPT fields follow enablegpt on open and on change")
    void gptFieldsFollowEnableGpt() {
        FormView view = Host.open("hrss_gptconfig");
        assertFalse(view.isVisible("bosgpt"));
        assertFalse(view.isVisible("purchasegpt"));
        view.getModel().setValue("enablegpt", Boolean.TRUE);
        assertTrue(view.isVisible("bosgpt"));
        assertTrue(view.isVisible("purchasegpt"));
        view.getModel().setValue("enablegpt", Boolean.FALSE);
        assertFalse(view.isVisible("bosgpt"));
    }
}
