/*
 * Drives the search object edit form through its toolbar, its custom field-designer control, its
 * page cache and the dialogs it opens. Each step goes through the form's three tabs, defineobj,
 * definefield and filterdata. The helpers stand in for the browser control: they fire its events
 * and play back its getAllData reply. The tests then read what the form sent to the control, what
 * it cached and what it stored. open, start, define and saved each build on the one before, so a
 * test can begin at whatever stage it needs.
 */
package kd.hrmp.hrss.formplugin.web.search.searchobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.filter.control.HRFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.labelandreport.ModifyFieldNameBo;
import kd.hrmp.hrss.TestData;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;

class SearchObjectEditTest {
    /**
     * A left join from the main entity user to the sub entity log, with one condition, user.id =
     * log.user.id. It is used as the reply of the relation dialog.
     */
    static final String REL = "{\"entityNumber\":\"bos_user\",\"entityAlias\":\"user\",\"joinEntityNumber\":\"hrss_usersearchlog\","
            + "\"joinEntityAlias\":\"log\",\"joinType\":\"left\",\"conditions\":[{\"entityAlias\":\"user\",\"fieldAlias\":\"user.id\","
            + "\"compareType\":\"=\",\"joinEntityAlias\":\"log\",\"joinFieldAlias\":\"log.user.id\"}]}";
    /**
     * These are the two field aliases ticked in most replies. After a successful step the form is
     * expected to add log.user.id to them.
     */
    static final String[] TICKS = {"user.name", "log.user.name"};
    FormView v;
    CustomControl cc;

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * A null pk opens a new object, and any other value opens the saved object with that key. The
     * custom control is looked up again each time because every open makes a new view.
     */
    private void open(Object pk) {
        v = Host.open("hrss_searchobject", pk);
        cc = v.getControl("customcontrolap");
    }

    private void click(String item) {
        // On the definefield tab, every button except laststepbtn is clicked with the thread's
        // interrupt flag set. Thread.interrupted() clears the flag afterwards, so later steps and
        // assertions run with it unset.
        if (tab().equals("definefield") && !item.equals("laststepbtn")) {
            Thread.currentThread().interrupt();
        }
        ((Toolbar) v.getControl("tbmain")).clickItem(item);
        Thread.interrupted();
    }

    /**
     * Strings are passed through unchanged, so tests can hand over raw JSON. Any other argument is
     * serialized to JSON first.
     */
    private void fire(String event, Object args) {
        cc.fire(event, args instanceof String s ? s : JSON.toJSONString(args));
    }

    private JSONObject sent() {
        // Round-tripping through JSON turns the control's last data into a JSONObject, whatever
        // type the form stored it as.
        return JSON.parseObject(JSON.toJSONString(cc.getData()));
    }

    private String cache(String key) {
        String s = v.getPageCache().get(key);
        // A missing key reads as "[]", so cached() gives an empty array instead of failing on
        // null.
        return s == null ? "[]" : s;
    }

    private JSONArray cached(String key) {
        return JSON.parseArray(cache(key));
    }

    private String tab() {
        return ((Tab) v.getControl("tabap")).getCurrentTab();
    }

    private HRFilter filter() {
        return v.getControl("hrfilterap");
    }

    private void drag(String number, String alias, String ln) {
        // Long numbers join positions with '!'. For example, "0" is the main entity with no
        // parent, and "0!0!0" is a sub entity whose parentLongNumber is "0!0", taken up to the
        // last '!'.
        Map<String, Object> e = new HashMap<>(Map.of("entityNumber", number, "entityAlias", alias, "longNumber", ln,
                "type", ln.length() > 1 ? "sub" : "main"));
        if (ln.length() > 1) {
            e.put("parentLongNumber", ln.substring(0, ln.lastIndexOf('!')));
        }
        fire("dragEntity", e);
    }

    /**
     * A new object with a valid number and name, moved on to the definefield tab.
     */
    private void start() {
        open(null);
        v.getModel().setValue("number", "emp");
        v.getModel().setValue("name", "员工");
        click("nextstepbtn");
    }

    private void define() {
        start();
        drag("bos_user", "user", "0");
        drag("hrss_usersearchlog", "log", "0!0");
        // Clicking the relation opens the relation dialog, and closing it with REL gives log a
        // complete left-join relation.
        fire("clickRelevance", REL);
        Host.closeWithData(Host.lastShown(v), REL);
    }

