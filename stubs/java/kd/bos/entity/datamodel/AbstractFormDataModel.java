// Stand-in of the host platform (form data model base), for running the plugins here.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}
