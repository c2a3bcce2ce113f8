// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.Objects;

/** One join condition: entityAlias.fieldAlias &lt;compareType&gt; joinEntityAlias.joinFieldAlias. */
public class JoinConditionBo {
    private String entityAlias;
    private String fieldAlias;
    private String compareType;
    private String joinEntityAlias;
    private String joinFieldAlias;

    public JoinConditionBo() {
    }

    public String getEntityAlias() { return entityAlias; }
    public void setEntityAlias(String entityAlias) { this.entityAlias = entityAlias; }
    public String getFieldAlias() { return fieldAlias; }
    public void setFieldAlias(String fieldAlias) { this.fieldAlias = fieldAlias; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public String getJoinEntityAlias() { return joinEntityAlias; }
    public void setJoinEntityAlias(String joinEntityAlias) { this.joinEntityAlias = joinEntityAlias; }
    public String getJoinFieldAlias() { return joinFieldAlias; }
    public void setJoinFieldAlias(String joinFieldAlias) { this.joinFieldAlias = joinFieldAlias; }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JoinConditionBo)) {
            return false;
        }
        JoinConditionBo c = (JoinConditionBo) o;
        return Objects.equals(entityAlias, c.entityAlias) && Objects.equals(fieldAlias, c.fieldAlias)
                && Objects.equals(compareType, c.compareType) && Objects.equals(joinEntityAlias, c.joinEntityAlias)
                && Objects.equals(joinFieldAlias, c.joinFieldAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityAlias, fieldAlias, compareType, joinEntityAlias, joinFieldAlias);
    }
}
