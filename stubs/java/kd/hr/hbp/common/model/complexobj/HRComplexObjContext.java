// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.model.complexobj;

import java.util.List;

/** The query context of one entity: its number, table and joins (empty: none). */
public class HRComplexObjContext {
    private String entityNumber;
    private String entityTable;
    private List<?> joinRelationList;

    public HRComplexObjContext() {
    }

    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public void setEntityTable(String entityTable) { this.entityTable = entityTable; }
    public void setJoinRelationList(List<?> joinRelationList) { this.joinRelationList = joinRelationList; }
}
