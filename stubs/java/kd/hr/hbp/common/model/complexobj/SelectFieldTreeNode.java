// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.model.complexobj;

import java.util.List;

/** A node of an entity's field tree for the field pickers; children null when there is nothing below. */
public class SelectFieldTreeNode {
    private String id;
    private String name;
    private String fieldAlias;
    private String valueType;
    private String baseDataNum;
    private List<SelectFieldTreeNode> children;

    public SelectFieldTreeNode() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFieldAlias() { return fieldAlias; }
    public void setFieldAlias(String fieldAlias) { this.fieldAlias = fieldAlias; }
    public String getValueType() { return valueType; }
    public void setValueType(String valueType) { this.valueType = valueType; }
    public String getBaseDataNum() { return baseDataNum; }
    public void setBaseDataNum(String baseDataNum) { this.baseDataNum = baseDataNum; }
    public List<SelectFieldTreeNode> getChildren() { return children; }
    public void setChildren(List<SelectFieldTreeNode> children) { this.children = children; }
}
