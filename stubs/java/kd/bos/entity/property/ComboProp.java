// Stand-in of the host platform (combo and radio property), for running the plugins here.
package kd.bos.entity.property;

/** Combo and radio-group fields: a String value. */
public class ComboProp extends VarcharProp {

    public ComboProp(String name, String type) {
        super(name, type);
    }
}
