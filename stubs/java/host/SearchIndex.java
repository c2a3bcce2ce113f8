// Stand-in of the search index server (documents per index, kept in memory), for running the plugins here.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public final class SearchIndex {
    private static final Map<String, List<Map<String, Object>>> INDEXES = new LinkedHashMap<>();

    static {
        Store.onReset(SearchIndex::reset);
    }

    private SearchIndex() {
    }

    /** The connection setting: any stored hrcs_esconfig row. */
    public static boolean configured() {
        return !Store.query("hrcs_esconfig").isEmpty();
    }

    /** Empties the index (creating it when missing). */
    public static synchronized void clear(String index) {
        INDEXES.put(index, new ArrayList<>());
    }

    public static synchronized void add(String index, Map<String, Object> doc) {
        INDEXES.computeIfAbsent(index, k -> new ArrayList<>()).add(new LinkedHashMap<>(doc));
    }

    public static synchronized int count(String index) {
        List<Map<String, Object>> docs = INDEXES.get(index);
        return docs == null ? 0 : docs.size();
    }

    public static synchronized boolean exists(String index) {
        return INDEXES.containsKey(index);
    }

    /**
     * Copies of the documents that match every filter and, when a keyword is given, have it in one of the fields:
     * contained in the text when fuzzy, else equal to it.
     */
    public static synchronized List<Map<String, Object>> search(String index, String keyword, Collection<String> fields,
            boolean fuzzy, QFilter... filters) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> doc : INDEXES.getOrDefault(index, new ArrayList<>())) {
            if (matches(doc, keyword, fields, fuzzy) && passes(doc, filters)) {
                result.add(new LinkedHashMap<>(doc));
            }
        }
        return result;
    }

    private static boolean matches(Map<String, Object> doc, String keyword, Collection<String> fields, boolean fuzzy) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return true;
        }
        for (String key : fields) {
            Object v = doc.get(key);
            if (v != null && (fuzzy ? v.toString().contains(keyword) : v.toString().equals(keyword))) {
                return true;
            }
        }
        return false;
    }

    private static boolean passes(Map<String, Object> doc, QFilter[] filters) {
        for (QFilter f : filters) {
            if (!f.trans(c -> anyValue(doc, c)).test(doc::get)) {
                return false;
            }
        }
        return true;
    }

    /** A field holding several values (a list) meets a condition when one of its values does. */
    private static QFilter anyValue(Map<String, Object> doc, QFilter condition) {
        if (!(doc.get(condition.getProperty()) instanceof Collection<?> values) || values.isEmpty()) {
            return condition;
        }
        return new QFilter("1", "=", values.stream().anyMatch(v -> condition.test(k -> v)) ? 1 : 0);
    }

    private static synchronized void reset() {
        INDEXES.clear();
    }
}
