// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.service.labelandreport;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;

public class SelectEntityFieldUtil {
    private SelectEntityFieldUtil() {
    }

    /** The entity's field tree (aliases "<entityAlias>.<path>"); children null when the entity has no metadata. */
    public static SelectFieldTreeNode getEntityFields(String entityNumber, String entityAlias, boolean isMainEntity) {
        SelectFieldTreeNode root = new SelectFieldTreeNode();
        root.setId(entityAlias);
        root.setFieldAlias(entityAlias);
        List<EntityFields.Field> fields = EntityFields.of(entityNumber);
        if (fields == null) {
            root.setName(entityNumber);
            return root;
        }
        root.setName(EntityFields.entityName(entityNumber));
        root.setChildren(nodes(fields, entityAlias));
        return root;
    }

    private static List<SelectFieldTreeNode> nodes(List<EntityFields.Field> fields, String entityAlias) {
        List<SelectFieldTreeNode> nodes = new ArrayList<>();
        for (EntityFields.Field f : fields) {
            SelectFieldTreeNode n = new SelectFieldTreeNode();
            n.setId(entityAlias + "." + f.path);
            n.setFieldAlias(n.getId());
            n.setName(f.path);
            n.setValueType(EntityFields.valueType(f.prop));
            n.setBaseDataNum(f.baseDataNum);
            if (!f.children.isEmpty()) {
                n.setChildren(nodes(f.children, entityAlias));
            }
            nodes.add(n);
        }
        return nodes;
    }
}
