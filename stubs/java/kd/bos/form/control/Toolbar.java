/* Stand-in for the form platform's toolbar: items, each of which may run an operation. */
package kd.bos.form.control;

import java.util.Map;

import kd.bos.form.IFormView;

public class Toolbar extends Control {
    private final Map<String, String> items;

    public Toolbar(String key, IFormView view, Map<String, String> items) {
        super(key, view);
        this.items = items;
    }

    /** Item key to the operation it runs ("" for none). */
    public Map<String, String> getItems() {
        return items;
    }
}
