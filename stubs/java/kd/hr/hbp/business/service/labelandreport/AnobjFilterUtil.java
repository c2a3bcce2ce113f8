// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.service.labelandreport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * The "param" list of the data-filter control: one entry per entity {text, level "1", children (JSON array of
 * {number, id, name, text, type, typeDetail, dateFormat | entityNumber, level "2"})}; the id is the field's
 * getHRFilterParam().
 */
public class AnobjFilterUtil {
    private AnobjFilterUtil() {
    }

    public static List<Map<String, String>> getParamList(List<QueryFieldCommonBo> fields) {
        Map<String, List<Map<String, String>>> byEntity = new LinkedHashMap<>();
        Map<String, String> entityNames = new LinkedHashMap<>();
        for (QueryFieldCommonBo f : fields) {
            String entityAlias = f.getFieldAlias().substring(0, f.getFieldAlias().indexOf('.'));
            String name = f.getFieldName().getLocaleValue();
            Map<String, String> child = new LinkedHashMap<>();
            child.put("number", f.getFieldAlias());
            child.put("id", f.getHRFilterParam());
            child.put("name", name);
            child.put("text", name);
            String type = type(f);
            child.put("type", type);
            child.put("typeDetail", f.getValueType());
            if ("date".equals(type)) {
                child.put("dateFormat", "yyyy-MM-dd");
            } else if ("basedata".equals(type)) {
                child.put("entityNumber", f.getBaseDataNum());
            }
            child.put("level", "2");
            byEntity.computeIfAbsent(entityAlias, k -> new ArrayList<>()).add(child);
            entityNames.putIfAbsent(entityAlias, f.getEntityName().getLocaleValue());
        }
        List<Map<String, String>> params = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, String>>> e : byEntity.entrySet()) {
            Map<String, String> entity = new LinkedHashMap<>();
            entity.put("text", entityNames.get(e.getKey()));
            entity.put("level", "1");
            entity.put("children", JSON.toJSONString(e.getValue()));
            params.add(entity);
        }
        return params;
    }

    private static String type(QueryFieldCommonBo f) {
        String control = f.getControlType();
        if (FieldControlType.COMBO.getValue().equals(control) || FieldControlType.MUL_COMBO.getValue().equals(control)) {
            return "enum";
        }
        if (f.getBaseDataNum() != null && !f.getBaseDataNum().isEmpty() && f.getFieldAlias().endsWith(".id")) {
            return "basedata";
        }
        String v = f.getValueType();
        if (DataTypeEnum.DATETIME.getDataTypeKey().equals(v)) {
            return "date";
        }
        if (DataTypeEnum.BOOLEAN.getDataTypeKey().equals(v)) {
            return "boolean";
        }
        if (DataTypeEnum.INTEGER.getDataTypeKey().equals(v) || DataTypeEnum.LONG.getDataTypeKey().equals(v)
                || DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(v)) {
            return "number";
        }
        return "text";
    }
}
