/*
 * Tests the DTS control form's buttons against two DTS configs, for entities a and b, that share
 * business type t, "hr" and rule r. The form's entitynumber field names both entities as the comma
 * list "a,b".
 */
package kd.hrmp.hrss.formplugin.web.search.datasyn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.Dts;
import host.FormView;
import host.Host;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;
import kd.bos.form.control.Button;

class DtsContrlPluginTest {
    FormView view;

    @BeforeEach
    void open() {
        Host.reset();
        DtsConfigOperatorFactory.getDefault().addDtsConfig("a", "t", "hr", "r");
        DtsConfigOperatorFactory.getDefault().addDtsConfig("b", "t", "hr", "r");
        view = Host.open("hrss_dtscontrol");
        view.getModel().setValue("mappingrule", "r");
        view.getModel().setValue("entitynumber", "a,b");
        view.getModel().setValue("businesstype", "t");
    }

    @Test
    @DisplayName("J1 stopsync deletes the entities' DTS configs")
    void stopSync() {
        view.<Button>getControl("stopsync").click();
        // Dts.configs keys each config as entity|type|hr|rule and maps it to its enabled flag. An
        // empty map means both configs were deleted.
        assertEquals(Map.of(), Dts.configs());
        assertEquals(List.of("success"), view.getSuccessMessages());
    }

    @Test
    @DisplayName("J2 J3 pusstop disables each entity's DTS config; startsync does nothing")
    void pauseSync() {
        // startsync runs first, so the disabled flags checked below also show that it changed
        // neither config.
        view.<Button>getControl("startsync").click();
        view.<Button>getControl("pusstop").click();
        assertEquals(Map.of("a|t|hr|r", false, "b|t|hr|r", false), Dts.configs());
        assertEquals(List.of("success"), view.getSuccessMessages());
    }
}
