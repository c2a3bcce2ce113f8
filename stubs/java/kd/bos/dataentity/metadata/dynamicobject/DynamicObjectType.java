// Stand-in of the host platform (entity type), for running the plugins here.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final List<IDataEntityProperty> properties = new ArrayList<>();
    private final Map<String, DynamicProperty> byName = new HashMap<>();
    private DynamicObjectType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The entity number, or the entry key of an entry row type. */
    public String getName() {
        return name;
    }

    public List<IDataEntityProperty> getProperties() {
        return Collections.unmodifiableList(properties);
    }

    /** The property by name (case-sensitive, then case-insensitive), or null. */
    public IDataEntityProperty getProperty(String name) {
        DynamicProperty p = byName.get(name);
        if (p == null && name != null) {
            for (IDataEntityProperty q : properties) {
                if (q.getName().equalsIgnoreCase(name)) {
                    return q;
                }
            }
        }
        return p;
    }

    /** Appends a property (its ordinal is its position). */
    public void addProperty(DynamicProperty property) {
        property.setOrdinal(properties.size());
        properties.add(property);
        byName.put(property.getName(), property);
    }

    /**
     * Always "id" in this stub; the platform gives the name of the type's own primary key
     * property.
     */
    public String getPrimaryKeyName() {
        return "id";
    }

    /** The owning type of an entry row type; null for the main type. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }
}
