// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.service.labelandreport;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;

public class SelectEntityFieldUtil {
    private SelectEntityFieldUtil() {
    }

    /** The entity's field tree (aliases "<entityAlias>.<path>"). */
    public static SelectFieldTreeNode getEntityFields(String entityNumber, String entityAlias, boolean isMainEntity) {
        SelectFieldTreeNode root = new SelectFieldTreeNode();
        root.setFieldAlias(entityAlias);
        root.setChildren(nodes(EntityFields.of(entityNumber), entityAlias));
        return root;
    }

    private static List<SelectFieldTreeNode> nodes(List<EntityFields.Field> fields, String entityAlias) {
        List<SelectFieldTreeNode> nodes = new ArrayList<>();
        for (EntityFields.Field f : fields) {
            SelectFieldTreeNode n = new SelectFieldTreeNode();
            n.setFieldAlias(entityAlias + "." + f.path);
            if (!f.children.isEmpty()) {
                n.setChildren(nodes(f.children, entityAlias));
            }
            nodes.add(n);
        }
        return nodes;
    }
}
