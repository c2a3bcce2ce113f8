// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.List;

public class EntityRelationCommonBo {
    private String entityAlias;
    private String entityNumber;
    private String joinEntityAlias;
    private String joinEntityNumber;
    private String joinType;
    private List<JoinConditionBo> conditions;

    public EntityRelationCommonBo() {
    }

    public String getEntityAlias() { return entityAlias; }
    public void setEntityAlias(String entityAlias) { this.entityAlias = entityAlias; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getJoinEntityAlias() { return joinEntityAlias; }
    public void setJoinEntityAlias(String joinEntityAlias) { this.joinEntityAlias = joinEntityAlias; }
    public String getJoinEntityNumber() { return joinEntityNumber; }
    public void setJoinEntityNumber(String joinEntityNumber) { this.joinEntityNumber = joinEntityNumber; }
    public String getJoinType() { return joinType; }
    public void setJoinType(String joinType) { this.joinType = joinType; }
    public List<JoinConditionBo> getConditions() { return conditions; }
    public void setConditions(List<JoinConditionBo> conditions) { this.conditions = conditions; }
}
