/* Stand-in for the form platform's basedata field: its lookup (F7) and the listeners that filter it. */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(BeforeF7SelectListener.class, listener);
    }
}
