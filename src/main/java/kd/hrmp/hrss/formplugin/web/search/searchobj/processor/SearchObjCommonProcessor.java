/*
 * Keeps the search-object edit page's working state as JSON strings in the view's page cache, and
 * turns them back into typed lists. The getters parse the cached join entities, entity relations,
 * current query fields and original query fields. They return an empty list when a key is missing
 * or blank. getSelectedQueryFields builds the selected fields by overlaying tree-node data onto
 * the original query fields, matched by alias. setAllFieldsToCache flattens field trees into one
 * cached list, which grows with each call. All view and model access goes through the plugin given
 * to the constructor.
 */
package kd.hrmp.hrss.formplugin.web.search.searchobj.processor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.common.constants.search.searchobj.SearchObjectConstants;
import kd.hrmp.hrss.common.model.searchobj.SchObjEntityRelation;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;
import kd.hrmp.hrss.formplugin.web.search.searchobj.SearchObjectEdit;

/**
 * 搜索对象页面通用处理方法
 */
public class SearchObjCommonProcessor implements SearchObjectConstants {
    /**
     * The edit plugin whose view supplies the page cache and data model used by every method here.
     */
    private SearchObjectEdit plugin;

    public SearchObjCommonProcessor(SearchObjectEdit plugin) {
        this.plugin = plugin;
    }

    /**
     * 根据树节点获取所有选中的列表显示字段
     *
     * @param entityNodes 实体节点对象
     * @return 查询字段列表
     */
    public List<SchObjQueryField> getSelectedQueryFields(Object entityNodes) {
        if (entityNodes == null) {
            return Collections.emptyList();
        }
        // The original query fields are indexed by alias, so a selected node can reuse the cached
        // object for the same field.
        String queryFieldsStr = getView().getPageCache().get("originQueryFields");
        Map<String, SchObjQueryField> queryFieldMap = Collections.emptyMap();
        if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
            List<SchObjQueryField> queryFieldBos = JSON.parseArray(queryFieldsStr, SchObjQueryField.class);
            // Collectors.toMap throws IllegalStateException if two cached fields share one alias.
            queryFieldMap = queryFieldBos.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
        }

