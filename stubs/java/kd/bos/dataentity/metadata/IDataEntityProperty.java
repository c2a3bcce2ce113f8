// Stand-in of the host platform (entity property), for running the plugins here.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    int getOrdinal();

    String getAlias();

    Class<?> getPropertyType();
}
