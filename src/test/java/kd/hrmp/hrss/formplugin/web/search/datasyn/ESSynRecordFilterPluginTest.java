/*
 * Tests the sync record list of one scheme over search object so1. The scheme holds a planned
 * record (synstatus "1", with a scheduler job named hrss_es_ plus its pk) and a running one
 * (synstatus "2", with a DTS config for bos_user). The operate link cancels or stops a record
 * according to its status, while the canceltask operation changes nothing.
 */
package kd.hrmp.hrss.formplugin.web.search.datasyn;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.Dts;
import host.FormView;
import host.Host;
import host.Scheduler;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;
import kd.bos.form.control.EntryGrid;
import kd.hrmp.hrss.TestData;

class ESSynRecordFilterPluginTest {
    DynamicObject planned;
    DynamicObject running;
    FormView view;

    @BeforeEach
    void open() {
        Host.reset();
        DynamicObject scheme = TestData.save("hrss_essyncscheme", "searchobj", TestData.searchObject("so1"));
        planned = TestData.save("hrss_essynrecord", "essyncschemeid", scheme, "synstatus", "1", "syntype", "1");
        running = TestData.save("hrss_essynrecord", "essyncschemeid", scheme, "synstatus", "2", "syntype", "2");
        Scheduler.createJobAndPlan("hrss_es_" + planned.getPkValue(), null, () -> { });
        // The rule name hrss_search_so1 joins hrss_search with the search object number so1. This
        // is the config that stopping the running record removes.
        DtsConfigOperatorFactory.getDefault().addDtsConfig("bos_user", "hrss_search", "hr", "hrss_search_so1");
        // pkId is passed as the scheme pk turned into a string.
        view = TestData.open("hrss_essynrecordview", "pkId", scheme.getPkValue().toString());
    }

    String operate(int row) {
        return view.getModel().getEntryRowEntity("entryentity", row).getString("operate");
    }

    @Test
    @DisplayName("J8 J10 the grid lists the scheme's records with their action; canceltask does nothing")
    void lists() {
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // Row 0 holds the running record and row 1 the planned one, as the message order in the
        // link test also shows.
        assertEquals("终止任务", operate(0));
        assertEquals("取消任务", operate(1));
        view.invokeOperation("canceltask");
        assertTrue(Scheduler.exists("hrss_es_" + planned.getPkValue()));
        assertEquals("1", Store.load("hrss_essynrecord", planned.getPkValue()).getString("synstatus"));
        assertEquals("2", Store.load("hrss_essynrecord", running.getPkValue()).getString("synstatus"));
    }

    @Test
    @DisplayName("J9 the operate link cancels a planned task and stops a running one")
    void operateLink() {
        EntryGrid grid = view.getControl("entryentity");
        // Row 1 is clicked first, so the success messages arrive as cancel, then stop.
        grid.clickHyperLink("operate", 1);
        grid.clickHyperLink("operate", 0);
        assertFalse(Scheduler.exists("hrss_es_" + planned.getPkValue()));
        // Cancelling deletes the job and sets status "4". Stopping sets "5" and removes the DTS
        // config.
        assertEquals("4", Store.load("hrss_essynrecord", planned.getPkValue()).getString("synstatus"));
        assertEquals("5", Store.load("hrss_essynrecord", running.getPkValue()).getString("synstatus"));
        assertEquals(Map.of(), Dts.configs());
        assertEquals(List.of("取消成功", "终止成功"), view.getSuccessMessages());
    }
}
