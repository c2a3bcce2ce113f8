/*
 * Tests the sync error dialog opened with errorType "4" and a search object name: the text it
 * shows, the buttons it keeps and what confirm returns.
 */
package kd.hrmp.hrss.formplugin.web.search.datasyn;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.form.control.Label;
import kd.hrmp.hrss.TestData;

class ESSynErrorMsgPluginTest {
    FormView view;

    @BeforeEach
    void open() {
        Host.reset();
        view = TestData.open("hrss_errormessage", "errorType", "4", "searchObjName", "人员");
    }

    @Test
    @DisplayName("J4 the label shows the error and only OK stays")
    void showsError() {
        // For type 4 the message starts with the passed searchObjName "人员" and says a sync is
        // already running.
        assertEquals("人员正在数据同步中，无需重复创建同步任务。", view.<Label>getControl("labelap").getText());
        assertFalse(view.isVisible("confirm"));
        assertFalse(view.isVisible("buttoncancel"));
        assertTrue(view.isVisible("btnok"));
    }

    @Test
    @DisplayName("J5 confirm returns \"confirm\"")
    void confirm() {
        view.invokeOperation("confirm");
        assertEquals("confirm", view.getReturnData());
        // confirm both hands "confirm" back to the opener and closes the dialog.
        assertTrue(view.isClosed());
    }
}