    /**
     * Clicks the item, which on definefield makes the form ask the control for its data, and then
     * fires the control's reply. The reply keeps only the cached field tree nodes whose alias is
     * among ticks, marked selected. The operate value must match the button, save for bar_save and
     * nextStep otherwise, or the form would run the wrong step.
     */
    private void allData(String item, String... ticks) {
        click(item);
        JSONArray nodes = cached("allFieldTreeNodes");
        nodes.removeIf(n -> !List.of(ticks).contains(((JSONObject) n).getString("fieldAlias")));
        nodes.forEach(n -> ((JSONObject) n).put("selected", true));
        fire("getAllData", Map.of("entityNodes", cached("joinEntities"), "queryFields", nodes,
                "operate", item.equals("bar_save") ? "save" : "nextStep"));
    }

    /**
     * Saves a two-entity object from the filterdata tab and returns its new id.
     */
    private Object saved() {
        define();
        allData("nextstepbtn", TICKS);
        click("bar_save");
        return v.getModel().getValue("id");
    }

    private List<String> aliases(String key) {
        // For queryFields the alias is read from fieldAlias, and for entity lists from
        // entityAlias.
        return cached(key).stream().map(o -> ((JSONObject) o).getString(key.equals("queryFields") ? "fieldAlias" : "entityAlias")).toList();
    }

    private List<String> storedFields(Object pk) {
        // Reads the fields as stored for the object, not the form's cache, so the tests can check
        // what a save really wrote.
        return SearchObjectService.getInstance().queryAndAssembleQueryFields((Long) pk).stream().map(f -> f.getFieldAlias()).toList();
    }

    /**
     * Sets the object's sync scheme status to "2" before reopening. It then replies to save with
     * the given ticks and returns the last form shown, which the resync test expects to be null
     * when the fields are unchanged.
     */
    private FormView askResync(Object pk, String... ticks) {
        DynamicObject scheme = Store.query("hrss_essyncscheme", new QFilter("searchobj", "=", pk)).get(0);
        scheme.set("essynstatus", "2");
        Store.save(scheme);
        open(pk);
        click("nextstepbtn");
        allData("bar_save", ticks);
        return Host.lastShown(v);
    }

    private static String cond(String param) {
        // A one-condition filter of param = "a", so tests can compare the stored datafilter string
        // exactly.
        return "{\"conditionList\":[{\"id\":\"1\",\"param\":\"" + param + "\",\"opt\":\"=\",\"value\":\"a\"}]}";
    }

    @Test
    @DisplayName("J76 opening a saved object caches its entities and fields; a new one is flagged isNew")
    void openCaches() {
        open(TestData.searchObject("obj").getPkValue());
        assertEquals(List.of("user"), aliases("joinEntities"));
        // Right after opening, the origin copy must equal the working copy of the joined entities.
        assertEquals(cache("joinEntities"), cache("originJoinEntities"));
        assertEquals(List.of("user.number", "user.name"), aliases("queryFields"));
        // On the first tab, neither the back button nor save is shown.
        assertFalse(v.isVisible("laststepbtn") || v.isVisible("bar_save"));
        assertNull(v.getPageCache().get("isNew"));
        open(null);
        assertEquals("true", v.getPageCache().get("isNew"));
    }

    @Test
    @DisplayName("J77 nextstep with a number not made of letters, digits and underscore is refused")
    void badNumber() {
        open(null);
        // The hyphen is outside letters, digits and underscore, so the step must stop before
        // anything reaches the control.
        v.getModel().setValue("number", "a-b");
        click("nextstepbtn");
        assertEquals(List.of("编码仅支持字母、数字和下划线。"), v.getTips());
        assertEquals("defineobj", tab());
        assertTrue(cc.getSentData().isEmpty());
    }

    @Test
    @DisplayName("J78 nextstep to definefield sends init once, then toStep2")
    void nextStepInit() {
        open(TestData.searchObject("obj").getPkValue());
        // Status is set to B first. After the step it is expected back at A, yet the model is not
        // marked as changed.
        v.getModel().setValue("status", "B");
        click("nextstepbtn");
        JSONObject init = sent();
        assertEquals("init", init.getString("method"));
        assertEquals(1, init.getJSONArray("entityNodes").size());
        assertEquals(List.of("user.number", "user.name"), init.getJSONArray("selectedFieldKeys"));
        assertEquals(1, init.getJSONArray("fieldTreeNode").size());
        assertFalse(init.getJSONArray("clouds").isEmpty() || init.getJSONArray("entities").isEmpty());
        assertEquals("definefield", tab());
        assertTrue(v.isVisible("laststepbtn") && v.isVisible("nextstepbtn") && v.isVisible("bar_save"));
        assertEquals("A", v.getModel().getValue("status"));
        assertFalse(v.getModel().isDataChanged());
        assertTrue(filter().getControlData().containsKey("param"));
        // Going back and forward again must send toStep2, because init is sent only on the first
        // entry.
        click("laststepbtn");
        click("nextstepbtn");
        assertEquals("toStep2", sent().getString("method"));
    }

