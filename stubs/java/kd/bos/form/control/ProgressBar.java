/* Stand-in for the form platform's ProgressBar control. */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class ProgressBar extends Control {

    public ProgressBar(String key, IFormView view) {
        super(key, view);
    }

    public void setPercent(int value) {
        shown.put("percent", value);
    }
}
