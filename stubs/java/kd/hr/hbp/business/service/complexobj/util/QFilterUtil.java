// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.service.complexobj.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;

/** Resolves a filter's property path on an entity to one of the entity's own properties (a table column). */
public class QFilterUtil {
    /** Values standing for "empty" in the tables: 0 for numbers and ids, one space for text. */
    public static final BigDecimal hrEmptyDecimal = BigDecimal.ZERO;
    public static final String hrEmptyText = " ";
    public static final String hrEmptyFieldText = " ";

    private QFilterUtil() {
    }

    /**
     * A filter on "a.b.x" where a is base data of the entity and b base data of a's entity becomes "a in [ids of a's
     * rows matching b.x]"; null for any other path.
     */
    public static NestedBasicDataPropertyVO changeSecondLvBDToFirstLvBDByFilterEx(String propAlias, QFilter filter,
            HRComplexObjContext ctx, MainEntityTypeUtil util) {
        String[] path = propAlias.split("\\.");
        if (path.length < 3) {
            return null;
        }
        IDataEntityProperty first = Meta.type(ctx.getEntityNumber()).getProperty(path[0]);
        if (!(first instanceof BasedataProp)) {
            return null;
        }
        DynamicObjectType target = Meta.type(((BasedataProp) first).getBaseEntityId());
        if (!(target.getProperty(path[1]) instanceof BasedataProp)) {
            return null;
        }
        return new NestedBasicDataPropertyVO(throughBaseData((BasedataProp) first, propAlias, filter), first);
    }

    /**
     * The property of the filter's path on the entity: "x" is x; "a.id" is the base data a; "a.x" becomes
     * "a in [ids of a's rows matching x]" (kept as is for an empty-value filter).
     */
    public static NestedBasicDataPropertyVO getNestedBasicDataPropertyVO(QFilter filter, String entityNumber, boolean flag,
            HRComplexObjContext ctx, MainEntityTypeUtil util) {
        String[] path = filter.getProperty().split("\\.");
        IDataEntityProperty first = Meta.type(entityNumber).getProperty(path[0]);
        if (path.length == 1 || !(first instanceof BasedataProp) || "id".equals(path[path.length - 1]) && path.length == 2
                || filter.getValue() instanceof QEmptyValue) {
            return new NestedBasicDataPropertyVO(filter, first);
        }
        return new NestedBasicDataPropertyVO(throughBaseData((BasedataProp) first, filter.getProperty(), filter), first);
    }

    private static QFilter throughBaseData(BasedataProp first, String path, QFilter filter) {
        String rest = path.substring(path.indexOf('.') + 1);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.query(first.getBaseEntityId(), new QFilter(rest, filter.getCP(), filter.getValue()))) {
            ids.add(row.getPkValue());
        }
        return new QFilter(first.getName(), "in", ids);
    }
}