    @Test
    @DisplayName("J78 a reopened object saved from the field tab keeps its base data id field; scene-used fields are disabled")
    void reopenedFields() {
        Object pk = saved();
        // A scene on the saved object uses user.name, which should mark that field's tree node as
        // disabled.
        DynamicObject scene = TestData.save("hrss_searchscene", "searchobj", Store.load("hrss_searchobject", pk));
        TestData.row(scene, "sceneentryentity", "fieldsource", "1", "fieldnumber", "user.name");
        Store.save(scene);
        open(pk);
        click("nextstepbtn");
        JSONObject name = sent().getJSONArray("fieldTreeNode").getJSONObject(0).getJSONArray("children").stream()
                .map(JSONObject.class::cast).filter(n -> n.getString("fieldAlias").equals("user.name")).findAny().get();
        assertTrue(name.getBooleanValue("disabled"));
        allData("bar_save", TICKS);
        // Saving again from the field tab with the same ticks keeps the added base data id field
        // log.user.id.
        assertEquals(List.of("user.name", "log.user.name", "log.user.id"), storedFields(pk));
    }

    @Test
    @DisplayName("J79 nextstep and save on definefield ask the control for its data; its reply runs the step")
    void getAllData() {
        define();
        // Without a reply, clicking save only sends the getAllData request, tagged save. The reply
        // below then runs the next step.
        click("bar_save");
        assertEquals("save", sent().getString("operate"));
        allData("nextstepbtn", TICKS);
        assertEquals("getAllData", sent().getString("method"));
        assertEquals("nextStep", sent().getString("operate"));
        assertEquals(1, cached("entityRelations").size());
        assertEquals("filterdata", tab());
        assertFalse(v.isLoading());
    }

    @Test
    @DisplayName("J80 leaving definefield without entity, relation, condition or field is refused")
    void defineChecks() {
        start();
        // There are four attempts, each refused for one reason. The first has no entity, the
        // second has the drag's empty relation, the third has a join type of none and the fourth
        // ticks no field. The tips arrive in that order.
        allData("nextstepbtn", TICKS);
        drag("bos_user", "user", "0");
        drag("hrss_usersearchlog", "log", "0!0");
        allData("nextstepbtn", TICKS);
        fire("clickRelevance", REL);
        Host.closeWithData(Host.lastShown(v), REL.replace("left", "none"));
        allData("nextstepbtn", TICKS);
        fire("clickRelevance", REL);
        Host.closeWithData(Host.lastShown(v), REL);
        allData("nextstepbtn");
        assertEquals(List.of("请选择业务对象后重试。", "存在业务对象未设置关联关系条件，请操作后重试。",
                "存在业务对象未设置关联关系，请操作后重试。", "请勾选字段后重试。"), v.getTips());
        assertEquals("definefield", tab());
        assertFalse(v.isLoading());
    }

    @Test
    @DisplayName("J81 a valid nextstep adds the base data id fields, fills the types and opens filterdata")
    void toFilterData() {
        define();
        allData("nextstepbtn", TICKS);
        // log.user.id is appended after the ticked fields, and log.user.name at index 1 gets the
        // basedata types.
        assertEquals(List.of("user.name", "log.user.name", "log.user.id"), aliases("queryFields"));
        JSONObject f = cached("queryFields").getJSONObject(1);
        assertEquals("basedata", f.getString("complexType"));
        assertEquals("basedata", f.getString("controlType"));
        assertEquals("filterdata", tab());
        assertTrue(v.isVisible("laststepbtn") && v.isVisible("bar_save"));
        assertFalse(v.isVisible("nextstepbtn"));
        assertEquals(2, ((List<?>) filter().getControlData().get("param")).size());
    }

