/*
 * Checks the weight-config edit form end to end: the default card on open, the use scene gating
 * every F7 and add action, confirmed scene switches, AI word and field pickers appending rows, and
 * saving. Cards are entryentity rows, one per AI word plus the default one. Each card holds
 * subentryentity rows of weighted fields. Each test starts from a reset host with one saved AI
 * word of status C.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hrss.TestData;

class WeightConfigurePluginTest {
    /**
     * The tip shown whenever an action needs a use scene and none is set; it is compared verbatim
     * with getTips.
     */
    private static final String NO_SCENE = "请先选择“搜索场景”。";
    /**
     * Recreated before each test with status C, which places it in the AI word pick list, while
     * words saved without a status are left out.
     */
    private DynamicObject word;

    @BeforeEach
    void reset() {
        Host.reset();
        word = TestData.save("hrss_aiwordcategory", "name", "人名", "status", "C");
    }

    private static DynamicObject scene(String number) {
        return TestData.save("hrss_searchscene", "number", number);
    }

    private static DynamicObject objScene() {
        // A scene with a search object, which addfield and the field tree both need.
        return TestData.save("hrss_searchscene", "number", "S", "searchobj", TestData.searchObject("SO"));
    }

    private static Object joinEntity() {
        // Key of the join entity aliased user, the only entity the search-object scene is expected
        // to offer in the entity F7.
        return TestData.pk("hrss_schobjjoinentity", "entityalias", "user");
    }

    /**
     * A null pk opens a new config; usescene is set after opening so that the form's scene-change
     * handling runs.
     */
    private static FormView open(Object pk, DynamicObject scene) {
        FormView v = Host.open("hrss_searchweight", pk);
        if (scene != null) {
            v.getModel().setValue("usescene", scene.getPkValue());
        }
        return v;
    }

    /**
     * Opens the given basedata field's F7 on row 0 and returns its before-select event, whose
     * cancel flag and show parameter the tests inspect.
     */
    private static BeforeF7SelectEvent f7(FormView v, String field) {
        return ((BasedataEdit) v.getControl(field)).openF7(0);
    }

    /**
     * Opens a list from the F7's show parameter so that the form's filters apply, then returns the
     * listed ids.
     */
    private static List<Object> f7Rows(FormView v, String field) {
        return TestData.column(Host.openList((ListShowParameter) f7(v, field).getFormShowParameter()), "id");
    }

    private static Toolbar toolbar(FormView v) {
        return v.getControl("advcontoolbarap");
    }

    @Test
    @DisplayName("J117 a new config has the default card row; a stored one copies field names")
    void openBindsCards() {
        // A new config starts with one default card that cannot be deleted and has no view button,
        // and aiwordnumber stays disabled until a scene is set.
        FormView v = open(null, null);
        assertEquals("默认搜索方案", v.getModel().getValue("aiwordcategorytext", 0));
        assertEquals("1", v.getModel().getValue("isdefault", 0));
        assertFalse(((CardEntry) v.getControl("entryentity")).isChildVisible(0, "deleteaiword"));
        assertFalse(v.isVisible("btn_viewaidefault"));
        assertFalse(v.isEnabled("aiwordnumber"));
        v.getModel().setValue("usescene", scene("S0").getPkValue());
        assertTrue(v.isEnabled("isdefault") && v.isEnabled("aiwordnumber"));
        // Reopening a stored config copies each sub-row's fieldname into fieldnamecopy and shows
        // the view button.
        v = open(AISearchInfoPluginTest.weight(scene("S1"), word, "fieldname", "姓名"), null);
        assertEquals("姓名", v.getModel().getValue("fieldnamecopy", 0));
        assertTrue(v.isEnabled("isdefault"));
        assertTrue(v.isVisible("btn_viewaidefault"));
    }

    @Test
    @DisplayName("J118 the scene F7 leaves out scenes with a config, except the config's own")
    void sceneF7ExcludesConfigured() {
        DynamicObject s1 = scene("S1");
        DynamicObject s3 = scene("S3");
        Object w1 = AISearchInfoPluginTest.weight(s1, word);
        AISearchInfoPluginTest.weight(scene("S2"), word);
        // S1 and S2 already have configs, so a new config sees only S3, while the S1 config also
        // sees its own scene, giving S1 and S3.
        assertEquals(List.of(s3.getPkValue()), f7Rows(open(null, null), "usescene"));
        assertEquals(List.of(s1.getPkValue(), s3.getPkValue()), f7Rows(open(w1, null), "usescene"));
    }

    @Test
    @DisplayName("J119 switching the scene asks first, then clears the cards")
    void sceneSwitchConfirms() {
        DynamicObject s1 = scene("S1");
        DynamicObject s2 = scene("S2");
        FormView v = open(null, s1);
        IDataModel m = v.getModel();
        // The extra card makes the config non-empty, which is what triggers the confirm.
        m.createNewEntryRow("entryentity");
        m.setValue("usescene", s2.getPkValue());
        assertEquals("切换搜索场景后，搜索结果排序权重配置将被清空，确定切换吗？", v.getConfirms().get(0).message());
        // Until the answer, usescene keeps S1; answering Yes applies S2 and rebuilds the single
        // default card.
        assertEquals(s1.getPkValue(), ((DynamicObject) m.getValue("usescene")).getPkValue());
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(s2.getPkValue(), ((DynamicObject) m.getValue("usescene")).getPkValue());
        assertEquals(1, m.getEntryRowCount("entryentity"));
        assertEquals("1", m.getValue("isdefault", 0));
    }

    @Test
    @DisplayName("J120 grade and entity F7 need a scene, then show the scene's grade rows and entities")
    void f7NeedsScene() {
        FormView v = open(null, null);
        // Without a scene both F7s are cancelled, and each one adds the same tip.
        assertTrue(f7(v, "grade").isCancel());
        assertTrue(f7(v, "searchobjentityid").isCancel());
        assertEquals(List.of(NO_SCENE, NO_SCENE), v.getTips());
        DynamicObject scene = objScene();
        // A grade saved for another scene, S2, shows that only the selected scene's grade rows are
        // listed.
        WeightGradePluginTest.grade(WeightGradePluginTest.edit(null), scene("S2"), "中");
        DynamicObject grade = WeightGradePluginTest.grade(WeightGradePluginTest.edit(null), scene, "高", "低");
        v = open(null, scene);
        assertEquals(grade.getDynamicObjectCollection("weight_entry").stream().map(DynamicObject::getPkValue).toList(), f7Rows(v, "grade"));
        assertEquals(List.of(joinEntity()), f7Rows(v, "searchobjentityid"));
    }

    @Test
    @DisplayName("J121 an AI word already configured for the scene is refused and cleared")
    void duplicateAiWordRefused() {
        // The S1 config already holds a card for this word, so picking the same word again raises
        // the error and resets aiwordnumber to null.
        FormView v = open(AISearchInfoPluginTest.weight(scene("S1"), word), null);
        v.getModel().setValue("aiwordnumber", word.getPkValue());
        assertEquals(List.of("同一个搜索场景下针对同一个AI词性仅可配置一套排序权重，该场景已存在“人名词性”排序权重，无需重复配置。"), v.getErrorMessages());
        assertNull(v.getModel().getValue("aiwordnumber"));
    }

    @Test
    @DisplayName("J122 card row clicks toggle the view button; sub-row clicks are cached")
    void rowClicks() {
        FormView v = open(null, null);
        IDataModel m = v.getModel();
        // Row 1 is non-default: clicking it shows the view button, and clicking the default row 0
        // hides it again.
        m.setValue("isdefault", "0", m.createNewEntryRow("entryentity"));
        CardEntry card = v.getControl("entryentity");
        card.clickRow(1);
        assertTrue(v.isVisible("btn_viewaidefault"));
        card.clickRow(0);
        assertFalse(v.isVisible("btn_viewaidefault"));
        m.batchCreateNewEntryRow("subentryentity", 2);
        ((EntryGrid) v.getControl("subentryentity")).clickRow(1);
        // Sub-row clicks store the clicked index as a string in the page cache under
        // paramConfigCurrentIndex.
        assertEquals("1", v.getPageCache().get("paramConfigCurrentIndex"));
    }

    @Test
    @DisplayName("J123 the view button opens the current card's AI word details")
    void viewAiWordDetails() {
        FormView v = open(AISearchInfoPluginTest.weight(scene("S1"), word), null);
        // The current card is the stored word's card, so the detail form opens for that word.
        toolbar(v).clickItem("btn_viewaidefault");
        FormView shown = Host.lastShown(v);
        assertEquals("AI词性排序权重详情_人名", shown.getCaption());
        assertEquals(word.getPkValue(), shown.getFormShowParameter().getCustomParam("aiWordId"));
    }

    @Test
    @DisplayName("J124 adding fields needs a scene with a search object")
    void addFieldNeedsSearchObject() {
        FormView v = open(null, null);
        // The first click has no scene, and the second has a scene with no search object, so each
        // click adds its own tip.
        toolbar(v).clickItem("addfield");
        v.getModel().setValue("usescene", scene("S0").getPkValue());
        toolbar(v).clickItem("addfield");
        assertEquals(List.of(NO_SCENE, "搜索场景的搜索对象为空"), v.getTips());
    }

    @Test
    @DisplayName("J125 picked search fields become sub-rows and leave the next pick list")
    void addFieldAppendsRows() {
        FormView v = open(null, objScene());
        toolbar(v).clickItem("addfield");
        ListView list = (ListView) Host.lastShown(v);
        assertEquals("搜索字段名称", list.getCaption());
        // Row 1 of the search-field list is picked; the values checked below show it is the user
        // name field.
        Object nameField = list.getRows().get(1).getPkValue();
        Host.pickRows(list, nameField);
        IDataModel m = v.getModel();
        // The pick fills the object name, object number, field key and field of sub-row 0 from the
        // chosen search field.
        assertEquals(List.of("人员", "bos_user", "name", "name"),
                List.of(m.getValue("obj", 0), m.getValue("objnumber", 0), m.getValue("fieldkey", 0), m.getValue("field", 0)));
        assertEquals(nameField, ((DynamicObject) m.getValue("searchfieldid", 0)).getPkValue());
        toolbar(v).clickItem("addfield");
        // The field just picked is left out of the next pick list, so one row remains.
        assertEquals(1, ((ListView) Host.lastShown(v)).getRows().size());
    }

    @Test
    @DisplayName("J126 picked usable AI words become selected non-default cards")
    void addAiWordCards() {
        // This word has no status C, so the picker lists only word.
        TestData.save("hrss_aiwordcategory", "name", "地名");
        FormView v = open(null, null);
        ((Button) v.getControl("addaiwordpanelap")).click();
        ListView list = (ListView) Host.lastShown(v);
        assertEquals(List.of(word.getPkValue()), TestData.column(list, "id"));
        Host.pickRows(list, word.getPkValue());
        IDataModel m = v.getModel();
        // The picked word becomes card 1, which is non-default, current and deletable.
        assertEquals(word.getPkValue(), ((DynamicObject) m.getValue("aiwordcategory", 1)).getPkValue());
        assertEquals("0", m.getValue("isdefault", 1));
        assertEquals(1, m.getEntryCurrentRowIndex("entryentity"));
        assertTrue(((CardEntry) v.getControl("entryentity")).isChildVisible(1, "deleteaiword"));
    }

    @Test
    @DisplayName("J127 the field tree needs a scene, then the row's search object")
    void fieldTreeNeedsEntity() {
        FormView v = open(null, null);
        // The checks happen in order: scene first, then the row's search object, so the second
        // form has a scene but its new row has no entity.
        v.getModel().createNewEntryRow("subentryentity");
        v.getControl("fieldnamecopy").click();
        assertEquals(List.of(NO_SCENE), v.getTips());
        v = open(null, objScene());
        v.getModel().createNewEntryRow("subentryentity");
        v.getControl("fieldnamecopy").click();
        assertEquals(List.of("请先选择“搜索对象”。"), v.getTips());
    }

    @Test
    @DisplayName("J128 the field tree offers the entity's free fields and labels; checked nodes fill the row")
    void fieldTreeFillsRow() {
        // A label of type 10 on bos_user, which the tree is expected to list under the user node
        // with the id label_ followed by its key.
        Object label = TestData.save("hrcs_label", "name", "爱好", "labeltype", "10", "entitynumber", "bos_user").getPkValue();
        FormView v = open(null, objScene());
        IDataModel m = v.getModel();
        m.batchCreateNewEntryRow("subentryentity", 2);
        for (int i = 0; i < 2; i++) {
            m.setValue("searchobjentityid", joinEntity(), i);
            // Row 0 takes user.number, so the tree for row 1 offers user.name and the label as
            // free nodes and pre-checks row 1's own user.name.
            m.setValue("fieldid", i == 0 ? "user.number" : "user.name", i);
        }
        ((EntryGrid) v.getControl("subentryentity")).clickRow(1);
        v.getControl("fieldnamecopy").click();
        FormView f7 = Host.lastShown(v);
        assertEquals("业务对象字段选择", f7.getCaption());
        TreeView tree = f7.getControl("tv_fields");
        assertEquals(List.of("user.name", "label_" + label), tree.getNode("user").getChildren().stream().map(TreeNode::getId).toList());
        assertEquals(List.of("user.name"), tree.getTreeState().getCheckedNodeIds());
        tree.check("label_" + label);
        ((Button) f7.getControl("btnok")).click();
        // Checked ids are joined with commas into fieldid, and names are joined the same way into
        // fieldnamecopy, with labels given a bracketed suffix.
        assertEquals("user.name,label_" + label, m.getValue("fieldid", 1));
        assertEquals("name,爱好（标签）", m.getValue("fieldnamecopy", 1));
    }

    @Test
    @DisplayName("J129 clearing the field name clears the row's name and ids")
    void clearFieldName() {
        FormView v = open(AISearchInfoPluginTest.weight(scene("S1"), word, "fieldid", "user.name", "fieldname", "姓名"), null);
        // Emptying fieldnamecopy also empties fieldid and the locale value of fieldname.
        v.getModel().setValue("fieldnamecopy", "", 0);
        assertEquals("", v.getModel().getValue("fieldid", 0));
        assertEquals("", ((ILocaleString) v.getModel().getValue("fieldname", 0)).getLocaleValue());
    }

    @Test
    @DisplayName("J130 save stores the config")
    void saveStores() {
        DynamicObject scene = scene("S1");
        FormView v = open(null, scene);
        // The stored config keeps its scene and its default card.
        v.invokeOperation("save");
        DynamicObject stored = Store.load("hrss_searchweight", v.getModel().getDataEntity().getPkValue());
        assertEquals(scene.getPkValue(), stored.get("usescene_id"));
        assertEquals("1", stored.getDynamicObjectCollection("entryentity").get(0).getString("isdefault"));
    }
}
