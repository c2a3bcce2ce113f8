// Stand-in of the host platform (containers), for running the plugins here.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
