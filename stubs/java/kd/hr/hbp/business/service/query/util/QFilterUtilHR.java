// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import host.Sql;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.orm.query.QFilter;

/** Writes a filter whose properties are column names as SQL text, values inline. */
public class QFilterUtilHR {
    private static final AtomicLong TABLES = new AtomicLong();

    private QFilterUtilHR() {
    }

    /**
     * The filter (with its and/or parts) as a SQL condition. An in / not in list of at least tmpTableThreshold values
     * goes into a new temp table (put into tmpTables under its name; close() drops it) and is read from there.
     */
    public static String toQFilterString(QFilter filter, boolean flag1, boolean flag2, Map<String, PKTempTable> tmpTables,
            DBRoute route, int tmpTableThreshold) {
        List<String> parts = new ArrayList<>();
        // each condition is swapped for a marker so that QFilter's own text keeps the and/or structure
        QFilter marked = filter.trans(f -> {
            parts.add(condition(f, tmpTables, tmpTableThreshold));
            return new QFilter("__c" + (parts.size() - 1) + "__", "is null", null);
        });
        String text = "(" + marked + ")";
        for (int i = 0; i < parts.size(); i++) {
            text = text.replace("__c" + i + "__ is null", parts.get(i));
        }
        return text;
    }

    private static String condition(QFilter f, Map<String, PKTempTable> tmpTables, int threshold) {
        String op = f.getCP();
        if ((op.equals("in") || op.equals("not in")) && f.getValue() instanceof Collection
                && ((Collection<?>) f.getValue()).size() >= threshold) {
            String table = tempTable((Collection<?>) f.getValue());
            tmpTables.put(table, () -> Sql.execute("DROP TABLE IF EXISTS " + table));
            return f.getProperty() + " " + op + " (SELECT fpk FROM " + table + ")";
        }
        return f.toString();
    }

    private static String tempTable(Collection<?> values) {
        String table = "tmp_pk_" + TABLES.incrementAndGet();
        boolean numbers = values.stream().allMatch(v -> v instanceof Number);
        Sql.execute("CREATE TABLE " + table + " (fpk " + (numbers ? "BIGINT" : "VARCHAR(255)") + ")");
        for (Object v : values) {
            Sql.execute("INSERT INTO " + table + " (fpk) VALUES (?)", numbers ? ((Number) v).longValue() : String.valueOf(v));
        }
        return table;
    }
}
