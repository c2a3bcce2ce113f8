/*
 * Exercises the hrss_searchscene edit form through the host harness. Each test opens the form,
 * picks a search object, checks tree nodes to build scene rows, then clicks toolbar items, fills
 * dialogs or saves, and asserts on visible controls, entry rows, tips and the store. The helpers
 * share one flow: scene opens a new form numbered s1 with the search object from reset, and tree
 * node ids are built from stored primary keys looked up by alias. reopen saves first so the
 * open-time logic runs against stored data. The fields so and label are rebuilt before every test.
 */
package kd.hrmp.hrss.formplugin.web.search.scene;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.hrmp.hrss.TestData;

class SearchSceneEditTest {
    /**
     * S is the form under test. Q holds the query field records whose primary keys make up the
     * field node ids.
     */
    private static final String S = "hrss_searchscene", Q = "hrss_schobjqueryfield";
    /**
     * so is the search object every scene picks. label is the primary key, as a string, of a label
     * on bos_user; it appears in node ids as "label_" + label and as "user." + label.
     */
    private DynamicObject so;
    private String label;

    @BeforeEach
    void reset() {
        // Reset comes first, so the fixtures saved below are the ones every test starts from.
        Host.reset();
        so = TestData.searchObject("so");
        // The label's number lb and name 标签1 come back later as a scene row's fieldnumber and as a
        // filter row's fieldname.
        label = TestData.save("hrcs_label", "number", "lb", "name", "标签1", "labeltype", "10", "entitynumber", "bos_user").getPkValue().toString();
    }

    /**
     * The primary key is looked up by alias, so tests never hardcode generated keys; alias
     * user.name gives "field_" followed by that record's key.
     */
    private static String field(String alias) {
        return "field_" + TestData.pk(Q, "fieldalias", alias);
    }

    /**
     * The number is set before searchobj. Picking the object on a fresh form builds the tree
     * without a confirm (firstPick), so nodes can be checked right away.
     */
    private FormView scene(String... aliases) {
        FormView v = Host.open(S);
        v.getModel().setValue("number", "s1");
        v.getModel().setValue("searchobj", so.getPkValue());
        for (String a : aliases) {
            // Each check appends a sceneentryentity row, so rows follow the argument order:
            // scene("user.number", "user.name") puts number at row 0 and name at row 1.
            tree(v, "treeviewap").check(field(a));
        }
        return v;
    }

    private static TreeView tree(FormView v, String key) {
        return v.getControl(key);
    }

    private static Object val(FormView v, String key, int row) {
        return v.getModel().getValue(key, row);
    }

    private static int rows(FormView v, String entry) {
        return v.getModel().getEntryRowCount(entry);
    }

    private static void item(FormView v, String toolbar, String item) {
        ((Toolbar) v.getControl(toolbar)).clickItem(item);
    }

    private static String tab(FormView v) {
        return ((Tab) v.getControl("tabap")).getCurrentTab();
    }

    /**
     * Saving first gives the record a key. The returned view is a new form loaded from the store,
     * and the old view is not used again.
     */
    private static FormView reopen(FormView v) {
        v.invokeOperation("save");
        return Host.open(S, v.getModel().getDataEntity().getPkValue());
    }

    @Test
    @DisplayName("J36 open a scene: field/label tree built, used fields checked; no search object: panels reversed; label service failure")
    void treeOnOpen() {
        // The reopened scene has a search object, so the advanced panel is visible and
        // flexpanelap6 hidden; a fresh form without one reverses both.
        FormView v = reopen(scene("user.name"));
        assertTrue(v.isVisible("advconap"));
        assertFalse(v.isVisible("flexpanelap6"));
        assertNotNull(tree(v, "treeviewap").getNode("entity_" + TestData.pk("hrss_schobjjoinentity", "entityalias", "user")));
        assertNotNull(tree(v, "treeviewap").getNode("label_" + label));
        // After reopening only the field already used by a row is checked; the entity and label
        // nodes exist but stay unchecked.
        assertEquals(List.of(field("user.name")), tree(v, "treeviewap").getTreeState().getCheckedNodeIds());
        v = Host.open(S);
        assertFalse(v.isVisible("advconap"));
        assertTrue(v.isVisible("flexpanelap6"));
        // Pointing the join entity at a missing entity number makes the next searchobj pick fail
        // with a KDBizException that names nosuch.
        DynamicObject main = Store.load("hrss_schobjjoinentity", TestData.pk("hrss_schobjjoinentity", "entityalias", "user"));
        main.set("entitynumber", "nosuch");
        Store.save(main);
        // v is reassigned above, so the model is copied into a local that the lambda can capture.
        IDataModel m = v.getModel();
        assertEquals("实体不存在：nosuch", assertThrows(KDBizException.class, () -> m.setValue("searchobj", so.getPkValue())).getMessage());
    }

