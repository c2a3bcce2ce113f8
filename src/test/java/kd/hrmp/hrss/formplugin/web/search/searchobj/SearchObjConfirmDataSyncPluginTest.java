/*
 * Tests the dialog that asks for a data resync. It checks the dialog's fixed tip text, and that
 * invoking an operation closes the dialog with that operation's key as its return data. The host
 * is reset before each test.
 */
package kd.hrmp.hrss.formplugin.web.search.searchobj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.form.control.Label;

class SearchObjConfirmDataSyncPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    @DisplayName("J97 the dialog tells to sync again")
    void tips() {
        FormView v = Host.open("hrss_confirmdatasync");
        assertEquals("搜索对象修改后请重新执行ES数据同步，同步完成后方可按最新搜索对象进行搜索。", ((Label) v.getControl("tips")).getText());
    }

    @Test
    @DisplayName("J98 every operation returns its key")
    void returnsKey() {
        FormView v = Host.open("hrss_confirmdatasync");
        v.invokeOperation("syncdata");
        // The return data must be the invoked key itself, not a flag or a result object.
        assertEquals("syncdata", v.getReturnData());
    }
}
