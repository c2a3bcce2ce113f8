/*
 * Tests the search-scene test page through its customsearch control, firing events as JSON and
 * reading the control's last data as the reply. Each test resets the host, creates four users, an
 * ES config record and the search object "so", then runs a full sync so that searches find the
 * users. scene and weight build the data a test needs, and search fires searchResult and returns
 * the user.name column of the rows in the order they came back.
 */
package kd.hrmp.hrss.formplugin.web.search.searchscenetest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hrss.TestData;
import kd.hrmp.hrss.business.domain.search.service.datasync.SearchObjDataSyncService;

class SearchSceneTestFormPluginTest {
    DynamicObject obj;
    Object u1;
    Object u2;
    Object v1;
    Object v2;

    @BeforeEach
    void reset() {
        Host.reset();
        u1 = TestData.user("001", "张三").getPkValue();
        u2 = TestData.user("002", "李四").getPkValue();
        TestData.user("003", "王五");
        TestData.user("王01", "赵六");
        TestData.save("hrcs_esconfig");
        obj = TestData.searchObject("so");
        // The sync runs after the users are saved, so they are part of the searched data.
        SearchObjDataSyncService.getInstance().startFullSync((Long) obj.getPkValue(), "so", null);
    }

    /**
     * Saves a scene on obj with one sceneentryentity row per field number and returns the stored
     * id.
     */
    Object scene(String number, String... fields) {
        DynamicObject s = TestData.save("hrss_searchscene", "number", number, "searchobj", obj);
        for (String f : fields) {
            TestData.row(s, "sceneentryentity", "fieldnumber", f);
        }
        return Store.save(s);
    }

    /**
     * Takes field ids and weight values as pairs. For example, ("user.number", 10, "user.name", 1)
     * makes two subentry rows, each with its own saved hrss_searchwgentries grade. The weights all
     * go under one entry row marked as the default.
     */
    Object weight(Object scene, Object... fieldWeights) {
        DynamicObject w = TestData.save("hrss_searchweight", "usescene_id", scene);
        DynamicObject row = TestData.row(w, "entryentity", "isdefault", "1");
        for (int i = 0; i < fieldWeights.length; i += 2) {
            TestData.row(row, "subentryentity", "fieldid", fieldWeights[i],
                    "grade", TestData.save("hrss_searchwgentries", "weightvalue", fieldWeights[i + 1]));
        }
        return Store.save(w);
    }

    static JSONObject sent(FormView v) {
        // Here the control's data is expected to be a JSON string, so it is cast and then parsed.
        return JSON.parseObject((String) v.<CustomControl>getControl("customsearch").getData());
    }

    static void fire(FormView v, String event, Object args) {
        v.<CustomControl>getControl("customsearch").fire(event, JSON.toJSONString(args));
    }

    static List<String> search(FormView v, Object scene, String word, Object filters) {
        // The accurate type, the search type and the and-relation are fixed. Only the scene, the
        // word and the filters vary from call to call.
        fire(v, "searchResult", Map.of("sceneId", scene.toString(), "searchWord", word, "accurateType", "0",
                "searchType", "all", "searchRelation", "and", "filterCondition", filters));
        // Every search, including a failing one, must leave the loading mask hidden.
        assertFalse(v.isLoading());
        return sent(v).getJSONObject("data").getJSONArray("rows").stream()
                .map(r -> ((JSONObject) r).getString("user.name")).collect(Collectors.toList());
    }

    @Test
    @DisplayName("J99 open loads the scenes and the first scene's settings")
    void open() {
        Object s = scene("s1", "user.name");
        FormView v = Host.open("hrss_searchscenetest");
        JSONObject sent = sent(v);
        assertEquals("init", sent.getString("method"));
        assertEquals(s.toString(), sent.getJSONObject("data").getJSONArray("scenes").getJSONObject(0).getString("id"));
        // The first scene's id is also cached as the current scene.
        assertEquals(s.toString(), v.getPageCache().get("sceneId"));
    }

