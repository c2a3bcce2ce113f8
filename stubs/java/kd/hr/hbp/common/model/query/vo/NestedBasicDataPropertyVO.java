// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.model.query.vo;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

/** A filter and the entity property it was resolved to (the property's alias is its table column). */
public class NestedBasicDataPropertyVO {
    public QFilter filter;
    public IDataEntityProperty dataEntityProperty;

    public NestedBasicDataPropertyVO(QFilter filter, IDataEntityProperty dataEntityProperty) {
        this.filter = filter;
        this.dataEntityProperty = dataEntityProperty;
    }
}
