/*
 * Rewrites each list filter on the user search log entity so it can be used as plain SQL against
 * t_hrss_usersearchlog. apply maps ftlike to like, lets constant conditions through unchanged,
 * resolves the filter's property with QFilterUtil against a fixed single-table context, hands the
 * result to processSpecialFilter and then puts the column alias in place of the property name.
 * processSpecialFilter changes filters in place: empty-value tests become type-specific
 * placeholder values or is null, and empty collections become the constant conditions 1 != 1 or 1
 * = 1. Because filters are changed in place, callers need to pass filters they can afford to have
 * changed.
 */
package kd.hrmp.hrss.formplugin.web.search.searchlog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.complexobj.util.QFilterUtil;
import kd.hr.hbp.business.service.query.util.QFilterESTransFunction;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;

/**
 * 转换搜索日志查询的QFilter
 */
public class SearchQFilterTransFunction implements Function<QFilter, QFilter> {
    
    private static final Log LOGGER = LogFactory.getLog(SearchQFilterTransFunction.class);
    /**
     * Built once per instance and shared by every apply call; it names only the search log entity
     * and its table.
     */
    private final HRComplexObjContext context = genComplexObjContext();
    private final MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();
    
    private HRComplexObjContext genComplexObjContext() {
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber("hrss_usersearchlog");
        context.setEntityTable("t_hrss_usersearchlog");
        // 搜索日志不需要关联其它对象
        context.setJoinRelationList(new ArrayList<>(0));
        return context;
    }


    @Override
    public QFilter apply(QFilter filter) {
        // Full-text like is not available in this SQL, so it falls back to an ordinary like.
        if ("ftlike".equals(filter.getCP())) {
            filter.__setCP("like");
        }
        
        if (filter.toString().equalsIgnoreCase("1 != 1")) {
            return filter;
        }
        // Property "1" marks a constant condition that processSpecialFilter produced earlier, so
        // it has no entity property to resolve.
        if (filter.getProperty().equals("1")) {
            return filter;
        }


        // 将二级基础资料属性转换为一级基础资料属性
        String propAlias = filter.getProperty();

        NestedBasicDataPropertyVO vo = QFilterUtil.changeSecondLvBDToFirstLvBDByFilterEx(propAlias, filter,
            context, entityTypeUtil);

        // Used when the property is not a second-level basedata path, in which case the first
        // lookup returns null.
        if (vo == null) {
            vo = QFilterUtil.getNestedBasicDataPropertyVO(filter,
                context.getEntityNumber(), true, context, entityTypeUtil);
        }
        
        // A failure here is only logged, so the filter goes on with whatever changes were made
        // before the exception.
        try {
            processSpecialFilter(vo.filter, vo.dataEntityProperty);
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
        // 将属性名替换为表字段名
        if (!vo.filter.getProperty().equals("1")) {
            String nowPropName = vo.dataEntityProperty.getAlias();
            vo.filter.__setProperty(nowPropName);
        }
        return vo.filter;
    }


    private void processSpecialFilter(QFilter filter, IDataEntityProperty property)
        throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {

        // A "not exists" filter whose value is "1 = 1" becomes an equality test of the property
        // against 0.
        if (filter.getCP().equalsIgnoreCase("not exists")
            && filter.getValue().toString().equalsIgnoreCase("1 = 1")) {
            filter.__setCP("=");
            filter.__setValue(0L);
            return;
        }

        // 空值条件按字段类型转换为占位值或is null
        String[] nameKeys = filter.getProperty().split("\\.");
        // The last path segment decides the case: for "user.id" it is "id", so only the
        // empty-value branch for references can apply.
        if (nameKeys[nameKeys.length - 1].equalsIgnoreCase("id")) {
            if (null != filter.getValue() && filter.getValue() instanceof QEmptyValue) {
                // 如：reference.boi1.id
                if (property instanceof BasedataProp) {
                    IDataEntityProperty refIdProp = ((BasedataProp)property).getRefIdProp();
                    if (refIdProp instanceof LongProp) {
                        // The placeholder is chosen by the reference's id type, a decimal for long
                        // ids and text for varchar ids.
                        QFilterESTransFunction.resetFilter(filter, QFilterUtil.hrEmptyDecimal);
                    } else if (refIdProp instanceof VarcharProp) {
                        QFilterESTransFunction.resetFilter(filter, QFilterUtil.hrEmptyText);
                    } else {
                        filter.__setCP("is null");
                    }
                } else {
                    filter.__setCP("is null");
                }
            }
        } else if (filter.getCP().equals("=") && filter.getValue() instanceof QEmptyValue) {
            Class<?> propertyType = property.getPropertyType();
            if (propertyType.equals(Integer.class) || propertyType.equals(int.class)
                || propertyType.equals(Long.class) || propertyType.equals(long.class)
                || propertyType.equals(BigDecimal.class)) {
                QFilterESTransFunction.resetFilter(filter, QFilterUtil.hrEmptyDecimal);
            } else if (propertyType.equals(String.class) || propertyType.equals(Boolean.class)
                || propertyType.equals(ILocaleString.class)) {
                // 文本类型（含多语）使用字段占位文本
                QFilterESTransFunction.resetFilter(filter, QFilterUtil.hrEmptyFieldText);
            } else {
                filter.__setCP("is null");
            }
        }
        
        // An "in" filter with no value at all is treated as a null test.
        if (filter.getCP().equalsIgnoreCase("in") && filter.getValue() == null) {
            filter.__setCP("is null");
        }

        // 空集合的条件转换为恒假条件 1 != 1（not in 空集合为恒真条件 1 = 1）
        if (filter.getValue() != null && filter.getValue() instanceof Collection) {
            Collection<Object> collection = (Collection<Object>)filter.getValue();
            // An empty collection would produce "in ()", so it is replaced with 1 != 1, which
            // matches no rows, or for "not in" with 1 = 1, which matches all rows.
            if (collection.isEmpty()) {
                filter.__setProperty("1");
                filter.__setCP(filter.getCP().equalsIgnoreCase("not in") ? "=" : "!=");
                filter.__setValue(1);
            }
        }
    }
}
