/*
 * Checks the result form that the detail form embeds for each scene. Its panel caption names the
 * scene, and its entry grid lists one row per weighted field with the join entity, field name,
 * grade name and grade weight value.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.hrmp.hrss.TestData;

class SearchResultInfoPluginTest {

    @Test
    @DisplayName("J109 the embedded form titles the scene and lists entity, field, grade and value")
    void showsSceneWeights() {
        Host.reset();
        DynamicObject word = TestData.save("hrss_aiwordcategory", "name", "人名");
        DynamicObject grade = TestData.save("hrss_searchwgentries", "name", "高", "weightvalue", 3);
        DynamicObject entity = TestData.save("hrss_schobjjoinentity", "entityalias", "user");
        // The trailing arguments are sub-row key, value pairs setting the entity, the field name
        // and the grade.
        AISearchInfoPluginTest.weight(TestData.save("hrss_searchscene", "name", "人员搜索"), word,
                "searchobjentityid", entity, "fieldname", "姓名", "grade", grade);
        FormView view = AISearchInfoPluginTest.open(word).getEmbedded("search_flex0");
        assertEquals(Map.of("zh_CN", "搜索结果排序权重设置_人员搜索"), view.getControlMetadata("advconap").get("text"));
        IDataModel m = view.getModel();
        assertEquals(1, m.getEntryRowCount("entryentity"));
        assertEquals(entity.getPkValue(), ((DynamicObject) m.getValue("searchobjentityid", 0)).getPkValue());
        assertEquals("姓名", m.getValue("fieldnamecopy", 0));
        assertEquals("高", m.getValue("grade", 0));
        // The numeric weightvalue 3 comes back as the string "3", so the value column holds text.
        assertEquals("3", m.getValue("value", 0));
    }
}
