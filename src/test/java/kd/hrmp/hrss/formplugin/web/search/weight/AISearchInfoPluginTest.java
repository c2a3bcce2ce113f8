package kd.hrmp.hrss.formplugin.web.search.weight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrss.TestData;

class AISearchInfoPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    static DynamicObject weight(DynamicObject scene, DynamicObject aiWord, Object... sub) {
        HRBaseServiceHelper h = new HRBaseServiceHelper("hrss_searchweight");
        DynamicObject w = h.generateEmptyDynamicObject();
        w.set("usescene", scene);
        DynamicObject row = w.getDynamicObjectCollection("entryentity").addNew();
        row.set("aiwordcategory", aiWord);
        DynamicObject subRow = sub.length > 0 ? row.getDynamicObjectCollection("subentryentity").addNew() : null;
        for (int i = 0; i < sub.length; i += 2) {
            subRow.set((String) sub[i], sub[i + 1]);
        }
        h.saveOne(w);
        return h.queryOne(w.getPkValue());
    }

    static FormView open(DynamicObject aiWord) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hrss_aisearchinfo");
        p.setCustomParam("aiWordId", aiWord.getPkValue());
        p.setCustomParam("aiWordName", aiWord.getString("name"));
        return Host.open(p);
    }

    @Test
    @DisplayName("J105 one embedded result form per scene with weights of the AI word, else the no-data panel")
    void embedsOneFormPerScene() {
        DynamicObject word = TestData.save("hrss_aiwordcategory", "name", "人名");
        DynamicObject grade = TestData.save("hrss_searchwgentries", "name", "高", "weightvalue", 3);
        FormView empty = open(word);
        assertEquals("AI词性排序权重详情_人名", empty.getCaption());
        assertFalse(empty.isVisible("search_flex"));
        assertTrue(empty.isVisible("nodata_flex"));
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
