/*
 * Keeps the search object's selected query fields consistent in the page cache, where they are
 * stored as JSON under "queryFields" and the field tree is stored under "allFieldTreeNodes". Each
 * cache method reads the JSON, parses it into objects, changes them and writes the whole list
 * back. The cache methods fill a missing complex type or control type, and add the ".id" field of
 * each base-data field that is not yet selected. Renaming uses two steps: openModifyFieldPage
 * opens a modal dialog, and setFieldNewName applies the returned name to the custom control, the
 * tree nodes and the selected fields.
 */
package kd.hrmp.hrss.formplugin.web.search.searchobj.processor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.ModifyFieldNameBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;
import kd.hrmp.hrss.formplugin.web.search.searchobj.SearchObjectEdit;

public class SearchObjFieldProcessor extends SearchObjCommonProcessor {

    public SearchObjFieldProcessor(SearchObjectEdit plugin) {
        super(plugin);
    }

    /**
     * 打开修改字段页面
     *
     * @param args
     */
    public void openModifyFieldPage(CustomEventArgs args) {
        // The dialog gets the event's raw args under "modifyFieldNameParams". The close callback
        // uses the form id as its action id, so the plugin can tell this dialog's result apart
        // from others.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_modifyfieldname");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("modifyFieldNameParams", args.getEventArgs());
        parameter.setCloseCallBack(new CloseCallBack(getPlugin(), "hbp_modifyfieldname"));
        getView().showForm(parameter);
    }