    @Test
    @DisplayName("J100 changeScene caches the scene and sends its settings")
    void changeScene() {
        scene("s1", "user.name");
        Object s2 = scene("s2", "user.number");
        FormView v = Host.open("hrss_searchscenetest");
        fire(v, "changeScene", Map.of("sceneId", s2.toString()));
        assertEquals(s2.toString(), v.getPageCache().get("sceneId"));
        assertEquals("changeScene", sent(v).getString("method"));
        // The reply carries the new scene's columns, here its single field user.number.
        assertEquals("user.number", sent(v).getJSONObject("data").getJSONArray("columns").getJSONObject(0).getString("number"));
    }

    @Test
    @DisplayName("J101 adjustWeight on a scene without weights gives the tip")
    void noWeight() {
        Object s = scene("s1", "user.name");
        FormView v = Host.open("hrss_searchscenetest");
        fire(v, "adjustWeight", Map.of("sceneId", s.toString()));
        assertEquals(List.of("未配置排序权重"), v.getTips());
        // With no weight config for the scene, only the tip appears and no form opens.
        assertEquals(0, v.getShownForms().size());
    }

    @Test
    @DisplayName("J102 adjustWeight opens the scene's weight config for edit in a new tab")
    void openWeight() {
        Object s = scene("s1", "user.name");
        Object w = weight(s, "user.name", 10);
        FormView v = Host.open("hrss_searchscenetest");
        fire(v, "adjustWeight", Map.of("sceneId", s.toString()));
        BillShowParameter p = (BillShowParameter) Host.lastShownParameter(v);
        assertEquals("hrss_searchweight", p.getFormId());
        assertEquals(w, p.getPkId());
        assertEquals(OperationStatus.EDIT, p.getStatus());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        // The opened form has loaded that weight record.
        assertEquals(w, Host.lastShown(v).getModel().getValue("id"));
    }

    @Test
    @DisplayName("J103 searchResult returns the rows holding the word in the search fields, narrowed by the filter")
    void searchResult() {
        Object s = scene("s1", "user.name", "user.number");
        FormView v = Host.open("hrss_searchscenetest");
        // Both fields are searched, so 王五 matches by name and 赵六 by the number 王01.
        assertEquals(List.of("王五", "赵六"), search(v, s, "王", List.of()));
        // The filter's selectedName list holds 王五 and 张三, but only 王五 also contains the word.
        assertEquals(List.of("王五"), search(v, s, "王", List.of(Map.of("number", "user.name", "selected", List.of("a"),
                "selectedName", List.of("王五", "张三")))));
        // In the name-only scene the digit 0 matches nothing, because only user numbers hold
        // digits.
        assertEquals(List.of(), search(v, scene("s2", "user.name"), "0", List.of()));
        // An unknown scene id makes the search throw KDBizException.
        assertThrows(KDBizException.class, () -> fire(v, "searchResult", Map.of("sceneId", "x", "filterCondition", List.of())));
        assertFalse(v.isLoading());
    }