        List<SchObjQueryField> selectedQueryFields = Lists.newArrayListWithCapacity(10);
        // The nodes are first serialized to JSON and then parsed back, so any object that
        // serializes to an array of field nodes is accepted. Only this top level is scanned;
        // children are not visited here.
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(SerializationUtils.toJsonString(entityNodes), FieldTreeNode.class);
        for (FieldTreeNode fieldTreeNode : fieldTreeNodes) {
            if (fieldTreeNode.getSelected() && fieldTreeNode.getField()) {
                // When an original field with this alias exists, its properties not overwritten
                // below are kept. Otherwise a blank field is filled from the node alone.
                SchObjQueryField queryFieldBo = queryFieldMap.get(fieldTreeNode.getFieldAlias());
                if (queryFieldBo == null) {
                    queryFieldBo = new SchObjQueryField();
                }
                queryFieldBo.setFieldName(fieldTreeNode.getName());
                // Field number and field alias are both taken from the node's alias.
                queryFieldBo.setFieldNumber(fieldTreeNode.getFieldAlias());
                queryFieldBo.setEntityNumber(fieldTreeNode.getEntityNumber());
                queryFieldBo.setEntityName(fieldTreeNode.getEntityName());
                queryFieldBo.setFieldAlias(fieldTreeNode.getFieldAlias());
                queryFieldBo.setFieldPath(fieldTreeNode.getFieldPath());
                queryFieldBo.setValueType(fieldTreeNode.getValueType());
                queryFieldBo.setComplexType(fieldTreeNode.getComplexType());
                queryFieldBo.setBaseDataNum(fieldTreeNode.getBaseDataNum());
                queryFieldBo.setBaseDataIdType(fieldTreeNode.getBaseDataIdType());

                selectedQueryFields.add(queryFieldBo);
            }
        }
        return selectedQueryFields;
    }

    /**
     * 获取缓存中所有的实体对象
     *
     * @return 缓存在界面上的实体对象列表，如果缓存中不存在，返回空集合
     */
    public List<SchObjJoinEntity> getAllJoinEntity() {
        // When the cache is empty this returns an immutable empty list. The other getters return a
        // new mutable list in that case.
        List<SchObjJoinEntity> joinEntityBos = Collections.emptyList();
        String entityStr = getView().getPageCache().get("joinEntities");
        if (HRStringUtils.isNotEmpty(entityStr)) {
            joinEntityBos = JSON.parseArray(entityStr, SchObjJoinEntity.class);
        }
        return joinEntityBos;
    }

    /**
     * 获取缓存中所有的实体关联关系
     * @return 缓存在界面上的实体关系列表，如果缓存中不存在，返回空集合
     */
    public List<SchObjEntityRelation> getEntityRelations(){
        List<SchObjEntityRelation> entityRelations = Lists.newArrayListWithCapacity(10);
        String entityRelationStr = getView().getPageCache().get("entityRelations");
        if (HRStringUtils.isNotEmpty(entityRelationStr)) {
            entityRelations = JSON.parseArray(entityRelationStr, SchObjEntityRelation.class);
        }
        return entityRelations;
    }

    /**
     * 获取缓存中的所有查询字段列表
     *
     * @return 缓存中的查询字段列表，如果缓存中不存在，返回空列表
     */
    public List<SchObjQueryField> getQueryFields() {
        List<SchObjQueryField> queryFields = Lists.newArrayListWithCapacity(10);
        String queryFieldStr = getView().getPageCache().get("queryFields");
        if (HRStringUtils.isNotEmpty(queryFieldStr)) {
            queryFields = JSON.parseArray(queryFieldStr, SchObjQueryField.class);
        }
        return queryFields;
    }

    /**
     * 获取缓存中的所有原始查询字段列表
     *
     * @return 缓存中的原始查询字段列表，如果缓存中不存在，返回空列表
     */
    public List<SchObjQueryField> getOriginalQueryFields() {
        List<SchObjQueryField> queryFields = Lists.newArrayListWithCapacity(10);
        String queryFieldStr = getView().getPageCache().get("originQueryFields");
        if (HRStringUtils.isNotEmpty(queryFieldStr)) {
            queryFields = JSON.parseArray(queryFieldStr, SchObjQueryField.class);
        }
        return queryFields;
    }
    /**
     * 获取缓存中的数据过滤规则引用的字段名称
     * @return 过滤规则引用的字段列表
     */
    public List<String> getDataFilterRefFieldAlias() {
        // The datafilter model value holds the rule condition as a JSON string.
        String dataFilter = (String)getModel().getValue("datafilter");
        if (HRStringUtils.isEmpty(dataFilter)) {
            return Lists.newArrayListWithCapacity(10);
        }
        RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(dataFilter, RuleConditionInfo.class);
        // Each condition contributes its param. These params are matched below against each query
        // field's filter param, not its alias.
        List<String> paramList = conditionInfo.getConditionList().stream().map(ConditionInfo::getParam).collect(Collectors.toList());

        // Matching uses the current query fields, not the original ones. An empty cache gives an
        // empty result even when conditions exist.
        String queryFieldsStr = getView().getPageCache().get("queryFields");
        if (HRStringUtils.isEmpty(queryFieldsStr)) {
            return Lists.newArrayListWithCapacity(10);
        }
        List<SchObjQueryField> queryFieldBoList = JSON.parseArray(queryFieldsStr, SchObjQueryField.class);
        // Example: a condition whose param equals the filter param of a field with alias X yields
        // X. Fields referenced by no condition are dropped.
        return queryFieldBoList.stream().filter(
                queryFieldBo -> paramList.contains(queryFieldBo.getHRFilterParam()))
                .map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toList());
    }

    /**
     * 将字段树中的所有字段节点追加到页面缓存
     *
     * @param entityAllFields 实体字段树节点
     */
    public void setAllFieldsToCache(List<FieldTreeNode> entityAllFields) {
        // New fields are appended to the cached list without removing duplicates, so passing the
        // same tree twice stores its fields twice.
        String allFieldTreeNodesStr = getView().getPageCache().get("allFieldTreeNodes");
        if (HRStringUtils.isNotEmpty(allFieldTreeNodesStr)) {
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(allFieldTreeNodesStr, FieldTreeNode.class);
            entityAllFields.forEach(field -> addFieldTreeNode(field, fieldTreeNodes));
            // The parsed list is a separate copy, so it must be serialized and put back for the
            // append to persist.
            getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(fieldTreeNodes));
        }else {
            List<FieldTreeNode> allFieldTreeNodes = Lists.newArrayListWithCapacity(10);
            entityAllFields.forEach(field -> addFieldTreeNode(field, allFieldTreeNodes));
            getView().getPageCache().put("allFieldTreeNodes", SerializationUtils.toJsonString(allFieldTreeNodes));
        }
    }

    /**
     * Walks the tree depth-first and adds a parent before its children. Nodes that are not fields
     * are not added, but their children are still visited.
     */
    private void addFieldTreeNode(FieldTreeNode node, List<FieldTreeNode> allFieldTreeNodes) {
        if (node.getField()) {
            allFieldTreeNodes.add(node);
        }
        if (node.getChildren() != null) {
            for (FieldTreeNode child : node.getChildren()) {
                addFieldTreeNode(child, allFieldTreeNodes);
            }
        }
    }

    public IFormView getView() {
        return plugin.getView();
    }

    public IDataModel getModel() {
        // Reached through the same view as getView, so cache and model always belong to one page.
        return plugin.getView().getModel();
    }

    public SearchObjectEdit getPlugin() {
        return plugin;
    }
}
