package kd.hrmp.hrss.formplugin.web.search.datasyn;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;

class ESSynErrorMsgPluginTest {
    FormView view;

    @BeforeEach
    void open() {
        Host.reset();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hrss_errormessage");
        p.setCustomParam("errorType", "4");
        p.setCustomParam("searchObjName", "人员");
        view = Host.open(p);
    }

    @Test
    @DisplayName("J4 the label shows the error and only OK stays")
    void showsError() {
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
        assertTrue(view.isClosed());
    }
}
