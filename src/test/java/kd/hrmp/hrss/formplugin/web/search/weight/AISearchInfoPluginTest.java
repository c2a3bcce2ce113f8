/*
 * Checks the AI word weight-detail form. It embeds one result form for each search scene whose
 * weight config has sub-rows for the given AI word. When no such scene exists, it shows the
 * no-data panel instead. The helpers weight and open are reused by the other test classes in this
 * package to build weight configs and open the detail form.
 */
package kd.hrmp.hrss.formplugin.web.search.weight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hrss.TestData;

class AISearchInfoPluginTest {

    /**
     * Saves an hrss_searchweight for the scene with one entry row bound to the AI word. Sub-row
     * values, given as alternating key, value pairs, are added only when sub is not empty. It
     * returns what Store.save yields, which the other tests use as the config's key.
     */
    static Object weight(DynamicObject scene, DynamicObject aiWord, Object... sub) {
        DynamicObject w = TestData.save("hrss_searchweight", "usescene", scene);
        DynamicObject row = TestData.row(w, "entryentity", "aiwordcategory", aiWord);
        if (sub.length > 0) {
            TestData.row(row, "subentryentity", sub);
        }
        return Store.save(w);
    }

    static FormView open(DynamicObject aiWord) {
        // Passes the AI word's key and name as custom params; the caption ends with that name.
        return TestData.open("hrss_aisearchinfo", "aiWordId", aiWord.getPkValue(), "aiWordName", aiWord.getString("name"));
    }

    @Test
    @DisplayName("J105 one embedded result form per scene with weights of the AI word, else the no-data panel")
    void embedsOneFormPerScene() {
        Host.reset();
        DynamicObject word = TestData.save("hrss_aiwordcategory", "name", "人名");
        DynamicObject grade = TestData.save("hrss_searchwgentries", "name", "高", "weightvalue", 3);
        FormView empty = open(word);
        assertEquals("AI词性排序权重详情_人名", empty.getCaption());
        assertFalse(empty.isVisible("search_flex"));
        assertTrue(empty.isVisible("nodata_flex"));
        // Scenes A and B each get one weighted field, while C has an entry row but no sub-rows, so
        // only search_flex0 and search_flex1 are expected and search_flex2 stays null.
        weight(TestData.save("hrss_searchscene", "name", "A"), word, "fieldname", "姓名", "grade", grade);
        weight(TestData.save("hrss_searchscene", "name", "B"), word, "fieldname", "工号", "grade", grade);
        weight(TestData.save("hrss_searchscene", "name", "C"), word);
        FormView view = open(word);
        assertTrue(view.isVisible("search_flex"));
        assertFalse(view.isVisible("nodata_flex"));
        assertNotNull(view.getEmbedded("search_flex0"));
        assertNotNull(view.getEmbedded("search_flex1"));
        assertNull(view.getEmbedded("search_flex2"));
    }
}
