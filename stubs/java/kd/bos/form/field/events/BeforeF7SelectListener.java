/* Stand-in for the form platform's listener run before a lookup lists its candidates. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