    @Test
    @DisplayName("J37 open: rows refreshed from the search object, vanished fields dropped, not dirty")
    void rowsRefreshed() {
        FormView v = scene("user.number", "user.name");
        IDataModel m = v.getModel();
        // Row 0 is given a stale fieldnumber so that the reopen has to restore user.number from
        // the search object.
        m.setValue("fieldnumber", "old", 0);
        m.setValue("rangenumber", "user.number,user.name", m.createNewEntryRow("searchentryentity"));
        m.setValue("searchinfotype", "1", 0);
        // Two filter rows follow. Row 0 is bound to the user.number field. Row 1 is a label row
        // with default view id "user." + label and display text x, which the reopen replaces with
        // 标签1.
        m.setValue("searchobjfield", TestData.pk(Q, "fieldalias", "user.number"), m.createNewEntryRow("filterentryentity"));
        m.setValue("labeltype", "1", m.createNewEntryRow("filterentryentity"));
        m.setValue("fieldtype", "label", 1);
        m.setValue("labeldefaultviewid", "user." + label, 1);
        m.setValue("labeldefaultview", "x", 1);
        v.invokeOperation("save");
        // Deleting the user.name query field after the save leaves the second scene row pointing
        // at a field that no longer exists, so the reopen keeps only one row.
        Store.delete(Q, TestData.pk(Q, "fieldalias", "user.name"));
        v = Host.open(S, m.getDataEntity().getPkValue());
        assertEquals(1, rows(v, "sceneentryentity"));
        assertEquals("user.number", val(v, "fieldnumber", 0));
        assertEquals("number", val(v, "entityorfield", 0));
        assertEquals("number", val(v, "fieldname", 0));
        assertEquals("全量标签", val(v, "fieldname", 1));
        assertEquals("标签1", val(v, "labeldefaultview", 1));
        // Refreshing rows on open must not leave the model dirty.
        assertFalse(v.getModel().isDataChanged());
    }

    @Test
    @DisplayName("J38 gptprompt shown and mandatory only when the platform GPT is enabled")
    void gptPrompt() {
        FormView v = Host.open(S);
        assertTrue(v.isVisible("nextstepbtn"));
        // A fresh form is on the first tab, so only the next step button shows.
        assertFalse(v.isVisible("laststepbtn") || v.isVisible("bar_save") || v.isVisible("flexlabelap"));
        assertFalse(v.isVisible("gptprompt"));
        // Both enablegpt and bosgpt are set. The form is opened again because the earlier view was
        // set up before this config existed.
        TestData.save("hrss_gptconfig", "enablegpt", true, "bosgpt", true);
        v = Host.open(S);
        assertTrue(v.isVisible("gptprompt"));
        assertTrue(((FieldEdit) v.getControl("gptprompt")).isMustInput());
    }

    @Test
    @DisplayName("J39 the first pick of searchobj builds the tree without asking")
    void firstPick() {
        FormView v = Host.open(S);
        assertTrue(tree(v, "treeviewap").getRoots().isEmpty());
        v.getModel().setValue("searchobj", so.getPkValue());
        // Node "1" is the root, and its text is the search object's name, so.
        assertEquals("so", tree(v, "treeviewap").getNode("1").getText());
        assertTrue(v.getConfirms().isEmpty());
    }

