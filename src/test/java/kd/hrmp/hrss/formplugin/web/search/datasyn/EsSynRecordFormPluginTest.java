/*
 * Exercises the sync-task form as it is opened from a scheme, with the scheme pk passed as a
 * custom parameter. It covers the form's defaults, the countdown label, the switch between planned
 * and run-now, the save checks, the scheduler plan created on save and its cancellation, and
 * closing without a prompt. in(minutes) builds plan times relative to now. Scheduler.runDue stands
 * for the clock reaching the plan time.
 */
package kd.hrmp.hrss.formplugin.web.search.datasyn;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Scheduler;
import host.SearchIndex;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.field.DateTimeEdit;
import kd.hrmp.hrss.TestData;

class EsSynRecordFormPluginTest {
    DynamicObject scheme;
    FormView view;

    @BeforeEach
    void open() {
        Host.reset();
        scheme = TestData.save("hrss_essyncscheme", "searchobj", TestData.searchObject("so1"));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hrss_essynrecord");
        // The custom parameter is what fills essyncschemeid_id on the new task.
        p.setCustomParam("essyncschemeid", scheme.getPkValue());
        view = Host.open(p);
    }

    /**
     * The extra 30 seconds keeps the whole-minute count steady while the test runs. For example,
     * in(26 * 60 + 7) is 1567.5 minutes ahead, and the label shows 1 day 2 hours 7 minutes, which
     * is 1567 minutes.
     */
    static Date in(long minutes) {
        return new Date(System.currentTimeMillis() + minutes * 60000 + 30000);
    }

    boolean mustInput() {
        return view.<DateTimeEdit>getControl("plansynctime").isMustInput();
    }

    @Test
    @DisplayName("J24 a new task is planned, not started, of its scheme")
    void defaults() {
        assertEquals("1", view.getModel().getValue("synstatus"));
        assertEquals("1", view.getModel().getValue("syntype"));
        assertEquals(scheme.getPkValue(), view.getModel().getValue("essyncschemeid_id"));
        // btncancelsync is hidden on a new task, and the plan time is required because planned is
        // the default.
        assertFalse(view.isVisible("btncancelsync"));
        assertTrue(mustInput());
    }

    @Test
    @DisplayName("J25 the label shows the time left")
    void timeLeft() {
        view.getModel().setValue("plansynctime", in(26 * 60 + 7));
        assertEquals("距离计划执行预计还有1天2时7分钟。", view.<Label>getControl("labelap").getText());
    }

    @Test
    @DisplayName("J26 run now makes the time optional and the task running")
    void runNow() {
        // Run now (radiogroupfield "2") makes the time optional, sets status "2" and hides
        // flexpanelap6. Switching back to "1" makes the time required again and keeps sync type
        // "1".
        view.getModel().setValue("radiogroupfield", "2");
        assertFalse(mustInput());
        assertEquals("2", view.getModel().getValue("synstatus"));
        assertFalse(view.isVisible("flexpanelap6"));
        view.getModel().setValue("radiogroupfield", "1");
        assertTrue(mustInput());
        assertEquals("1", view.getModel().getValue("syntype"));
    }

    @Test
    @DisplayName("J27 [check] a planned task needs its time")
    void timeMissing() {
        // With no plan time set, save stops at the required-field tip and nothing is stored.
        view.invokeOperation("save");
        assertEquals(List.of("请按要求填写“执行计划时间”。"), view.getTips());
        assertTrue(Store.query("hrss_essynrecord").isEmpty());
    }

    @Test
    @DisplayName("J28 [check] the planned time must be five minutes ahead")
    void timeTooSoon() {
        // in(2) is about 2.5 minutes ahead, which is under the five-minute minimum.
        view.getModel().setValue("plansynctime", in(2));
        view.invokeOperation("save");
        assertEquals(List.of("计划时间应大于当前时间五分钟以上"), view.getTips());
        assertTrue(Store.query("hrss_essynrecord").isEmpty());
    }

    @Test
    @DisplayName("J29 saving a planned task creates its plan, which syncs when due")
    void savePlanned() {
        // The user and the ES config are what let the due plan actually sync, giving one indexed
        // document.
        TestData.user("u1", "张三");
        TestData.save("hrcs_esconfig");
        view.getModel().setValue("plansynctime", in(60));
        view.invokeOperation("save");
        // The form returns a map with the new record's pkId and its synType, then closes.
        Object pk = ((Map<?, ?>) view.getReturnData()).get("pkId");
        assertEquals("1", ((Map<?, ?>) view.getReturnData()).get("synType"));
        assertTrue(view.isClosed());
        // in(61) is a minute past the planned in(60), so the plan counts as due and runs the sync.
        Scheduler.runDue(in(61));
        assertEquals("3", Store.load("hrss_essynrecord", pk).getString("synstatus"));
        assertEquals(1, SearchIndex.count("so1"));
    }

    @Test
    @DisplayName("J30 btncancelsync, Yes: the plan is removed and the task cancelled")
    void cancelPlan() {
        view.getModel().setValue("plansynctime", in(60));
        view.invokeOperation("save");
        Object pk = ((Map<?, ?>) view.getReturnData()).get("pkId");
        assertTrue(Scheduler.exists("hrss_es_" + pk));
        // The saved record is reopened so btncancelsync is available, since it is hidden on a new
        // task.
        FormView saved = Host.open("hrss_essynrecord", pk);
        saved.invokeOperation("btncancelsync");
        saved.answerConfirm(MessageBoxResult.Yes);
        assertFalse(Scheduler.exists("hrss_es_" + pk));
        assertEquals("4", Store.load("hrss_essynrecord", pk).getString("synstatus"));
        // After Yes the plan is gone, the status is "4", and the form returns "cancel" and closes.
        assertEquals("cancel", saved.getReturnData());
        assertTrue(saved.isClosed());
    }

    @Test
    @DisplayName("J31 btnclose closes without the unsaved-changes prompt")
    void close() {
        view.getModel().setValue("plansynctime", in(60));
        view.<Button>getControl("btnclose").click();
        assertTrue(view.isClosed());
        // btnclose closes without the prompt and also leaves the model unchanged-flagged, even
        // though a plan time was set.
        assertFalse(view.getModel().isDataChanged());
    }
}
