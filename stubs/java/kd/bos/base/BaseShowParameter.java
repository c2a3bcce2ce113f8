// Stand-in of the host platform (show parameter of a base-data form), for running the plugins here.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
