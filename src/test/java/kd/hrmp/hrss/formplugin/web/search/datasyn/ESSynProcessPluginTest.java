/*
 * Tests the sync progress dialog for a running record (synstatus "2") that has one row synced so
 * far. The record belongs to a search object whose data filter picks some of three users. Each
 * tick of the progress bar shows synced rows against the rows the filter selects, until the
 * record's status changes.
 */
package kd.hrmp.hrss.formplugin.web.search.datasyn;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.hrmp.hrss.TestData;
import kd.hrmp.hrss.business.domain.search.service.ESSynSchemeConfigHelp;

class ESSynProcessPluginTest {
    DynamicObject record;
    FormView view;

    @BeforeEach
    void open() {
        Host.reset();
        TestData.user("u1", "张三");
        TestData.user("u2", "李四");
        TestData.user("u3", "王五");
        record = TestData.save("hrss_essynrecord", "synstatus", "2", "syncount", 1);
        DynamicObject obj = TestData.searchObject("so1");
        // The filter "1 or (2)" keeps u1 by number and 李四 by the 四 in the name, but not 王五. That
        // makes two needed rows, so syncount 1 gives 50.
        obj.set("datafilter", "{\"conditionList\":[{\"id\":\"1\",\"param\":\"user.number\",\"opt\":\"=\",\"value\":\"u1\"},"
                + "{\"id\":\"2\",\"param\":\"user.name\",\"opt\":\"like\",\"value\":\"四\"}],\"expression\":\"1 or (2)\"}");
        // The filter is set after searchObject already saved the row, so it is stored again before
        // the form loads the object by its pk.
        Store.save(obj);
        view = TestData.open("hrss_essynrunning", "recordId", record.getPkValue(), "searchobj", obj.getPkValue());
    }

    @Test
    @DisplayName("J6 each tick shows synced/needed rows until the record is done")
    void ticks() {
        ProgressBar bar = view.getControl("progressbarap");
        assertEquals(50, bar.tick());
        // Status "3" marks the record done. The next tick then reports 100, returns "success" and
        // closes the dialog.
        ESSynSchemeConfigHelp.getInstance().updateSynRecordStatus(record.getPkValue(), "3");
        assertEquals(100, bar.tick());
        assertEquals("success", view.getReturnData());
        assertTrue(view.isClosed());
        assertFalse(view.isVisible("btnok"));
    }

    @Test
    @DisplayName("J7 closing clears the data-changed flag")
    void close() {
        view.getModel().setDataChanged(true);
        view.close();
        assertFalse(view.getModel().isDataChanged());
    }
}
