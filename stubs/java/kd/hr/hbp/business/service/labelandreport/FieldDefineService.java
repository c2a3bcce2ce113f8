// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.business.service.labelandreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Meta;
import host.Services;
import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/** Field trees of entities (from their metadata) and the entities one can join (the stored entities, by app). */
public class FieldDefineService {
    private boolean setComplexType = true;

    public FieldDefineService() {
    }

    public void setSetComplexType(boolean setComplexType) {
        this.setComplexType = setComplexType;
    }

    /**
     * One tree per join entity; nodes of the selected fields are selected and carry their saved names (and their saved
     * complex type where the tree has none); nodes of the referenced fields are disabled.
     */
    public List<FieldTreeNode> getEntityAllFields(List<JoinEntityCommonBo> joinEntities, List<QueryFieldCommonBo> selectedFields,
            Set<String> refFieldAliases) {
        Map<String, QueryFieldCommonBo> selected = new HashMap<>();
        for (QueryFieldCommonBo f : selectedFields) {
            selected.put(f.getFieldAlias(), f);
        }
        List<FieldTreeNode> trees = new ArrayList<>();
        for (JoinEntityCommonBo je : joinEntities) {
            FieldTreeNode root = getEntityFiledBo(je.getEntityNumber(), je.getEntityAlias(), "main".equals(je.getType()), null);
            if (je.getEntityName() != null) {
                root.setName(je.getEntityName());
            }
            mark(root.getChildren(), selected, refFieldAliases);
            trees.add(root);
        }
        return trees;
    }

    private static void mark(List<FieldTreeNode> nodes, Map<String, QueryFieldCommonBo> selected, Set<String> refFieldAliases) {
        if (nodes == null) {
            return;
        }
        for (FieldTreeNode n : nodes) {
            QueryFieldCommonBo f = selected.get(n.getFieldAlias());
            if (f != null) {
                n.setSelected(Boolean.TRUE);
                n.setName(f.getFieldName());
                if (n.getComplexType() == null) {
                    n.setComplexType(f.getComplexType());
                }
            }
            if (refFieldAliases != null && refFieldAliases.contains(n.getFieldAlias())) {
                n.setDisabled(Boolean.TRUE);
            }
            mark(n.getChildren(), selected, refFieldAliases);
        }
    }

    /** The field tree of one entity: a root entity node, then field nodes "<entityAlias>.<path>". */
    public FieldTreeNode getEntityFiledBo(String entityNumber, String entityAlias, boolean isMainEntity, Set<String> refFieldAliases) {
        FieldTreeNode root = new FieldTreeNode();
        root.setFieldAlias(entityAlias);
        root.setEntityNumber(entityNumber);
        LocaleString entityName = new LocaleString(EntityFields.entityName(entityNumber));
        root.setName(entityName);
        root.setEntityName(entityName);
        root.setChildren(nodes(EntityFields.of(entityNumber), entityNumber, entityAlias, entityName));
        return root;
    }

    private List<FieldTreeNode> nodes(List<EntityFields.Field> fields, String entityNumber, String entityAlias,
            LocaleString entityName) {
        List<FieldTreeNode> nodes = new ArrayList<>();
        for (EntityFields.Field f : fields) {
            FieldTreeNode n = new FieldTreeNode();
            n.setFieldAlias(entityAlias + "." + f.path);
            n.setName(new LocaleString(f.path));
            n.setEntityNumber(entityNumber);
            n.setEntityName(entityName);
            n.setFieldPath(f.path);
            n.setValueType(EntityFields.valueType(f.prop));
            n.setBaseDataNum(f.baseDataNum);
            if (f.baseDataNum != null) {
                n.setBaseDataIdType(EntityFields.idType(f.baseDataNum));
            }
            if (setComplexType) {
                n.setComplexType(f.baseDataNum == null ? FieldComplexType.NORMAL.getValue() : FieldComplexType.BASEDATA.getValue());
            }
            if (f.children.isEmpty()) {
                n.setField(Boolean.TRUE);
            } else {
                n.setChildren(nodes(f.children, entityNumber, entityAlias, entityName));
            }
            nodes.add(n);
        }
        return nodes;
    }

    /** The stored entities of the classpath metadata, grouped by app (the part of the number before "_"). */
    public List<DataSourceCloudBo> getDataSourceTree() {
        Map<String, DataSourceCloudBo> clouds = new LinkedHashMap<>();
        for (String number : Services.entityNumbers()) {
            if (!Meta.type(number).isStored()) {
                continue;
            }
            String app = number.contains("_") ? number.substring(0, number.indexOf('_')) : number;
            DataSourceCloudBo cloud = clouds.computeIfAbsent(app, k -> {
                DataSourceCloudBo c = new DataSourceCloudBo();
                c.setId(k);
                c.setName(k);
                return c;
            });
            Map<String, String> entity = new LinkedHashMap<>();
            entity.put("number", number);
            entity.put("name", EntityFields.entityName(number));
            cloud.getEntities().add(entity);
        }
        return new ArrayList<>(clouds.values());
    }

    /** Every entity of the clouds, flat: {number, name, cloud}. */
    public List<Map<String, String>> getAllEntities(List<DataSourceCloudBo> clouds) {
        List<Map<String, String>> all = new ArrayList<>();
        for (DataSourceCloudBo cloud : clouds) {
            for (Map<String, String> e : cloud.getEntities()) {
                Map<String, String> entity = new LinkedHashMap<>(e);
                entity.put("cloud", cloud.getId());
                all.add(entity);
            }
        }
        return all;
    }
}
