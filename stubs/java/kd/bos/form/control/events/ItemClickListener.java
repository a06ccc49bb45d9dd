/* Stand-in for the form platform's listener of item clicks. */
package kd.bos.form.control.events;

public interface ItemClickListener {

    void itemClick(ItemClickEvent event);
}