    @Test
    @DisplayName("J82 laststep from filterdata keeps the filter and sends its field aliases")
    void lastStep() {
        define();
        allData("nextstepbtn", TICKS);
        // Going back from filterdata must save the filter into datafilter and send the control
        // only the aliases that the filter uses.
        filter().setValue(cond("log.user.name"));
        click("laststepbtn");
        assertEquals(cond("log.user.name"), v.getModel().getValue("datafilter"));
        assertEquals("updateFilterFieldAliasList", sent().getString("method"));
        assertEquals(List.of("log.user.name"), sent().getJSONArray("filterFieldAliasList"));
        assertEquals("definefield", tab());
        assertTrue(v.isVisible("nextstepbtn"));
    }

    @Test
    @DisplayName("J83 a picked rule date goes to the filter control and the field is cleared")
    void ruleDate() {
        open(null);
        // The picked date is passed to the filter control as yyyy-MM-dd, and the model field is
        // cleared.
        v.getModel().setValue("ruledate", java.sql.Date.valueOf("2024-05-01"));
        assertEquals("2024-05-01", filter().getDate());
        assertNull(v.getModel().getValue("ruledate"));
    }

    @Test
    @DisplayName("J84 dragging entities adds them with their field trees; a sub entity gets an empty relation")
    void dragEntity() {
        start();
        drag("bos_user", "user", "0");
        drag("hrss_usersearchlog", "log", "0!0");
        JSONObject add = sent();
        assertEquals("addEntity", add.getString("method"));
        // The second drag's message carries log's own field tree and no selected keys. Its
        // relation points at the parent alias user with join type none.
        assertEquals("log", add.getJSONObject("fieldTreeNode").getString("fieldAlias"));
        assertTrue(add.getJSONArray("selectedFieldKeys").isEmpty());
        JSONObject rel = add.getJSONObject("entityNode").getJSONObject("entityRelation");
        assertEquals("none", rel.getString("joinType"));
        assertEquals("user", rel.getString("entityAlias"));
        assertEquals(List.of("user", "log"), aliases("joinEntities"));
        assertTrue(cache("allFieldTreeNodes").contains("log.user.name"));
    }

    @Test
    @DisplayName("J85 deleting an entity whose fields a scene or the data filter uses is refused")
    void deleteUsed() {
        DynamicObject obj = TestData.searchObject("obj");
        DynamicObject scene = TestData.save("hrss_searchscene", "searchobj", obj);
        TestData.row(scene, "sceneentryentity", "fieldsource", "1", "fieldnumber", "user.name");
        Store.save(scene);
        open(obj.getPkValue());
        // The scene on the saved object uses user.name, so deleting user is refused.
        fire("delEntity", "{\"entityInfo\":{\"entityAlias\":\"user\",\"type\":\"main\"}}");
        assertEquals(List.of("搜索对象下有字段被搜索场景引用，请先取消引用关系，再删除。"), v.getTips());
        // define() starts a new object. Its data filter uses log.user.name, so deleting the sub
        // entity log and the main entity user are both refused, each with its own tip.
        define();
        allData("nextstepbtn", TICKS);
        filter().setValue(cond("log.user.name"));
        click("laststepbtn");
        fire("delEntity", "{\"entityInfo\":{\"entityAlias\":\"log\",\"type\":\"sub\",\"longNumber\":\"0!0\"}}");
        fire("delEntity", "{\"entityInfo\":{\"entityAlias\":\"user\",\"type\":\"main\"}}");
        assertEquals(List.of("该实体或子实体下有字段被数据过滤引用，请先取消引用关系，再删除。",
                "搜索对象下有字段被数据过滤引用，请先取消引用关系，再删除。"), v.getTips());
        assertEquals(2, aliases("joinEntities").size());
    }

    @Test
    @DisplayName("J86 deleting the main entity asks first; Yes clears everything")
    void deleteMain() {
        define();
        String del = "{\"entityInfo\":{\"entityAlias\":\"user\",\"type\":\"main\",\"longNumber\":\"0\"}}";
        fire("delEntity", del);
        assertEquals("删除该对象后，将清空所有配置，确定删除吗？", v.getConfirms().get(0).message());
        // Cancel leaves both entities in place. Yes sends confirmDelete and drops the entity list,
        // field tree and relations from the cache.
        Host.answerConfirm(v, MessageBoxResult.Cancel);
        assertEquals(2, aliases("joinEntities").size());
        fire("delEntity", del);
        Host.answerConfirm(v, MessageBoxResult.Yes);
        assertEquals("confirmDelete", sent().getString("method"));
        assertEquals("main", sent().getString("entityType"));
        assertTrue(sent().getJSONArray("entityInfo").isEmpty());
        assertTrue(aliases("joinEntities").isEmpty());
        assertNull(v.getPageCache().get("allFieldTreeNodes"));
        assertNull(v.getPageCache().get("entityRelations"));
    }

