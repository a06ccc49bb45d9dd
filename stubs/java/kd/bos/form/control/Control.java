/* Stand-in for the form platform's control: a keyed part of a view whose shown values the host prints. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    private final String key;
    private final IFormView view;
    /** What the control shows (text, url, percent, src, ...), as the host prints it. */
    protected final Map<String, Object> shown = new LinkedHashMap<>();
    private final Map<Class<?>, List<Object>> listeners = new LinkedHashMap<>();

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public Map<String, Object> getShown() {
        return shown;
    }

    /** The listeners added as that kind, in the order they were added. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getListeners(Class<T> kind) {
        return new ArrayList<>((List<T>) listeners.getOrDefault(kind, List.of()));
    }

    protected void addListener(Class<?> kind, Object listener) {
        listeners.computeIfAbsent(kind, k -> new ArrayList<>()).add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addListener(ItemClickListener.class, listener);
    }

    public void addClickListener(ClickListener listener) {
        addListener(ClickListener.class, listener);
    }
}