    /**
     * 存在字段未设置复杂数据类型
     */
    public void setFieldComplexType() {
        // When the cache is missing or empty, the method returns and nothing is written.
        String queryFieldsStr = getView().getPageCache().get("queryFields");
        if (HRStringUtils.isEmpty(queryFieldsStr)) {
            return;
        }
        List<SchObjQueryField> queryFieldBoList = JSON.parseArray(queryFieldsStr,
                SchObjQueryField.class);
        for (SchObjQueryField queryField : queryFieldBoList) {
            // Only entries whose complex type is null are filled, and existing values are kept. A
            // field with no base-data number becomes NORMAL; otherwise its type is looked up from
            // that number.
            if (queryField.getComplexType() == null) {
                String baseDataNum = queryField.getBaseDataNum();
                if (HRStringUtils.isEmpty(baseDataNum)) {
                    // 普通字段
                    queryField.setComplexType(FieldComplexType.NORMAL.getValue());
                } else {
                    // 基础资料
                    String baseDataType = AnalyseObjectUtil.getBaseDataType(baseDataNum);
                    queryField.setComplexType(baseDataType);
                }
            }
        }
        getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFieldBoList));
    }

    /**
     * Fills control types for cached entries that have none, by matching them on alias against a
     * list that AnalyseObjectUtil has filled in.
     */
    public void setFieldControlType() {
        String queryFieldsStr = getView().getPageCache().get("queryFields");
        if (HRStringUtils.isEmpty(queryFieldsStr)) {
            return;
        }
        // 旧数据没有控件类型
        List<QueryFieldCommonBo> queryFieldCommonBoList = JSON.parseArray(queryFieldsStr,
                QueryFieldCommonBo.class);
        // The same JSON is parsed twice. The QueryFieldCommonBo copy is given to AnalyseObjectUtil
        // to fill, and the SchObjQueryField copy keeps every field and is the one written back.
        AnalyseObjectUtil.setFieldControlType(queryFieldCommonBoList);
        List<SchObjQueryField> queryFieldBoList = JSON.parseArray(queryFieldsStr,
                SchObjQueryField.class);
        for (SchObjQueryField queryFieldBo : queryFieldBoList) {
            if (HRStringUtils.isNotEmpty(queryFieldBo.getControlType())) {
                continue;
            }
            // Only the first entry with the same alias gives its control type. If no entry
            // matches, the field is left without one.
            queryFieldCommonBoList.stream().filter(field ->
                            HRStringUtils.equals(field.getFieldAlias(), queryFieldBo.getFieldAlias())).findAny()
                    .ifPresent(field -> queryFieldBo.setControlType(field.getControlType()));
        }
        getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFieldBoList));
    }

    /**
     * Makes sure that each selected base-data field also has its sibling ".id" field in the
     * selection, and appends any that are missing.
     */
    public void setBaseDataIdFields() {
        // 添加选择的字段
        List<SchObjQueryField> queryFieldBos = getQueryFields();
        List<SchObjQueryField> originalQueryFields = getOriginalQueryFields();
        // Collectors.toMap throws IllegalStateException on duplicate keys, so aliases must be
        // unique in both the original and the selected lists.
        Map<String, SchObjQueryField> originalFieldMap = originalQueryFields
                .stream()
                .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, Function.identity()));
        String fieldTreeNodeStr = getView().getPageCache().get("allFieldTreeNodes");
        // Without the cached field tree, the method returns before anything is added, even though
        // both lists were already loaded.
        if (HRStringUtils.isEmpty(fieldTreeNodeStr)) {
            return;
        }
        List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(fieldTreeNodeStr, FieldTreeNode.class);
        Map<String, SchObjQueryField> queryFieldBoMap = queryFieldBos.stream()
                .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
        Map<String, FieldTreeNode> treeNodeMap = fieldTreeNodes.stream()
                .collect(Collectors.toMap(FieldTreeNode::getFieldAlias, treeNode -> treeNode));
        List<SchObjQueryField> newQueryFieldBoList = Lists.newArrayListWithCapacity(10);
        // addAlias removes duplicates across the loop. Two base-data fields of the same object,
        // for example "org.name" and "org.number", add "org.id" only once.
        Set<String> addAlias = Sets.newHashSetWithExpectedSize(16);
        // 遍历基础数据类型字段
        for (SchObjQueryField queryFieldBo : queryFieldBos) {
            if (AnalyseObjectUtil.isBaseDataType(queryFieldBo.getComplexType())) {
                String fieldAlias = queryFieldBo.getFieldAlias();
                // Replaces the last segment with "id": "org.name" becomes "org.id". The alias must
                // contain a dot, or substring(0, -1) throws.
                fieldAlias =
                        fieldAlias.substring(0, fieldAlias.lastIndexOf(".")) + ".id";
                SchObjQueryField originQueryField = originalFieldMap.get(fieldAlias);
                // 不存在选择的字段列表中，且未添加到新添加的列表中，添加到新添加列表中
                if (!queryFieldBoMap.containsKey(fieldAlias) && addAlias.add(fieldAlias)) {
                    // A field saved in the original list is reused as it is. Otherwise a new field
                    // is built from the tree node with that alias, so that node must exist in the
                    // cached tree.
                    if (originQueryField != null) {
                        newQueryFieldBoList.add(originQueryField);
                    } else {
                        FieldTreeNode fieldTreeNode = treeNodeMap.get(fieldAlias);
                        SchObjQueryField newQueryFieldBo = new SchObjQueryField();
                        newQueryFieldBo.setFieldName(fieldTreeNode.getName());
                        newQueryFieldBo.setFieldNumber(fieldTreeNode.getFieldAlias());
                        newQueryFieldBo.setEntityNumber(fieldTreeNode.getEntityNumber());
                        newQueryFieldBo.setEntityName(fieldTreeNode.getEntityName());
                        newQueryFieldBo.setFieldAlias(fieldTreeNode.getFieldAlias());
                        newQueryFieldBo.setFieldPath(fieldTreeNode.getFieldPath());
                        newQueryFieldBo.setValueType(fieldTreeNode.getValueType());
                        newQueryFieldBo.setComplexType(fieldTreeNode.getComplexType());
                        // The new entry is marked as a real entity field, and its field number is
                        // the alias.
                        newQueryFieldBo.setVirtualEntityField(false);
                        newQueryFieldBoList.add(newQueryFieldBo);
                    }
                }
            }
        }
        // When nothing was added, the cache is not rewritten.
        if (newQueryFieldBoList.isEmpty()) {
            return;
        }
        // New id fields are appended after the fields the user selected, so the existing order is
        // kept.
        queryFieldBos.addAll(newQueryFieldBoList);
        getView().getPageCache().put("queryFields", SerializationUtils.toJsonString(queryFieldBos));
    }

    /**
     * 设置字段名称
     *
     * @param returnData
     */
    public void setFieldNewName(Object returnData) {
        // The returned data is first pushed to the custom control with method "modifyFieldName",
        // before the cache is updated.
        CustomControl customcontrol = getView().getControl("customcontrolap");
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
        dataMap.put("method", "modifyFieldName");
        dataMap.put("data", returnData);
        customcontrol.setData(dataMap);
        // The cast requires a ModifyFieldNameBo. Any other type throws here, after the control has
        // already been sent the data.
        ModifyFieldNameBo bo = (ModifyFieldNameBo) returnData;
        // 修改pageCache树节点
        String treeNodeStr = getView().getPageCache().get("allFieldTreeNodes");
        if (HRStringUtils.isNotEmpty(treeNodeStr)) {
            List<FieldTreeNode> fieldTreeNodes = JSON.parseArray(treeNodeStr,
                    FieldTreeNode.class);
            // Only one tree node with the given alias is renamed. The tree is written back even
            // when no node matched.
            fieldTreeNodes.stream()
                    .filter(node ->
                            HRStringUtils.equals(bo.getFieldAlias(), node.getFieldAlias())).findAny()
                    .ifPresent(node -> node.setName(bo.getName()));
            getView().getPageCache().put("allFieldTreeNodes",
                    SerializationUtils.toJsonString(fieldTreeNodes));
        }
        // 修改选择字段
        String queryFieldStr = getView().getPageCache().get("queryFields");
        if (HRStringUtils.isNotEmpty(queryFieldStr)) {
            List<SchObjQueryField> queryFieldBoList = JSON.parseArray(queryFieldStr,
                    SchObjQueryField.class);
            // The selected field with the same alias gets the new name as its fieldName, so the
            // selection and the tree stay the same.
            queryFieldBoList.stream()
                    .filter(fieldBo -> HRStringUtils.equals(bo.getFieldAlias(), fieldBo.getFieldAlias()))
                    .findAny()
                    .ifPresent(fieldBo -> fieldBo.setFieldName(bo.getName()));
            getView().getPageCache().put("queryFields",
                    SerializationUtils.toJsonString(queryFieldBoList));
        }
    }
}
