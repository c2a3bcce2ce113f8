/*
 * Covers the custom-filter edit form: rebuilding rule previews on reopen, how the applicable type
 * drives the basedata field and the rows, the basedata F7 filter, and the add-item dialog and
 * row-link dialog that append or replace filter rows. addItem clicks the toolbar's additem and
 * returns the last form shown. row reads one filter row. RULE is a two-condition rule shared with
 * FilterItemListPluginTest.
 */
package kd.hrmp.hrss.formplugin.web.search.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.hr.filter.control.Condition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.hrmp.hrss.TestData;

class CustomFilterEditPluginTest {

    /**
     * There are two conditions on param number, greater than 10 and less than 20, joined by "1 or
     * 2". It previews as "number 大于 10 或 number 小于 20".
     */
    static final String RULE = "{\"conditionList\":[{\"id\":\"1\",\"param\":\"number\",\"opt\":\">\",\"value\":\"10\"},"
            + "{\"id\":\"2\",\"param\":\"number\",\"opt\":\"<\",\"value\":\"20\"}],\"expression\":\"1 or 2\"}";

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static FormView addItem(FormView view) {
        ((Toolbar) view.getControl("advcontoolbarap")).clickItem("additem");
        return Host.lastShown(view);
    }

    private static DynamicObject row(FormView view, int i) {
        return view.getModel().getEntryEntity("entryentity").get(i);
    }

    @Test
    @DisplayName("J136 reopening rebuilds the rule rows' preview text and leaves the form clean")
    void reopenRebuildsPreview() {
        FormView view = Host.open("hrss_customfilter");
        IDataModel m = view.getModel();
        m.setValue("type", "number");
        // createNewEntryRow returns the new row's index, so the rule is written to that row.
        m.setValue("filterrule", RULE, m.createNewEntryRow("entryentity"));
        // Row 0 is a rule row (filtertype "1") and row 1 a class-path row (filtertype "2", rule
        // "a.B").
        m.setValue("filtertype", "1", 0);
        m.setValue("filtertype", "2", m.createNewEntryRow("entryentity"));
        m.setValue("filterrule", "a.B", 1);
        view.invokeOperation("save");
        FormView again = Host.open("hrss_customfilter", m.getDataEntity().getPkValue());
        // Only rule rows get a preview on reopen. The class-path row stays "".
        assertEquals("number 大于 10 或 number 小于 20", row(again, 0).get("displayrule"));
        assertEquals("", row(again, 1).get("displayrule"));
        // Filling the previews on open must not mark the form changed.
        assertFalse(again.getModel().isDataChanged());
    }

    @Test
    @DisplayName("J137 changing the type sets basedata mandatory only for basedata and clears the rows")
    void typeChange() {
        FormView view = Host.open("hrss_customfilter");
        // The row created before the type change is expected to be cleared by it.
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("type", "basedata");
        BasedataEdit basedata = view.getControl("basedata");
        assertTrue(basedata.isMustInput());
        assertEquals(0, view.getModel().getEntryEntity("entryentity").size());
        view.getModel().setValue("type", "date");
        // Switching to a non-basedata type drops the requirement again.
        assertFalse(basedata.isMustInput());
    }

    @Test
    @DisplayName("J138 the basedata F7 is limited to the HR apps and the two fixed apps")
    void basedataF7() {
        FormView view = Host.open("hrss_customfilter");
        FormShowParameter p = ((BasedataEdit) view.getControl("basedata")).openF7().getFormShowParameter();
        String apps = (String) p.getCustomParam("bizappids");
        // bizappids must include the hrss app and both fixed app ids. The string is passed as the
        // assertion message to show what was found.
        assertTrue(apps.contains("\"hrss\"") && apps.contains("83bfebc8000037ac") && apps.contains("0efa1992000000ac"), apps);
        assertEquals("0QLCSO6KKZC9", p.getCustomParam("extCloudId"));
    }

    @Test
    @DisplayName("J139 [check] add item needs the type, and the basedata for type basedata")
    void addItemChecks() {
        FormView view = Host.open("hrss_customfilter");
        // The first click has no type and the second has type basedata but no basedata value. Each
        // gives its own tip, and no dialog opens.
        addItem(view);
        view.getModel().setValue("type", "basedata");
        addItem(view);
        assertEquals(List.of("请先选择“适用类型”。", "请先选择“基础资料”。"), view.getTips());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    @DisplayName("J140 add item opens the item dialog for the basedata and appends what it returns")
    void addItemAppendsRow() {
        // The entity-object record lets the basedata value "bos_user" resolve.
        TestData.save("bos_entityobject", "id", "bos_user", "number", "bos_user");
        FormView view = Host.open("hrss_customfilter");
        view.getModel().setValue("type", "basedata");
        view.getModel().setValue("basedata", "bos_user");
        FormView item = addItem(view);
        FormShowParameter p = item.getFormShowParameter();
        assertEquals("hrss_filteritem", p.getFormId());
        assertEquals("bos_user", p.getCustomParam("entityNumber"));
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        // The dialog is modal and its result comes back through the filterItemCallBack close
        // callback.
        assertEquals("filterItemCallBack", p.getCloseCallBack().getActionId());
        item.getModel().setValue("number", "c1");
        item.getModel().setValue("datafiltertype", "2");
        item.getModel().setValue("classpath", "a.B");
        item.getControl("btnok").click();
        DynamicObject r = row(view, 0);
        // A class-path item (type "2") is appended with its path as the rule and an empty preview.
        assertEquals(List.of("c1", "2", "a.B", ""), List.of(r.get("filternumber"), r.get("filtertype"), r.get("filterrule"), r.get("displayrule")));
    }

    @Test
    @DisplayName("J141 main path: add a rule item, save, reopen, edit it through the row's link")
    void editThroughLink() {
        FormView view = Host.open("hrss_customfilter");
        view.getModel().setValue("type", "number");
        FormView item = addItem(view);
        item.getModel().setValue("name", "区间");
        item.getModel().setValue("datafiltertype", "1");
        ((Condition) item.getControl("conditionap")).setValue(RULE);
        item.getControl("btnok").click();
        assertEquals("number 大于 10 或 number 小于 20", row(view, 0).get("displayrule"));
        view.invokeOperation("save");
        FormView again = Host.open("hrss_customfilter", view.getModel().getDataEntity().getPkValue());
        ((EntryGrid) again.getControl("entryentity")).clickHyperLink("filtername", 0);
        FormView edit = Host.lastShown(again);
        assertEquals("区间", edit.getModel().getValue("name").toString());
        assertEquals(RULE, ((Condition) edit.getControl("conditionap")).getValue());
        edit.getModel().setValue("name", "新区间");
        edit.getControl("btnok").click();
        // Editing through the link replaces the row in place; the name changes and the rule is
        // kept.
        assertEquals(1, again.getModel().getEntryEntity("entryentity").size());
        assertEquals("新区间", row(again, 0).getString("filtername"));
        assertEquals(RULE, row(again, 0).get("filterrule"));
    }
}
