// Stand-in of the host platform (a field column of a list), for running the plugins here.
package kd.bos.list.column;

import kd.bos.entity.list.column.AbstractColumnDesc;

public class ListColumnDesc extends AbstractColumnDesc {
    public ListColumnDesc(String fieldKey) {
        super(fieldKey);
    }
}
