/* Stand-in for the form platform's entry grid (also a card list): row styles and hyperlinks. */
package kd.bos.form.control;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(HyperLinkClickListener.class, listener);
    }

    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        shown.put("row " + row + " style", properties);
    }
}
