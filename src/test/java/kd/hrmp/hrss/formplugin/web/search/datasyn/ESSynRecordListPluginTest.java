/*
 * Checks the row buttons and row operations of the sync-record list. Before each test the host is
 * reset and gets one scheme, three records with statuses 1, 2 and 3, a scheduler plan named after
 * the first stored record, and one DTS config; then the record list is opened. shown reads which
 * operation-column buttons a row displays. status reloads a row's stored status, so the assertions
 * check what was persisted and not what the list still holds.
 */
package kd.hrmp.hrss.formplugin.web.search.datasyn;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.Dts;
import host.Host;
import host.Scheduler;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hrss.TestData;

class ESSynRecordListPluginTest {
    ListView list;

    @BeforeEach
    void open() {
        Host.reset();
        DynamicObject scheme = TestData.save("hrss_essyncscheme", "searchobj", TestData.searchObject("so1"));
        for (String status : new String[]{"1", "2", "3"}) {
            // Only the status 1 record gets sync type 1 and the others get type 2. The tests rely
            // on rows 0, 1 and 2 keeping this insertion order.
            TestData.save("hrss_essynrecord", "essyncschemeid", scheme, "synstatus", status, "syntype", status.equals("1") ? "1" : "2");
        }
        // The plan name is "hrss_es_" followed by the pk of the first stored record. This is the
        // same name the cancel test expects btncancelsync to remove.
        Scheduler.createJobAndPlan("hrss_es_" + Store.query("hrss_essynrecord").get(0).getPkValue(), null, () -> { });
        // This DTS config is the only one registered, so the stop test can expect an empty config
        // map afterwards.
        DtsConfigOperatorFactory.getDefault().addDtsConfig("bos_user", "hrss_search", "hr", "hrss_search_so1");
        list = Host.openList("hrss_essynrecord");
    }

    String shown(int row) {
        StringBuilder s = new StringBuilder();
        // The cell holds a list of OperationColItem. Joining the keys of the visible items gives
        // "btncancelsync" when only that button shows, and "" when none do.
        for (Object item : (List<?>) list.getCellValue(row, "operationcolumnap")) {
            s.append(((OperationColItem) item).isVisible() ? ((OperationColItem) item).getOperationKey() : "");
        }
        return s.toString();
    }

    String status(int row) {
        // The row's pk is looked up in the store, so the value reflects what the operation saved.
        return Store.load("hrss_essynrecord", list.getRows().get(row).getPkValue()).getString("synstatus");
    }

    @Test
    @DisplayName("J11 the row buttons follow the record status")
    void rowButtons() {
        assertEquals("btncancelsync", shown(0));
        assertEquals("stoptask", shown(1));
        // The status 3 row shows neither button.
        assertEquals("", shown(2));
    }

    @Test
    @DisplayName("J12 btncancelsync removes the plan and cancels the task")
    void cancel() {
        list.selectRows(0);
        list.invokeOperation("btncancelsync");
        assertFalse(Scheduler.exists("hrss_es_" + list.getRows().get(0).getPkValue()));
        // Cancelling moves the record to status "4", while stopping moves it to "5".
        assertEquals("4", status(0));
        assertEquals(List.of("取消成功"), list.getSuccessMessages());
    }

    @Test
    @DisplayName("J13 stoptask removes the DTS config and stops the task")
    void stop() {
        list.selectRows(1);
        list.invokeOperation("stoptask");
        assertEquals(Map.of(), Dts.configs());
        assertEquals("5", status(1));
        assertEquals(List.of("终止成功"), list.getSuccessMessages());
    }
}
