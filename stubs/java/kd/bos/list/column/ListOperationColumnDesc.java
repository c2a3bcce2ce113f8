// Stand-in of the host platform (the operation column of a list), for running the plugins here.
package kd.bos.list.column;

import java.util.List;

import kd.bos.entity.list.column.AbstractColumnDesc;

public class ListOperationColumnDesc extends AbstractColumnDesc {
    private final List<String> operationKeys;

    public ListOperationColumnDesc(String fieldKey, List<String> operationKeys) {
        super(fieldKey);
        this.operationKeys = operationKeys;
    }

    public List<String> getOperationKeys() {
        return operationKeys;
    }
}
