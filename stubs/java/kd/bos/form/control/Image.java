/* Stand-in for the form platform's Image control. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Image extends Control {

    public Image(String key, IFormView view) {
        super(key, view);
    }

    public void setUrl(String value) {
        shown.put("url", value);
    }
}
