// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/** A node of a search object's field tree: an entity node, then field nodes, base data with sub-field children. */
public class FieldTreeNode {
    private LocaleString name;
    private String fieldAlias;
    private String entityNumber;
    private LocaleString entityName;
    private String fieldPath;
    private String valueType;
    private String complexType;
    private String baseDataNum;
    private String baseDataIdType;
    private Boolean field = Boolean.FALSE;
    private Boolean selected = Boolean.FALSE;
    private Boolean disabled = Boolean.FALSE;
    private List<FieldTreeNode> children;

    public FieldTreeNode() {
    }

    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getFieldAlias() { return fieldAlias; }
    public void setFieldAlias(String fieldAlias) { this.fieldAlias = fieldAlias; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public LocaleString getEntityName() { return entityName; }
    public void setEntityName(LocaleString entityName) { this.entityName = entityName; }
    public String getFieldPath() { return fieldPath; }
    public void setFieldPath(String fieldPath) { this.fieldPath = fieldPath; }
    public String getValueType() { return valueType; }
    public void setValueType(String valueType) { this.valueType = valueType; }
    public String getComplexType() { return complexType; }
    public void setComplexType(String complexType) { this.complexType = complexType; }
    public String getBaseDataNum() { return baseDataNum; }
    public void setBaseDataNum(String baseDataNum) { this.baseDataNum = baseDataNum; }
    public String getBaseDataIdType() { return baseDataIdType; }
    public void setBaseDataIdType(String baseDataIdType) { this.baseDataIdType = baseDataIdType; }
    public Boolean getField() { return field; }
    public void setField(Boolean field) { this.field = field; }
    public Boolean getSelected() { return selected; }
    public void setSelected(Boolean selected) { this.selected = selected; }
    public Boolean getDisabled() { return disabled; }
    public void setDisabled(Boolean disabled) { this.disabled = disabled; }
    public List<FieldTreeNode> getChildren() { return children; }
    public void setChildren(List<FieldTreeNode> children) { this.children = children; }
}
