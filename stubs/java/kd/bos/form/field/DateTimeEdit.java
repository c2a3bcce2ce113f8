// Stand-in of the host platform (field edit controls), for running the plugins here.
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
}