    @Test
    @DisplayName("J87 deleting a sub entity drops it with its children and renumbers the later siblings; the main may have no long number")
    void deleteSub() {
        start();
        // The main entity is dragged with no longNumber, which the delete below must still handle.
        fire("dragEntity", "{\"entityNumber\":\"bos_user\",\"entityAlias\":\"user\",\"type\":\"main\"}");
        drag("hrss_usersearchlog", "log", "0!0");
        // The tree is user, then log at 0!0 with child u2 at 0!0!0, then log2 at 0!1. Deleting log
        // also removes u2, and log2 moves up from 0!1 to 0!0.
        drag("bos_user", "u2", "0!0!0");
        drag("hrss_usersearchlog", "log2", "0!1");
        fire("delEntity", "{\"entityInfo\":{\"entityAlias\":\"log\",\"type\":\"sub\",\"longNumber\":\"0!0\"}}");
        // Deleting a sub entity sends no confirmation, unlike deleting the main entity.
        assertTrue(v.getConfirms().isEmpty());
        JSONObject del = sent();
        assertEquals("sub", del.getString("entityType"));
        assertEquals(List.of("user", "log2"), aliases("joinEntities"));
        JSONObject log2 = del.getJSONArray("entityInfo").getJSONObject(1);
        assertEquals("0!0", log2.getString("longNumber"));
        String nodes = cache("allFieldTreeNodes");
        assertFalse(nodes.contains("\"log.") || nodes.contains("\"u2."));
        assertTrue(nodes.contains("\"log2."));
    }

