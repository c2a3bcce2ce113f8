/*
 * Tests the search-range form shown as a child of a search-scene form, with custom parameters
 * searchobj, status and an optional model JSON. It covers view status, filling the form from a
 * model, confirming a range-type switch, the toolbar checks, field ranges chosen from a
 * field/label tree, entity ranges picked from join entities, the searchmode options, and saving.
 * Saving does not return data through a callback; it writes the range into the parent view's page
 * cache. The helpers create rows, click toolbar items, list rangenumber values and find the join
 * entity with alias user.
 */
package kd.hrmp.hrss.formplugin.web.search.scene;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.FormView;
import host.Host;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.hrmp.hrss.TestData;

class SearchRangeEditTest {
    private static final String E = "rangeentryentity";
    private DynamicObject so;

    @BeforeEach
    void reset() {
        Host.reset();
        so = TestData.searchObject("so");
    }

    /**
     * The form is opened through a parent so the parent's page cache and confirmations exist. The
     * helper returns the child form.
     */
    private FormView range(String status, String model) {
        FormView parent = Host.open("hrss_searchscene");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hrss_searchrange");
        p.setCustomParam("searchobj", so.getPkValue().toString());
        p.setCustomParam("status", status);
        p.setCustomParam("model", model);
        parent.showForm(p);
        return parent.getLastShown();
    }

    /**
     * The helper returns the new row's index so callers can set more fields on that row.
     */
    private static int row(FormView r, String rangeNumber, String mode) {
        int i = r.getModel().createNewEntryRow(E);
        r.getModel().setValue("rangenumber", rangeNumber, i);
        r.getModel().setValue("searchmode", mode, i);
        return i;
    }

    private static void item(FormView r, String item) {
        ((Toolbar) r.getControl("advcontoolbarap")).clickItem(item);
    }

    private static List<String> numbers(FormView r) {
        return r.getModel().getEntryEntity(E).stream().map(d -> d.getString("rangenumber")).toList();
    }

    /**
     * This is the pk of the join entity with alias user, used as the picked entity and as the
     * saved searchobjentity.
     */
    private Object joinEntity() {
        return TestData.pk("hrss_schobjjoinentity", "entityalias", "user");
    }

    @Test
    @DisplayName("J59 btnclose1 only in VIEW, which also sets the view status")
    void viewStatus() {
        assertFalse(range("EDIT", null).isVisible("btnclose1"));
        FormView r = range("VIEW", null);
        assertTrue(r.isVisible("btnclose1"));
        // VIEW both shows btnclose1 and sets the form's status to VIEW.
        assertEquals(OperationStatus.VIEW, r.getFormShowParameter().getStatus());
    }

    @Test
    @DisplayName("J60 a model fills header and rows, fields looked up by alias, not dirty")
    void openWithModel() {
        // rangeType "1" is a field range, with a localized name and prompt and one entry whose
        // rangeNumber is a field alias.
        FormView r = range("EDIT", "{\"rangeType\":\"1\",\"name\":{\"zh_CN\":\"n\"},\"inputPrompt\":{\"zh_CN\":\"p\"},"
                + "\"rangeEntityList\":[{\"rangeNumber\":\"user.number\",\"displayName\":\"number\",\"searchMode\":\"1\"}]}");
        IDataModel m = r.getModel();
        assertEquals("1", m.getValue("rangetype"));
        assertEquals("n", m.getValue("name").toString());
        // The row's searchobjfield is resolved from the alias in rangeNumber.
        assertEquals("user.number", ((DynamicObject) m.getValue("searchobjfield", 0)).getString("fieldalias"));
        assertEquals("1", m.getValue("searchmode", 0));
        // Field-range rows keep searchmode editable, unlike entity-range rows.
        assertTrue(r.isEnabled("searchmode", 0));
        // Loading the model must not mark the form changed.
        assertFalse(m.isDataChanged());
    }

