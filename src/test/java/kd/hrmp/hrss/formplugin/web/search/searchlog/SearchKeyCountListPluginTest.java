/*
 * Checks the hrss_searchkeycount list, whose rows group hrss_usersearchlog records by scene, page
 * and key with a count. The expected rows run from the highest count down. The blank key never
 * shows up, while the log with no scene still forms its own row. shown adds filters to the shared
 * parameter, refreshes the list and prints each row as id, scene number, page number, key and
 * count, followed by the total.
 */
package kd.hrmp.hrss.formplugin.web.search.searchlog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hrss.TestData;

class SearchKeyCountListPluginTest {
    /**
     * JUnit creates a new instance for each test, so the parameter starts empty, but within one
     * test each shown call adds to the filters already there.
     */
    private final ListShowParameter param = new ListShowParameter();
    private ListView list;

    @BeforeEach
    void reset() {
        Host.reset();
        DynamicObject s1 = TestData.save("hrss_searchscene", "number", "s1", "name", "场景1");
        DynamicObject s2 = TestData.save("hrss_searchscene", "number", "s2", "name", "场景2");
        DynamicObject page = TestData.save("hrss_searchpage", "number", "p1");
        log(s1, page, "java", 3);
        log(s2, page, "java", 2);
        log(s1, page, "go", 1);
        // Two logs with a blank key; no expected row contains them.
        log(s1, page, " ", 2);
        // A log with no scene appears in the output with scene number null.
        log(null, page, "rust", 4);
        param.setBillFormId("hrss_searchkeycount");
        list = Host.openList(param);
    }

    private static void log(DynamicObject scene, DynamicObject page, String key, int times) {
        for (int i = 0; i < times; i++) {
            TestData.save("hrss_usersearchlog", "searchscene", scene, "searchpage", page, "searchkey", key);
        }
    }

    private String shown(QFilter... filters) {
        param.getListFilterParameter().getQFilters().addAll(List.of(filters));
        list.refresh();
        // The long id, the strings and the int count concatenate into one token per row, for
        // example 1, null, p1, rust and 4 giving "1nullp1rust4".
        return list.getRows().stream().map(r -> r.getLong("id") + r.getString("searchscene.number") + r.getString("searchpage.number")
                + r.getString("searchkey") + r.getInt("scount")).collect(Collectors.joining(",")) + " of " + list.getTotalCount();
    }

    @Test
    @DisplayName("J34 one row per scene, page and key with its count; list filters narrow the counts")
    void countsPerKey() {
        assertEquals("1nullp1rust4,2s1p1java3,3s2p1java2,4s1p1go1 of 4", shown());
        // The fuzzy jav keeps both java rows, one per scene. The next call adds scene name 场景2 on
        // top, leaving only the s2 row.
        assertEquals("1s1p1java3,2s2p1java2 of 2", shown(new QFilter("searchkey", "ftlike", "jav")));
        assertEquals("1s2p1java2 of 1", shown(new QFilter("searchscene.name", "=", "场景2")));
    }

    @Test
    @DisplayName("J34 fuzzy filters keep their place under or")
    void fuzzyUnderOr() {
        // The fuzzy or exact pair keeps the go row and the s2 java row.
        assertEquals("1s2p1java2,2s1p1go1 of 2",
                shown(new QFilter("searchkey", "ftlike", "go").or(new QFilter("searchscene.number", "=", "s2"))));
        // Filters accumulate, so this is (go or s2) and (rust or jav), which leaves only s2 java
        // with count 2.
        assertEquals("1s2p1java2 of 1",
                shown(new QFilter("searchkey", "ftlike", "rust").or(new QFilter("searchkey", "ftlike", "jav"))));
    }

    @Test
    @DisplayName("J34 an empty scene matches logs without one; an empty in-list matches nothing")
    void emptyValues() {
        // QEmptyValue on searchscene.id matches only the scene-less rust row.
        assertEquals("1nullp1rust4 of 1", shown(new QFilter("searchscene.id", "=", new QEmptyValue())));
        // Added on top of the first filter, the empty in-list leaves no rows, so shown prints only
        // " of 0".
        assertEquals(" of 0", shown(new QFilter("searchpage.id", "in", List.of())));
    }
}
