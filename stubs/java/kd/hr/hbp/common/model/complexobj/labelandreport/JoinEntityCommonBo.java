// Stand-in of the host platform (HR base platform), for running the plugins here.
package kd.hr.hbp.common.model.complexobj.labelandreport;

import kd.bos.dataentity.entity.LocaleString;

public class JoinEntityCommonBo {
    private String id;
    private String type;
    private String entityNumber;
    private String entityAlias;
    private LocaleString entityName;
    private String displayName;
    private String longNumber;
    private String parentLongNumber;
    private EntityRelationCommonBo entityRelation;

    public JoinEntityCommonBo() {
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public String getEntityAlias() { return entityAlias; }
    public void setEntityAlias(String entityAlias) { this.entityAlias = entityAlias; }
    public LocaleString getEntityName() { return entityName; }
    public void setEntityName(LocaleString entityName) { this.entityName = entityName; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }
    public String getParentLongNumber() { return parentLongNumber; }
    public void setParentLongNumber(String parentLongNumber) { this.parentLongNumber = parentLongNumber; }
    public EntityRelationCommonBo getEntityRelation() { return entityRelation; }
    public void setEntityRelation(EntityRelationCommonBo entityRelation) { this.entityRelation = entityRelation; }
}
