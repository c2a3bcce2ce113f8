// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.service.labelandreport;

import java.util.List;

import host.Meta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class AnalyseObjectUtil {
    private AnalyseObjectUtil() {
    }

    public static boolean isBaseDataType(String complexType) {
        return FieldComplexType.BASEDATA.getValue().equals(complexType);
    }

    public static String getBaseDataType(String baseDataNum) {
        return FieldComplexType.BASEDATA.getValue();
    }

    /** The base data entity reached by the alias ("<entityAlias>.org.name" → org's entity), or null. */
    public static String parseFieldAliasGetBaseDataNum(String entityNumber, String fieldAlias, MainEntityTypeUtil util) {
        String[] path = fieldAlias.split("\\.");
        DynamicObjectType type = Meta.type(entityNumber);
        String result = null;
        for (int i = 1; i < path.length; i++) {
            IDataEntityProperty p = type.getProperty(path[i]);
            if (!(p instanceof BasedataProp)) {
                break;
            }
            result = ((BasedataProp) p).getBaseEntityId();
            type = Meta.type(result);
        }
        return result;
    }

    /** Fills each field's control type: base data, else from its metadata property. */
    public static void setFieldControlType(List<QueryFieldCommonBo> fields) {
        for (QueryFieldCommonBo f : fields) {
            if (isBaseDataType(f.getComplexType()) || f.getBaseDataNum() != null && !f.getBaseDataNum().isEmpty()) {
                f.setControlType(FieldControlType.BASEDATA.getValue());
            } else {
                f.setControlType(EntityFields.controlType(EntityFields.property(f.getEntityNumber(), f.getFieldPath())));
            }
        }
    }
}