    @Test
    @DisplayName("J88 clicking a relation opens the relation dialog; its answer is kept on the entity")
    void relation() {
        define();
        // This parameter belongs to the relation dialog that define() already opened and answered.
        FormShowParameter p = Host.lastShownParameter(v);
        assertEquals("hbp_setentityrelation", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals(REL, p.getCustomParam("relation"));
        assertEquals("user", p.getCustomParam("mainEntityAlias"));
        assertEquals("right", p.getCustomParam("hideJoinType"));
        assertEquals("edit", p.getCustomParam("pageStatus"));
        assertEquals("setEntityRelation", sent().getString("method"));
        assertEquals("left", sent().getJSONObject("entityRelation").getString("joinType"));
        // The dialog's answer is stored on joinEntities index 1, which is log.
        assertEquals("left", cached("joinEntities").getJSONObject(1).getJSONObject("entityRelation").getString("joinType"));
    }

    @Test
    @DisplayName("J89 renaming a field opens the rename dialog; the new name reaches the control, tree and fields")
    void rename() {
        open(TestData.searchObject("obj").getPkValue());
        click("nextstepbtn");
        fire("modifyFieldName", "{\"fieldAlias\":\"user.name\"}");
        FormShowParameter p = Host.lastShownParameter(v);
        assertEquals("hbp_modifyfieldname", p.getFormId());
        assertEquals("{\"fieldAlias\":\"user.name\"}", p.getCustomParam("modifyFieldNameParams"));
        // The rename dialog closes with the new name, which must reach the control, the cached
        // tree, and queryFields index 1, which is user.name.
        Host.closeWithData(Host.lastShown(v), new ModifyFieldNameBo("user.name", new LocaleString("姓名")));
        assertEquals("modifyFieldName", sent().getString("method"));
        assertTrue(cache("allFieldTreeNodes").contains("姓名"));
        assertEquals("姓名", cached("queryFields").getJSONObject(1).getJSONObject("fieldName").getString("zh_CN"));
    }

    @Test
    @DisplayName("J90 setting search labels with no label entity joined is refused")
    void noLabelEntity() {
        start();
        drag("bos_user", "user", "0");
        // Only user is joined and no label exists for bos_user, so the dialog is refused and no
        // form is opened.
        fire("setSearchLabel", "");
        assertEquals(List.of("当前搜索对象关联的实体无相关标签信息，无需配置搜索标签。"), v.getTips());
        assertTrue(v.getShownForms().isEmpty());
    }

    @Test
    @DisplayName("J91 setting search labels opens the target dialog; its answer sets the search targets")
    void searchLabel() {
        // This label on bos_user makes the joined user entity eligible as a search target.
        TestData.save("hrcs_label", "number", "l1", "entitynumber", "bos_user");
        open(TestData.searchObject("obj").getPkValue());
        fire("setSearchLabel", "");
        FormShowParameter p = Host.lastShownParameter(v);
        assertEquals("hrss_searchconfigtarget", p.getFormId());
        assertEquals("[]", p.getCustomParam("refTargetEntityList"));
        FormView dialog = Host.lastShown(v);
        ((kd.bos.form.control.TreeView) dialog.getControl("treeviewap")).uncheck("user");
        ((Control) dialog.getControl("btnok")).click();
        assertEquals("updateEntities", sent().getString("method"));
        assertFalse(cached("joinEntities").getJSONObject(0).getBooleanValue("searchTarget"));
    }

    @Test
    @DisplayName("J92 save stores entities, fields, relations and filter, makes the sync scheme, records preset changes")
    void save() {
        define();
        allData("nextstepbtn", TICKS);
        filter().setValue(cond("user.name"));
        click("bar_save");
        Long pk = (Long) v.getModel().getValue("id");
        SearchObjectService s = SearchObjectService.getInstance();
        assertEquals(List.of("user", "log"), s.queryAndAssembleJoinEntities(pk).stream().map(e -> e.getEntityAlias()).toList());
        assertEquals(List.of("user.name", "log.user.name", "log.user.id"), storedFields(pk));
        assertEquals(1, s.queryAndAssembleEntityRelations(pk).get(0).getConditions().size());
        assertEquals(cond("user.name"), Store.load("hrss_searchobject", pk).getString("datafilter"));
        // Saving also writes the sync scheme, with status "1".
        assertEquals("1", Store.query("hrss_essyncscheme", new QFilter("searchobj", "=", pk)).get(0).getString("essynstatus"));
        assertFalse(v.isLoading());
        DynamicObject cloud = TestData.save("bos_devportal_bizcloud", "id", "c1");
        // A system-preset object with a cloud, once saved, records a preset change row whose
        // dataid is the object's id.
        open(TestData.save("hrss_searchobject", "number", "p", "name", "p", "issyspreset", true, "cloud", cloud).getPkValue());
        v.getModel().setValue("name", "p2");
        click("bar_save");
        assertEquals(String.valueOf(v.getModel().getValue("id")), Store.query("hrss_presetdatachange").get(0).getString("dataid"));
    }

    @Test
    @DisplayName("J93 saving a changed synced object asks to re-sync; an unchanged one saves at once")
    void askResync() {
        Object pk = saved();
        // The same ticks leave the fields unchanged, so the save runs at once and no dialog is
        // shown.
        assertNull(askResync(pk, TICKS));
        List<String> before = storedFields(pk);
        FormView d = askResync(pk, "user.name");
        assertEquals("hrss_confirmdatasync", d.getEntityId());
        assertEquals("showConfirmReStartDataSync", d.getFormShowParameter().getCloseCallBack().getActionId());
        assertEquals(ShowType.Modal, d.getFormShowParameter().getOpenStyle().getShowType());
        // A change to the fields opens the modal confirmation first. Nothing is stored yet, so
        // log.user.name is still among the stored fields.
        assertEquals(before, storedFields(pk));
        assertTrue(before.contains("log.user.name"));
    }

    @Test
    @DisplayName("J94 the re-sync answer: nosync saves, syncdata saves and opens the sync schemes, others only hide the mask")
    void resyncAnswer() {
        Object pk = saved();
        ((Control) askResync(pk, "user.name").getControl("nosync")).click();
        assertEquals(List.of("user.name"), storedFields(pk));
        assertTrue(Store.query("hrss_presetdatachange").isEmpty());
        ((Control) askResync(pk, "user.number").getControl("syncdata")).click();
        assertEquals(List.of("user.number"), storedFields(pk));
        ListShowParameter list = (ListShowParameter) Host.lastShownParameter(v);
        assertEquals("hrss_essyncscheme", list.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        FormView d = askResync(pk, "user.name");
        assertTrue(v.isLoading());
        // Any other answer only hides the loading mask. The fields stay as the syncdata save left
        // them.
        Host.closeWithData(d, "close");
        assertFalse(v.isLoading());
        assertEquals(List.of("user.number"), storedFields(pk));
    }
}