    @Test
    @DisplayName("J61 changing rangetype asks; Cancel restores it, Yes clears the rows")
    void switchRangeType() {
        FormView r = range("EDIT", null);
        r.getModel().setValue("rangetype", "1");
        row(r, "user.number", "1");
        // Changing the type while a row exists asks first. Cancel puts back "1" and leaves no
        // pending confirmation.
        r.getModel().setValue("rangetype", "2");
        assertEquals("切换范围类型后，分录内容将被清空，确定切换吗？", r.getConfirms().get(0).message());
        r.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("1", r.getModel().getValue("rangetype"));
        assertTrue(r.getConfirms().isEmpty());
        r.getModel().setValue("rangetype", "2");
        // Yes keeps the new type and empties the rows.
        r.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, r.getModel().getEntryRowCount(E));
    }

    @Test
    @DisplayName("J62 [check] newrange/newentry without rangetype give a tip; newentry still adds its row")
    void needsRangeType() {
        FormView r = range("EDIT", null);
        item(r, "newrange");
        item(r, "newentry");
        assertEquals(List.of("请先填写“范围类型”。", "请先填写“范围类型”。"), r.getTips());
        assertTrue(r.getShownForms().isEmpty());
        // Both clicks give the same tip and open nothing, yet newentry still adds its row.
        assertEquals(1, r.getModel().getEntryRowCount(E));
    }

    @Test
    @DisplayName("J63 field ranges: the field/label tree adds checked and removes unchecked rows, blank ones and the last field too")
    void fieldRanges() {
        // A label node's id is "label_" followed by the hrcs_label pk. The label is for entity
        // bos_user with labeltype 10.
        String label = "label_" + TestData.save("hrcs_label", "name", "L", "labeltype", "10", "entitynumber", "bos_user").getPkValue();
        FormView r = range("EDIT", null);
        r.getModel().setValue("rangetype", "1");
        // The two blank rows from newentry are gone after the tree dialog returns, as the expected
        // list contains only the three checked nodes.
        item(r, "newentry");
        item(r, "newentry");
        item(r, "newrange");
        FormView d = r.getLastShown();
        // searchRangePage "1" tells the tree dialog it was opened for a search range.
        assertEquals("1", d.getFormShowParameter().getCustomParam("searchRangePage"));
        ((TreeView) d.getControl("tv_fields")).check("user.number", "user.name");
        ((TreeView) d.getControl("treeviewap")).check(label);
        d.getControl("btnok").click();
        assertEquals(List.of("user.number", "user.name", label), numbers(r));
        item(r, "newrange");
        d = r.getLastShown();
        ((TreeView) d.getControl("tv_fields")).uncheck("user.number");
        d.getControl("btnok").click();
        assertEquals(List.of("user.name", label), numbers(r));
        item(r, "newrange");
        d = r.getLastShown();
        ((TreeView) d.getControl("tv_fields")).uncheck("user.name");
        d.getControl("btnok").click();
        assertEquals(List.of(label), numbers(r));
    }

    @Test
    @DisplayName("J64 entity ranges: the picked join entities replace the rows, word/phrase, locked")
    void entityRanges() {
        FormView r = range("EDIT", null);
        r.getModel().setValue("rangetype", "2");
        // The existing row "x" is replaced by the picked join entity.
        row(r, "x", "3");
        item(r, "newrange");
        Host.pickRows(r.getLastShown(), joinEntity());
        assertEquals(List.of("user"), numbers(r));
        assertEquals("人员", r.getModel().getValue("displayname", 0));
        // The picked entity gets the join entity's display name and searchmode "3", and searchmode
        // is locked.
        assertEquals("3", r.getModel().getValue("searchmode", 0));
        assertFalse(r.isEnabled("searchmode", 0));
    }

    @Test
    @DisplayName("J65 the searchmode items follow the first chosen mode")
    void searchModeItems() {
        FormView r = range("EDIT", null);
        row(r, "a", "");
        row(r, "b", "");
        EntryGrid g = r.getControl(E);
        g.clickCell("searchmode", 0);
        // With no mode chosen on any row, the combo offers 3 items.
        assertEquals(3, ((ComboEdit) r.getControl("searchmode")).getComboItems().size());
        r.getModel().setValue("searchmode", "3", 0);
        g.clickCell("searchmode", 1);
        // Once row 0 has mode "3", row 1's combo offers only "3".
        assertEquals(List.of("3"), ((ComboEdit) r.getControl("searchmode")).getComboItems().stream().map(ComboItem::getValue).toList());
    }

    @Test
    @DisplayName("J66 [check] dosave with missing data gives the verification tip and stays open")
    void saveChecks() {
        FormView r = range("EDIT", null);
        r.getControl("btnok").click();
        // A single tip lists every missing header field and then the missing range rows.
        assertEquals(List.of("请填写“范围类型”、“名称”、“输入提示”。请添加搜索范围。"), r.getTips());
        assertFalse(r.isClosed());
    }

    @Test
    @DisplayName("J67 dosave hands the range to the parent's page cache and closes")
    void saveHandsBack() {
        FormView r = range("EDIT", null);
        IDataModel m = r.getModel();
        m.setValue("rangetype", "2");
        m.setValue("name", "n");
        m.setValue("inputprompt", "p");
        // The join entity is set on the row index returned by row(), which the test also gives
        // rangenumber "user" and mode "3".
        m.setValue("searchobjentity", joinEntity(), row(r, "user", "3"));
        m.setValue("displayname", "人员", 0);
        r.getControl("btnok").click();
        // The saved range is JSON stored under returnData in the parent's page cache.
        JSONObject data = JSON.parseObject(r.getParentView().getPageCache().get("returnData"));
        // The keys read back are the range type, entity pk, display name, mode and range number,
        // in that order.
        assertEquals(List.of("2", joinEntity().toString(), "人员", "3", "user"), Stream.of("searchinfotype", "searchobjentity",
                "entityorfield", "searchmode", "rangenumber").map(data::getString).toList());
        assertTrue(r.isClosed());
    }
}
