/* Stand-in for the form platform's listener of control clicks. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject event);
}
