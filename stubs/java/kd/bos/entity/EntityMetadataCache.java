// Stand-in of the host platform (entity metadata cache), for running the plugins here.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return host.Meta.type(entityNumber);
    }
}
