// Stand-in of the host platform (client-side control properties), for running the plugins here.
package kd.bos.form;

public interface IClientViewProxy {
    void setFieldProperty(String controlKey, String property, Object value);
}
