/*
 * Loads one hrss_customfilter record, together with its filter entries, by its pk.
 */
package kd.hrmp.hrss.business.domain.search.service.filter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 自定义过滤（hrss_customfilter）的读取。
 */
public class CustomFilterServiceHelper {

    public static final String ENTITY = "hrss_customfilter";

    private CustomFilterServiceHelper() {
    }

    /**
     * 自定义过滤及其过滤项分录（filternumber、filtername、filtertype、filterrule、filterdescription）。
     */
    public static DynamicObject getCustomFilterDy(Long id) {
        return new HRBaseServiceHelper(ENTITY).loadDynamicObject(new QFilter("id", "=", id));
    }
}
