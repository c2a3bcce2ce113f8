// Stand-in of the host platform (form controls), for running the plugins here.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class TreeState {
    private final List<Map<String, Object>> checkedNodes;
    private final List<String> checkedNodeIds;
    private final Map<String, Object> focusNode;

    public TreeState(List<Map<String, Object>> checkedNodes, List<String> checkedNodeIds, Map<String, Object> focusNode) {
        this.checkedNodes = checkedNodes;
        this.checkedNodeIds = checkedNodeIds;
        this.focusNode = focusNode;
    }

    /** Maps with id, text, parentid, isParent; empty when nothing is checked. */
    public List<Map<String, Object>> getCheckedNodes() {
        return checkedNodes;
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }

    /** Map with id, text, parentid; null when no node has focus. */
    public Map<String, Object> getFocusNode() {
        return focusNode;
    }
}
