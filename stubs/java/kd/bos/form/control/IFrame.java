/* Stand-in for the form platform's iframe control: its page and the messages posted into it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.IFrameMessage;
import kd.bos.form.IFormView;

public class IFrame extends Control {
    private final List<IFrameMessage> messages = new ArrayList<>();
    private int shownMessages;

    public IFrame(String key, IFormView view) {
        super(key, view);
    }

    public void setSrc(String src) {
        shown.put("src", src);
    }

    public void postMessage(IFrameMessage message) {
        messages.add(message);
    }

    /** Every message posted so far. */
    public List<IFrameMessage> getMessages() {
        return messages;
    }

    /** The messages posted since the last call, which the host shows. */
    public List<IFrameMessage> takeMessages() {
        List<IFrameMessage> taken = new ArrayList<>(messages.subList(shownMessages, messages.size()));
        shownMessages = messages.size();
        return taken;
    }
}
