// Stand-in of the host platform (multilingual text), for running the plugins here.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
