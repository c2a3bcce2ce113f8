/*
 * Works on QFilter arrays for the search log list. rebuidFlikeQFilterEx writes into the array it
 * is given, so a caller that still needs the original filters should take copyQFilters first. Each
 * ftlike condition found inside a filter's tree is replaced through trans by an OR of like
 * conditions. The filter at that position is then swapped for a placeholder.
 */
package kd.hrmp.hrss.business.domain.search.service.searchlog;

import kd.bos.orm.query.QFilter;

/**
 * 搜索日志列表的过滤条件处理：全文模糊（ftlike）改写为普通 like。
 */
public class QFilterSaveLogHelper {

    private QFilterSaveLogHelper() {
    }

    /** 深拷贝，null 元素保持 null */
    public static QFilter[] copyQFilters(QFilter[] filters) {
        QFilter[] copies = new QFilter[filters.length];
        for (int i = 0; i < filters.length; i++) {
            copies[i] = filters[i] == null ? null : filters[i].copy();
        }
        return copies;
    }

    /**
     * 重建含 ftlike 条件（可能嵌套，属性可能是逗号连接的多个属性）的过滤条件：每个 ftlike 就地改为等价的 like
     * （每个属性一个 like，用 or 连接），and/or 结构不变。原条件在 filters 中整体改为恒真的 "placeholderProp = 1"。
     * 返回的数组与 filters 等长，没有 ftlike 的位置为 null。
     */
    public static QFilter[] rebuidFlikeQFilterEx(QFilter[] filters, String placeholderProp) {
        QFilter[] rebuilt = new QFilter[filters.length];
        for (int i = 0; i < filters.length; i++) {
            if (filters[i] == null) {
                continue;
            }
            // A one-element array lets the lambda record a hit, since it cannot assign a local
            // variable.
            boolean[] found = {false};
            QFilter likes = filters[i].trans(filter -> {
                // A condition on placeholderProp is left as it is, even when its operator is
                // ftlike.
                if (!isFtlike(filter) || placeholderProp.equals(filter.getProperty())) {
                    return filter;
                }
                found[0] = true;
                return toLike(filter);
            });
            if (found[0]) {
                rebuilt[i] = likes;
                // The input array is changed in place: that position now holds an always-true
                // condition, and the like version is returned at the same index.
                filters[i] = new QFilter(placeholderProp, "=", 1);
            }
        }
        return rebuilt;
    }

    private static boolean isFtlike(QFilter filter) {
        return filter.getCP() != null && "ftlike".equalsIgnoreCase(filter.getCP().trim());
    }

    private static QFilter toLike(QFilter filter) {
        Object value = filter.getValue();
        String text = value == null ? "" : value.toString();
        // A value without % is wrapped as a contains-match, e.g. "li" becomes "%li%". A null value
        // yields "%%".
        String pattern = text.contains("%") ? text : "%" + text + "%";
        QFilter result = null;
        // A multi-property ftlike such as "name,number" with "li" becomes name like %li% or number
        // like %li%. Blank segments are skipped.
        for (String property : filter.getProperty().split(",")) {
            if (property.trim().isEmpty()) {
                continue;
            }
            QFilter like = new QFilter(property.trim(), "like", pattern);
            result = result == null ? like : result.or(like);
        }
        // If every segment was blank, one like on the whole property string is returned instead.
        return result == null ? new QFilter(filter.getProperty(), "like", pattern) : result;
    }
}
