package kd.hrmp.hrss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectSaveOp;

/** What the tests share: rows, users, a search object over bos_user (alias "user"), and forms opened with custom params. */
public final class TestData {
    private TestData() {
    }

    /**
     * Returns the row reloaded by its pk, so values set while saving are present.
     */
    public static DynamicObject save(String entityNumber, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject row = set(helper.generateEmptyDynamicObject(), keyValues);
        helper.saveOne(row);
        return helper.queryOne(row.getPkValue());
    }

    /** A new row of the entry; Store.save(header) stores it. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... keyValues) {
        // addNew attaches the row to the parent's entry. Nothing is stored until the header is
        // saved.
        return set(parent.getDynamicObjectCollection(entry).addNew(), keyValues);
    }

    private static DynamicObject set(DynamicObject row, Object... keyValues) {
        // keyValues alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a key that is not a String throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /** The pk of the first stored row whose key equals value. */
    public static Object pk(String entityNumber, String key, Object value) {
        // Expects at least one matching row; with none, get(0) fails.
        return Store.query(entityNumber, new QFilter(key, "=", value)).get(0).getPkValue();
    }

    /** The values of one field in the list's rows, in row order. */
    public static List<Object> column(ListView list, String key) {
        // toList returns an unmodifiable list.
        return list.getRows().stream().map(r -> r.get(key)).toList();
    }

    /** A field or label tree as the forms pass it: "0" > "user" > checkable "user.name", plain "user.number". */
    public static String tree() {
        // Arguments are parent id, id and text. Each child's parent id must equal the id of the
        // node it is added to.
        TreeNode user = new TreeNode("0", "user", "人员");
        TreeNode name = new TreeNode("user", "user.name", "姓名");
        // Only user.name is checkable; user.number stays a plain node.
        name.setCheckable(true);
        user.addChild(name);
        user.addChild(new TreeNode("user", "user.number", "工号"));
        TreeNode root = new TreeNode("", "0", "全部");
        root.addChild(user);
        return SerializationUtils.toJsonString(root);
    }

    /** Opens the form with custom params (name, value, ...), as its opener would. */
    public static FormView open(String formId, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            // Same name and value pairing as set; an odd count fails on the last name.
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(p);
    }

    public static DynamicObject user(String number, String name) {
        return save("bos_user", "number", number, "name", name);
    }

    /** A saved search object with main entity bos_user (alias "user") and the query fields user.number, user.name. */
    public static DynamicObject searchObject(String number) {
        DynamicObject obj = save("hrss_searchobject", "number", number, "name", number, "status", "A");
        Map<String, Object> main = new HashMap<>();
        // Keys match the getters of SchObjJoinEntity, so the JSON binds to that class.
        main.put("entityNumber", "bos_user");
        main.put("entityAlias", "user");
        main.put("entityName", new LocaleString("人员"));
        main.put("type", "main");
        main.put("longNumber", "0");
        main.put("searchTarget", true);
        List<Map<String, Object>> fields = new ArrayList<>();
        for (String path : new String[]{"number", "name"}) {
            Map<String, Object> field = new HashMap<>();
            // The alias is the entity alias plus the path, e.g. "user.number", the same ids as in
            // tree().
            field.put("fieldAlias", "user." + path);
            field.put("fieldName", new LocaleString(path));
            field.put("fieldNumber", path);
            field.put("entityNumber", "bos_user");
            field.put("fieldPath", path);
            field.put("valueType", "string");
            fields.add(field);
        }
        Map<String, String> variables = new HashMap<>();
        // Each variable holds JSON text. entityRelations is an empty array because only one entity
        // is joined.
        variables.put("joinEntities", JSON.toJSONString(List.of(main)));
        variables.put("queryFields", JSON.toJSONString(fields));
        variables.put("entityRelations", "[]");
        // Runs the real save operation so the entries are written as a save from the form would
        // write them. obj is returned as passed, not reloaded afterwards.
        new SearchObjectSaveOp().execute("save", obj, variables);
        return obj;
    }
}