    @Test
    @DisplayName("J40 switching searchobj asks; Cancel restores it, Yes clears the entries")
    void switchSearchObject() {
        FormView v = scene("user.name");
        Object other = TestData.searchObject("so2").getPkValue();
        // A second pick while rows exist asks for confirmation instead of applying at once.
        v.getModel().setValue("searchobj", other);
        assertEquals("切换搜索对象后，搜索字段、精准搜索项目、二次过滤条件将被清空，确定切换吗？", v.getConfirms().get(0).message());
        // Cancel puts the previous object back and keeps the single scene row.
        v.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(so.getPkValue(), ((DynamicObject) v.getModel().getValue("searchobj")).getPkValue());
        assertEquals(1, rows(v, "sceneentryentity"));
        // The same switch is repeated and answered Yes, which clears the scene rows.
        v.getModel().setValue("searchobj", other);
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, rows(v, "sceneentryentity"));
    }

    @Test
    @DisplayName("J41 Enter in the tree search focuses the matches in turn, wrapping")
    void treeSearch() {
        // No node is checked. The text n matches the user.number and user.name nodes, and each
        // Enter moves focus to the next match: number, then name, then back to number.
        FormView v = scene();
        List<Object> focused = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ((Search) v.getControl("searchap")).enter("n");
            focused.add(tree(v, "treeviewap").getTreeState().getFocusNode().get("id"));
        }
        assertEquals(List.of(field("user.number"), field("user.name"), field("user.number")), focused);
    }

    @Test
    @DisplayName("J42 [check] a tree search without match gives a tip")
    void treeSearchNoMatch() {
        FormView v = scene();
        ((Search) v.getControl("searchap")).enter("zz");
        // No node matches zz, so exactly one tip is shown and no focus is asserted.
        assertEquals(List.of("搜索不到符合条件的数据。"), v.getTips());
    }

    @Test
    @DisplayName("J43 checking/unchecking tree nodes adds/removes scene rows")
    void checkNodes() {
        FormView v = scene("user.number");
        // Checking the label node appends row 1, with the label number lb as fieldnumber and label
        // as searchfieldtype.
        tree(v, "treeviewap").check("label_" + label);
        assertEquals("user.number", val(v, "fieldnumber", 0));
        assertEquals("lb", val(v, "fieldnumber", 1));
        assertEquals("label", val(v, "searchfieldtype", 1));
        // Unchecking removes only that field's row; the label row remains.
        tree(v, "treeviewap").uncheck(field("user.number"));
        assertEquals(List.of("lb"), v.getModel().getEntryEntity("sceneentryentity").stream().map(r -> r.getString("fieldnumber")).toList());
    }

    @Test
    @DisplayName("J44 [check] next step without scene fields gives a tip and stays")
    void nextNeedsFields() {
        FormView v = scene();
        // With no checked fields the step is refused with a tip, and the tab stays on baseinfo.
        item(v, "tbmain", "nextstepbtn");
        assertEquals(List.of("搜索列表字段不允许为空，请先勾选搜索列表字段后再点下一步。"), v.getTips());
        assertEquals("baseinfo", tab(v));
    }

    @Test
    @DisplayName("J45 next step moves tab by tab, status A, display copies set")
    void nextStep() {
        FormView v = scene("user.number");
        // The first step moves to searchpro, sets status A and copies number s1 into disnumber.
        item(v, "tbmain", "nextstepbtn");
        assertEquals("searchpro", tab(v));
        assertEquals("A", v.getModel().getValue("status"));
        assertEquals("s1", v.getModel().getValue("disnumber"));
        // The number is changed and the dirty flag cleared, so the asserts below show that the
        // next step copies s2 into disnumber without marking the model dirty.
        v.getModel().setValue("number", "s2");
        v.getModel().setDataChanged(false);
        item(v, "tbmain", "nextstepbtn");
        assertEquals("secondfilter", tab(v));
        assertEquals("s2", v.getModel().getValue("disnumber"));
        assertFalse(v.getModel().isDataChanged());
        // On the last tab the next button is hidden and save is shown.
        assertFalse(v.isVisible("nextstepbtn"));
        assertTrue(v.isVisible("bar_save"));
    }

    @Test
    @DisplayName("J46 last step moves back with the buttons of each tab")
    void lastStep() {
        FormView v = scene("user.number");
        ((Tab) v.getControl("tabap")).select("secondfilter");
        item(v, "tbmain", "laststepbtn");
        assertEquals("searchpro", tab(v));
        assertTrue(v.isVisible("nextstepbtn") && v.isVisible("laststepbtn"));
        item(v, "tbmain", "laststepbtn");
        assertEquals("baseinfo", tab(v));
        assertFalse(v.isVisible("laststepbtn"));
    }

    /**
     * Fills the range dialog with rangetype 2, a name and a prompt, then confirms with OK. A range
     * row is added only when the dialog has none, so an edit reuses the row passed in.
     */
    private static void fillRange(FormView r, String name) {
        IDataModel m = r.getModel();
        m.setValue("rangetype", "2");
        m.setValue("name", name);
        m.setValue("inputprompt", "p");
        if (m.getEntryRowCount("rangeentryentity") == 0) {
            int i = m.createNewEntryRow("rangeentryentity");
            m.setValue("rangenumber", "user", i);
            m.setValue("displayname", "人员", i);
            m.setValue("searchmode", "3", i);
        }
        r.getControl("btnok").click();
    }

    @Test
    @DisplayName("J47 newrange opens the range dialog; its data becomes a new range row")
    void newRange() {
        FormView v = scene();
        item(v, "advcontoolbarap", "newrange");
        FormView r = v.getLastShown();
        // The dialog receives the search object's key as a string custom parameter.
        assertEquals(so.getPkValue().toString(), r.getFormShowParameter().getCustomParam("searchobj"));
        fillRange(r, "r1");
        assertTrue(r.isClosed());
        // The new row takes searchinfotype from rangetype 2, rangenumber from the dialog row,
        // entityorfield from its displayname and searchdisplayname from name.
        assertEquals("2", val(v, "searchinfotype", 0));
        assertEquals("user", val(v, "rangenumber", 0));
        assertEquals("人员", val(v, "entityorfield", 0));
        assertEquals("r1", v.getModel().getValue("searchdisplayname").toString());
    }

    @Test
    @DisplayName("J48 the range link opens the dialog with the row; its data overwrites the row")
    void editRange() {
        FormView v = scene();
        item(v, "advcontoolbarap", "newrange");
        fillRange(v.getLastShown(), "r1");
        ((EntryGrid) v.getControl("searchentryentity")).clickHyperLink("searchdisplayname", 0);
        FormView r = v.getLastShown();
        assertEquals("user", r.getModel().getValue("rangenumber", 0));
        assertNotNull(r.getModel().getValue("searchobjentity", 0));
        fillRange(r, "r2");
        // Confirming the edit overwrites the row instead of adding one: the count stays 1 and the
        // name becomes r2.
        assertEquals(1, rows(v, "searchentryentity"));
        assertEquals("r2", v.getModel().getValue("searchdisplayname").toString());
    }

    /**
     * nodes must hold at least one element. nodes[0] is a field alias checked in tv_fields, where
     * nodes use bare aliases rather than the "field_" ids, or empty to skip. nodes[1] is a label
     * key checked in treeviewap; without it node "0" is checked.
     */
    private static FormView filterDialog(FormView v, String radio, String... nodes) {
        item(v, "advcontoolbarap11", "filternewentry");
        FormView d = v.getLastShown();
        d.getModel().setValue("radiogroupfield", radio);
        if (!nodes[0].isEmpty()) {
            tree(d, "tv_fields").check(nodes[0]);
        }
        // Radio 1 with node "0" produces the 全量标签 row seen in allLabelsOnce and defaultViewLabels.
        tree(d, "treeviewap").check(nodes.length > 1 ? nodes[1] : "0");
        d.getControl("btnok").click();
        return d;
    }

    @Test
    @DisplayName("J49 filternewentry: checked fields and labels become filter rows; chosen labels come back checked")
    void filterNewEntry() {
        FormView v = scene();
        // Radio 2 with the field user.number and the label gives a field row at 0 and a label row
        // at 1.
        FormView d = filterDialog(v, "2", "user.number", label);
        assertEquals("搜索字段", d.getCaption());
        assertEquals("user.number", ((DynamicObject) val(v, "searchobjfield", 0)).getString("fieldalias"));
        assertEquals("number", val(v, "fieldname", 0));
        // The label row takes labeltype 2 from the radio and labelentity user from the label's
        // entity.
        assertEquals("2", val(v, "labeltype", 1));
        assertEquals("user", val(v, "labelentity", 1));
        assertEquals("标签1", val(v, "fieldname", 1));
        // Opening the dialog again shows the label already chosen as checked.
        item(v, "advcontoolbarap11", "filternewentry");
        assertEquals(List.of(label), tree(v.getLastShown(), "treeviewap").getTreeState().getCheckedNodeIds());
    }

    @Test
    @DisplayName("J50 [check] all labels chosen twice, the first time alone, gives a tip and one 全量标签 row")
    void allLabelsOnce() {
        FormView v = scene();
        // The first call adds the 全量标签 row alone. The second also picks user.number, so its field
        // row is added, 全量标签 is refused with a tip, and the total is 2 rows.
        filterDialog(v, "1", "");
        filterDialog(v, "1", "user.number");
        assertEquals(List.of("已配置全量标签为二次过滤条件，无需重复配置。"), v.getTips());
        assertEquals(2, rows(v, "filterentryentity"));
        assertEquals("全量标签", val(v, "fieldname", 0));
    }

    @Test
    @DisplayName("J49 labels picked without a field add label rows")
    void labelsWithoutField() {
        FormView v = scene();
        filterDialog(v, "2", "", label);
        assertEquals(1, rows(v, "filterentryentity"));
        assertEquals("标签1", val(v, "fieldname", 0));
    }

    @Test
    @DisplayName("J51 labeldefaultview picks labels for the 全量标签 row; clearing it clears the ids")
    void defaultViewLabels() {
        FormView v = scene();
        filterDialog(v, "1", "user.number");
        ((EntryGrid) v.getControl("filterentryentity")).clickRow(1);
        v.getControl("labeldefaultview").click();
        FormView d = v.getLastShown();
        // Picker nodes are the entity and label key joined by a dot, matching what lands in
        // labeldefaultviewid.
        tree(d, "tv_fields").check("user." + label);
        d.getControl("btnok").click();
        assertEquals("标签1", val(v, "labeldefaultview", 1));
        assertEquals("user." + label, val(v, "labeldefaultviewid", 1));
        // Clearing the display text also clears the stored ids.
        v.getModel().setValue("labeldefaultview", "", 1);
        assertEquals("", val(v, "labeldefaultviewid", 1));
    }

    @Test
    @DisplayName("J52 the filter field F7 hides used fields and .id aliases")
    void filterFieldF7() {
        FormView v = scene();
        // A user.id field is added to show that .id aliases are hidden. user.number is used by row
        // 0, which leaves only user.name.
        TestData.save(Q, "searchobj", so, "fieldalias", "user.id");
        IDataModel m = v.getModel();
        m.setValue("searchobjfield", TestData.pk(Q, "fieldalias", "user.number"), m.createNewEntryRow("filterentryentity"));
        // openF7(0) opens the picker for row 0, and its list parameter is then opened as a list to
        // read which records it offers.
        ListShowParameter p = (ListShowParameter) ((BasedataEdit) v.getControl("searchobjfield")).openF7(0).getFormShowParameter();
        assertEquals(List.of("user.name"), TestData.column(Host.openList(p), "fieldalias"));
    }

    @Test
    @DisplayName("J53 the custom filter F7 follows the row's field type, single select")
    void customFilterF7() {
        FormView v = scene();
        // Custom filters of types number and amount exist. The row's money field type admits only
        // the amount one, a.
        TestData.save("hrss_customfilter", "number", "n", "type", "number");
        TestData.save("hrss_customfilter", "number", "a", "type", "amount");
        v.getModel().setValue("fieldtype", "money", v.getModel().createNewEntryRow("filterentryentity"));
        ListShowParameter p = (ListShowParameter) ((BasedataEdit) v.getControl("customfilter")).openF7(0).getFormShowParameter();
        assertFalse(p.isMultiSelect());
        assertEquals(List.of("a"), TestData.column(Host.openList(p), "number"));
    }

    @Test
    @DisplayName("J54 the search page F7 hides pages of other scenes")
    void searchPageF7() {
        Object p1 = TestData.save("hrss_searchpage", "number", "p1").getPkValue();
        TestData.save("hrss_searchpage", "number", "p2");
        // Another scene saved with page p1 makes p1 unavailable; a second unsaved scene's picker
        // then offers only p2.
        FormView other = scene();
        other.getModel().setValue("searchpage", new Object[]{p1});
        other.invokeOperation("save");
        ListShowParameter p = (ListShowParameter) ((BasedataEdit) scene().getControl("searchpage")).openF7().getFormShowParameter();
        assertEquals("前端业务搜索页面", p.getCaption());
        assertEquals(List.of("p2"), TestData.column(Host.openList(p), "number"));
    }

    @Test
    @DisplayName("J55 [check] save with a 全量标签 row without default labels gives a tip, nothing saved")
    void saveNeedsDefaultLabels() {
        FormView v = scene("user.number");
        filterDialog(v, "1", "user.number");
        // The save is refused with a tip, so no scene record reaches the store.
        v.invokeOperation("save");
        assertEquals(List.of("请设置二次过滤条件“全量标签”平铺模式下默认平铺展示的标签值范围。"), v.getTips());
        assertTrue(Store.query(S).isEmpty());
    }

    @Test
    @DisplayName("J56 save registers the scene's search box on its pages")
    void saveAddsPageControl() {
        Object page = TestData.save("hrss_searchpage", "number", "hr_page").getPkValue();
        FormView v = scene("user.number");
        // searchpage takes an array of keys.
        v.getModel().setValue("searchpage", new Object[]{page});
        v.invokeOperation("save");
        // The save creates one page control whose formnumber is the page number and whose
        // searchscene points at the saved scene.
        DynamicObject c = Store.query("hrss_searchpagecontrol").get(0);
        assertEquals("hr_page", c.getString("formnumber"));
        assertEquals(v.getModel().getDataEntity().getPkValue(), c.getDynamicObject("searchscene").getPkValue());
    }

    @Test
    @DisplayName("J57 [check] movetonew needs a search object and selected rows")
    void moveNeedsRows() {
        FormView v = Host.open(S);
        // The first call has no search object. The second has one but no selected rows. Each gives
        // its tip, and no dialog opens.
        v.invokeOperation("movetonew");
        v.getModel().setValue("searchobj", so.getPkValue());
        v.invokeOperation("movetonew");
        assertEquals(List.of("请先选择“搜索对象”。", "请选择要移动的行。"), v.getTips());
        assertTrue(v.getShownForms().isEmpty());
    }

    @Test
    @DisplayName("J58 movetonew: the field order dialog moves the selected rows above the target")
    void moveRows() {
        FormView v = scene("user.number", "user.name");
        ((EntryGrid) v.getControl("sceneentryentity")).selectRows(1);
        v.invokeOperation("movetonew");
        FormView d = v.getLastShown();
        assertEquals("[\"user.name\"]", d.getFormShowParameter().getCustomParam("fieldnumber"));
        d.getModel().setValue("fieldchoose", TestData.pk(Q, "fieldalias", "user.number"));
        d.getModel().setValue("position", "above");
        d.getControl("btnok").click();
        assertEquals("user.name", val(v, "fieldnumber", 0));
        assertEquals("user.number", val(v, "fieldnumber", 1));
    }
}
