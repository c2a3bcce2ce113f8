package kd.hrmp.hrss.formplugin.web.search.searchobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.Host;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hrss.TestData;

class SearchObjectListPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    @DisplayName("J75 the list creates and opens search objects in their edit form")
    void newAndOpen() {
        TestData.searchObject("obj");
        ListView list = Host.openList("hrss_searchobject");
        list.invokeOperation("new");
        FormView edit = Host.lastShown(list);
        assertNotNull(edit.getPlugin(SearchObjectEdit.class));
        assertEquals("true", edit.getPageCache().get("isNew"));
        list.openRow(0);
        edit = Host.lastShown(list);
        assertEquals("obj", edit.getModel().getValue("number"));
        assertEquals(2, com.alibaba.fastjson.JSON.parseArray(edit.getPageCache().get("queryFields")).size());
    }
}