    @Test
    @DisplayName("J104 getMorefilterData opens the lookup and sends the picked ids back")
    void moreFilter() {
        scene("s1", "user.name");
        FormView v = Host.open("hrss_searchscenetest");
        fire(v, "getMorefilterData", Map.of("selected", List.of(u1.toString()), "number", "user.name", "index", 2,
                "realEntityNumber", "bos_user", "filedType", "basedata"));
        ListShowParameter p = (ListShowParameter) Host.lastShownParameter(v);
        assertEquals("bos_listf7", p.getFormId());
        assertEquals("bos_user", p.getBillFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        Host.pickRows(Host.lastShown(v), u1, u2);
        JSONObject data = sent(v).getJSONObject("data");
        assertEquals("getMorefilterData", sent(v).getString("method"));
        // The reply keeps the request's index and picked ids, but its number is user.id although
        // user.name was sent.
        assertEquals("user.id", data.getString("number"));
        assertEquals(List.of(u1.toString(), u2.toString()), data.getJSONArray("selected"));
        assertEquals(2, data.getIntValue("index"));
    }

    /** Label "label_<id>" of bos_user with value v1 tagged on 张三 and v2 on 李四 (plus a value of another label); synced again. */
    String tagUsers() {
        DynamicObject label = TestData.save("hrcs_label", "name", "爱好", "entitynumber", "bos_user");
        DynamicObject value1 = TestData.save("hrcs_labelvalue", "label", label, "number", "v1", "name", "读书");
        DynamicObject value2 = TestData.save("hrcs_labelvalue", "label", label, "number", "v2", "name", "跑步");
        // A value of a label that has no bos_user link. The lookup below must leave it out.
        TestData.save("hrcs_labelvalue", "label", TestData.save("hrcs_label", "name", "其他"), "number", "x");
        TestData.save("hrcs_labeltag", "labelvalue", value1, "dataid", u1);
        TestData.save("hrcs_labeltag", "labelvalue", value2, "dataid", u2);
        v1 = value1.getPkValue();
        v2 = value2.getPkValue();
        // The sync runs again so that the new tags are in the searched data.
        SearchObjDataSyncService.getInstance().startFullSync((Long) obj.getPkValue(), "so", null);
        return "label_" + label.getPkValue();
    }

    static Map<String, Object> labelFilter(String key, Object... picked) {
        // filterType "1" marks a label filter, and the picked values are sent as strings.
        return Map.of("number", key, "filterType", "1", "selected", Arrays.stream(picked).map(String::valueOf).toList());
    }

    @Test
    @DisplayName("J104 getMorefilterData on a label field opens the lookup of that label's values and sends the picked ids back")
    void labelLookup() {
        scene("s1", "user.name");
        String key = tagUsers();
        FormView v = Host.open("hrss_searchscenetest");
        fire(v, "getMorefilterData", Map.of("selected", List.of(), "number", key, "index", 1, "filedType", "label"));
        // The lookup lists only the two values of the requested label, v1 and v2.
        assertEquals(List.of(v1, v2), TestData.column((ListView) Host.lastShown(v), "id"));
        Host.pickRows(Host.lastShown(v), v2);
        assertEquals(List.of(v2.toString()), sent(v).getJSONObject("data").getJSONArray("selected"));
    }

    @Test
    @DisplayName("J103 a label filter finds the rows tagged with the picked values; -1 or no pick adds no filter")
    void labelSearch() {
        Object s = scene("s1", "user.name");
        String key = tagUsers();
        FormView v = Host.open("hrss_searchscenetest");
        assertEquals(List.of("张三"), search(v, s, "", List.of(labelFilter(key, v1))));
        assertEquals(List.of("张三", "李四"), search(v, s, "", List.of(labelFilter(key, v1, v2))));
        List<String> all = List.of("张三", "李四", "王五", "赵六");
        // Picking -1, or picking nothing, adds no filter, so all four users come back.
        assertEquals(all, search(v, s, "", List.of(labelFilter(key, "-1"))));
        assertEquals(all, search(v, s, "", List.of(labelFilter(key))));
    }

    @Test
    @DisplayName("J103 rules: a field with a higher weight ranks its hits first; id and custom filters narrow")
    void rankingAndFilters() {
        Object s = scene("s1", "user.name", "user.number");
        weight(s, "user.number", 10, "user.name", 1);
        FormView v = Host.open("hrss_searchscenetest");
        // The weights are 10 on number and 1 on name. 赵六 hits 王 through its number, so it ranks
        // above 王五, which hits only through its name.
        assertEquals(List.of("赵六", "王五"), search(v, s, "王", List.of()));
        // A selectedID filter on id with u2 narrows an empty-word search to 李四.
        assertEquals(List.of("李四"), search(v, s, "", List.of(Map.of("number", "user.name", "selectedID", "id",
                "realEntityNumber", "bos_user", "selected", List.of(u2.toString())))));
        DynamicObject cf = TestData.save("hrss_customfilter");
        DynamicObject rule = TestData.row(cf, "entryentity", "filternumber", "f", "filterrule",
                "{\"conditionList\":[{\"id\":\"1\",\"param\":\"name\",\"opt\":\"=\",\"value\":\"赵六\"}]}");
        Store.save(cf);
        // filterType "2" applies the custom filter rule, name = 赵六, picked by its row id. That
        // rule leaves only 赵六 of the two hits for 王.
        assertEquals(List.of("赵六"), search(v, s, "王", List.of(Map.of("number", "user.name", "filterType", "2",
                "selected", List.of(rule.getPkValue().toString())))));
    }
}
