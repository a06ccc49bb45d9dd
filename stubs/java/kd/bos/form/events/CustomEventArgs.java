/* Stand-in for the form platform's custom event sent by a control, such as an embedded page. */
package kd.bos.form.events;

public class CustomEventArgs {
    private final String key;
    private final String eventArgs;

    public CustomEventArgs(String key, String eventArgs) {
        this.key = key;
        this.eventArgs = eventArgs;
    }

    public String getKey() {
        return key;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
