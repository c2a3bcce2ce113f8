/*
 * Tests the search object list. The new operation must open an edit form flagged isNew in its page
 * cache, and opening row 0, the only object saved, must load that object.
 */
package kd.hrmp.hrss.formplugin.web.search.searchobj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hrss.TestData;

class SearchObjectListPluginTest {

    @Test
    @DisplayName("J75 the list creates and opens search objects in their edit form")
    void newAndOpen() {
        Host.reset();
        TestData.searchObject("obj");
        ListView list = Host.openList("hrss_searchobject");
        list.invokeOperation("new");
        assertEquals("true", Host.lastShown(list).getPageCache().get("isNew"));
        list.openRow(0);
        // The opened form holds the saved object's number, which shows that the row opened that
        // record.
        assertEquals("obj", Host.lastShown(list).getModel().getValue("number"));
    }
}
