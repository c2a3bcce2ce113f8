// Stand-in of the host platform (date property), for running the plugins here.
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Date and datetime fields. */
public class DateProp extends DynamicProperty {
    public DateProp(String name) {
        this(name, "datetime");
    }

    public DateProp(String name, String type) {
        super(name, type);
    }

    @Override
    public Class<?> getPropertyType() {
        return Date.class;
    }

    @Override
    public Object convertValue(Object value) {
        if (value == null || value instanceof Date) {
            return value;
        }
        if (value instanceof Number n) {
            return new Date(n.longValue());
        }
        if (value instanceof LocalDateTime t) {
            return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate d) {
            return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
