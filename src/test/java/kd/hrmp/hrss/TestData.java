package kd.hrmp.hrss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectSaveOp;

/** Rows the tests share: users, and a search object over bos_user (alias "user") stored as its save would store it. */
public final class TestData {
    private TestData() {
    }

    public static DynamicObject save(String entityNumber, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        helper.saveOne(row);
        return helper.queryOne(row.getPkValue());
    }

    public static DynamicObject user(String number, String name) {
        return save("bos_user", "number", number, "name", name);
    }

    /** A saved search object with main entity bos_user (alias "user") and the query fields user.number, user.name. */
    public static DynamicObject searchObject(String number) {
        DynamicObject obj = save("hrss_searchobject", "number", number, "name", number, "status", "A");
        Map<String, Object> main = new HashMap<>();
        main.put("entityNumber", "bos_user");
        main.put("entityAlias", "user");
        main.put("entityName", new LocaleString("人员"));
        main.put("type", "main");
        main.put("longNumber", "0");
        main.put("searchTarget", true);
        List<Map<String, Object>> fields = new ArrayList<>();
        for (String path : new String[]{"number", "name"}) {
            Map<String, Object> field = new HashMap<>();
            field.put("fieldAlias", "user." + path);
            field.put("fieldName", new LocaleString(path));
            field.put("fieldNumber", path);
            field.put("entityNumber", "bos_user");
            field.put("fieldPath", path);
            field.put("valueType", "string");
            fields.add(field);
        }
        Map<String, String> variables = new HashMap<>();
        variables.put("joinEntities", JSON.toJSONString(List.of(main)));
        variables.put("queryFields", JSON.toJSONString(fields));
        variables.put("entityRelations", "[]");
        new SearchObjectSaveOp().execute("save", obj, variables);
        return obj;
    }
}
