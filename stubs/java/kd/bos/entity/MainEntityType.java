// Stand-in of the host platform (entity metadata), for running the plugins here.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The main type of a form/entity, built by host.Meta from metadata/<number>.json. */
public class MainEntityType extends DynamicObjectType {
    private LocaleString displayName = new LocaleString();
    private boolean stored;
    private String pkType = "long";
    private String alias;
    private final Map<String, DynamicObjectType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String number) {
        super(number);
        allEntities.put(number, this);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** True for an entity with stored rows, false for a dialog. */
    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    /** "long" or "string". */
    public String getPkType() {
        return pkType;
    }

    public void setPkType(String pkType) {
        this.pkType = pkType;
    }

    /** The table name from the metadata ("table"), or null. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** This type and every entry/sub-entry row type, by key. */
    public Map<String, DynamicObjectType> getAllEntities() {
        return allEntities;
    }
}
