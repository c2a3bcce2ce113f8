/*
 * Drives the sync-scheme list through its environment checks, task creation, the run-now
 * confirmation and progress dialog, and its links to the ES config and the record list. Before
 * each test the host is reset and gets two users and one scheme for search object so1. list(es)
 * opens the list with row 0 selected, and optionally saves an hrcs_esconfig first so the ES
 * environment check passes. createTask opens the task form from the list, chooses run now and
 * saves, which leaves a confirmation pending on the list; the tests then answer it. Background
 * sync work is waited for with ThreadPools.awaitAll before results are read.
 */
package kd.hrmp.hrss.formplugin.web.search.datasyn;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.Dts;
import host.FormView;
import host.Host;
import host.SearchIndex;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.OpLogService;
import kd.bos.mvc.list.ListView;
import kd.bos.threads.ThreadPools;
import kd.hrmp.hrss.TestData;

class ESSynSchemeListPluginTest {
    DynamicObject scheme;

    @BeforeEach
    void reset() {
        Host.reset();
        TestData.user("u1", "张三");
        TestData.user("u2", "李四");
        scheme = TestData.save("hrss_essyncscheme", "searchobj", TestData.searchObject("so1"), "essynstatus", "3");
    }

    /**
     * Whether an hrcs_esconfig record exists is all that separates a passing ES check from the
     * "configure ES" tip.
     */
    ListView list(boolean es) {
        if (es) {
            TestData.save("hrcs_esconfig");
        }
        ListView list = Host.openList("hrss_essyncscheme");
        // Operations act on the selected row, and row 0 is the scheme saved in reset.
        list.selectRows(0);
        return list;
    }

    DynamicObject record(String status) {
        return TestData.save("hrss_essynrecord", "essyncschemeid", scheme, "synstatus", status, "syntype", "1");
    }

    /**
     * radiogroupfield "2" is the run-now choice, so the plan time is not required and save
     * succeeds without one.
     */
    FormView createTask(ListView list) {
        list.invokeOperation("createsyntask");
        FormView rec = Host.lastShown(list);
        rec.getModel().setValue("radiogroupfield", "2");
        rec.<Button>getControl("btnsave").click();
        return rec;
    }

    @Test
    @DisplayName("J14 the status column shows the latest record's status")
    void statusColumn() {
        TestData.save("hrss_essyncscheme", "searchobj", TestData.searchObject("so2"), "essynstatus", "3");
        record("4");
        // The scheme has a status 4 record and a later status 5 record. The column shows "5", so
        // the newest record decides the column.
        TestData.save("hrss_essynrecord", "essyncschemeid", scheme, "synstatus", "5", "plansynctime", new java.util.Date());
        ListView list = list(false);
        assertEquals("5", list.getCellValue(0, "essynstatus"));
        // The second scheme has no records, so its cell is empty.
        assertEquals("", list.getCellValue(1, "essynstatus"));
    }

