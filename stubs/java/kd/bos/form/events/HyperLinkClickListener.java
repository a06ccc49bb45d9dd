/* Stand-in for the form platform's listener of entry grid hyperlinks. */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent event);
}
