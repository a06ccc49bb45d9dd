/* Stand-in for the form platform's Label control. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Label extends Control {

    public Label(String key, IFormView view) {
        super(key, view);
    }

    public void setText(String value) {
        shown.put("text", value);
    }
}