    @Test
    @DisplayName("J15 [check] createsyntask without ES config or with DTS off")
    void environmentChecks() {
        ListView list = list(false);
        list.invokeOperation("createsyntask");
        // The first call runs with DTS on and no ES config, and gets the ES tip. The second runs
        // with DTS off and still no ES config, and gets the DTS tip. So the DTS check is made
        // before the ES check.
        Dts.setEnabled(false);
        list.invokeOperation("createsyntask");
        assertEquals(List.of("请配置ES环境后，再执行数据同步。", "请启用DTS后再执行数据同步。"), list.getTips());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    @DisplayName("J16 [check] createsyntask while a task is not started or running")
    void openTaskBlocks() {
        DynamicObject r = record("1");
        ListView list = list(true);
        list.invokeOperation("createsyntask");
        // The record is saved as status 2, so the second call hits the "already syncing" tip
        // instead of the "not started" one. Both tips are prefixed with the search object's name.
        r.set("synstatus", "2");
        Store.save(r);
        list.invokeOperation("createsyntask");
        assertEquals(List.of("so1当前存在状态为未开始的同步任务，无需重复创建同步任务。", "so1正在数据同步中，无需重复创建同步任务。"),
                list.getTips());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    @DisplayName("J17 J18 J19 J21 run now: task form, confirm, running dialog, sync done")
    void runNow() throws InterruptedException {
        ListView list = list(true);
        FormView rec = createTask(list);
        assertEquals("同步任务", rec.getCaption());
        // Saving closes the task form and leaves a confirmation on the list whose Yes button is
        // captioned for running the sync now.
        assertTrue(rec.isClosed());
        assertEquals("立即同步", list.getConfirms().get(0).buttonCaptions().get(MessageBoxResult.Yes.getValue()));
        // Answering Yes opens the running dialog. awaitAll must come before any reads, or the
        // scheme status, record status and index count could still be unchanged.
        list.answerConfirm(MessageBoxResult.Yes);
        FormView run = Host.lastShown(list);
        ThreadPools.awaitAll();
        assertEquals("3", Store.load("hrss_essyncscheme", scheme.getPkValue()).getString("essynstatus"));
        assertEquals(100, run.<ProgressBar>getControl("progressbarap").tick());
        assertEquals("3", Store.query("hrss_essynrecord").get(0).getString("synstatus"));
        // Two documents are indexed for so1, the same as the number of users saved in reset.
        assertEquals(2, SearchIndex.count("so1"));
        assertEquals(List.of("数据同步已完成。"), list.getSuccessMessages());
        // A completed sync writes exactly one operation log entry.
        assertEquals(1, OpLogService.LOGS.size());
    }

    @Test
    @DisplayName("J20 answering Cancel deletes the new task")
    void cancelDeletes() {
        ListView list = list(true);
        createTask(list);
        assertEquals(1, Store.query("hrss_essynrecord").size());
        // The task record exists once the form is saved. Cancel on the confirmation deletes it
        // again.
        list.answerConfirm(MessageBoxResult.Cancel);
        assertTrue(Store.query("hrss_essynrecord").isEmpty());
    }

    @Test
    @DisplayName("J18 a planned task refreshes the list, whose status column then shows its record")
    void plannedRefresh() {
        ListView list = list(true);
        assertEquals("", list.getCellValue(0, "essynstatus"));
        list.invokeOperation("createsyntask");
        FormView rec = Host.lastShown(list);
        // The plan time is one hour ahead, which passes the form's five-minute rule. Saving a
        // planned task refreshes the list, so the cell changes from "" to the record's status "1".
        rec.getModel().setValue("plansynctime", new java.util.Date(System.currentTimeMillis() + 3600000));
        rec.<Button>getControl("btnsave").click();
        assertEquals("1", list.getCellValue(0, "essynstatus"));
    }

    @Test
    @DisplayName("J21 a failed sync shows its tip")
    void syncFails() throws InterruptedException {
        ListView list = list(true);
        createTask(list);
        // The ES config is deleted after the task is created but before Yes, so the checks have
        // passed and only the sync itself fails.
        Store.delete("hrcs_esconfig", Store.query("hrcs_esconfig").get(0).getPkValue());
        list.answerConfirm(MessageBoxResult.Yes);
        ThreadPools.awaitAll();
        // The dialog's progress bar is ticked before the tips are read, because the failure tip is
        // only asserted after a tick.
        Host.lastShown(list).<ProgressBar>getControl("progressbarap").tick();
        assertEquals(List.of("数据同步失败。"), list.getTips());
    }

    @Test
    @DisplayName("J22 donothing_esconfig opens the ES config")
    void esConfig() {
        ListView list = list(true);
        list.invokeOperation("donothing_esconfig");
        BillShowParameter p = (BillShowParameter) Host.lastShownParameter(list);
        assertEquals(Store.query("hrcs_esconfig").get(0).getPkValue(), p.getPkId());
        // The ES config form is opened by the config's pk and carries hrssEsSynFlag "1".
        assertEquals("1", p.getCustomParam("hrssEsSynFlag"));
    }

    @Test
    @DisplayName("J23 viewallrecord opens the record list as a lookup")
    void viewAll() {
        ListView list = list(false);
        list.invokeOperation("viewallrecord");
        ListShowParameter p = (ListShowParameter) Host.lastShownParameter(list);
        assertEquals("hrss_essynrecord", p.getBillFormId());
        assertTrue(p.isLookUp());
    }
}
