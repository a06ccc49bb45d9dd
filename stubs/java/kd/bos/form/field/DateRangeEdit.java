/* Stand-in for the form platform's date range field: the start and end fields of the model. */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class DateRangeEdit extends Control {

    public DateRangeEdit(String key, IFormView view) {
        super(key, view);
    }
}
