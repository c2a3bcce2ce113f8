// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.model.complexobj;

import java.util.List;

/** A node of an entity's field tree for the field pickers; children null when there is nothing below. */
public class SelectFieldTreeNode {
    private String fieldAlias;
    private List<SelectFieldTreeNode> children;

    public SelectFieldTreeNode() {
    }

    public String getFieldAlias() { return fieldAlias; }
    public void setFieldAlias(String fieldAlias) { this.fieldAlias = fieldAlias; }
    public List<SelectFieldTreeNode> getChildren() { return children; }
    public void setChildren(List<SelectFieldTreeNode> children) { this.children = children; }
}
