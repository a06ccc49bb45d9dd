/*
 * Stand-in for the form platform's view of an opened form, built from the form's metadata: its
 * model, typed controls, page cache, show parameter and plug-ins. What a user would see
 * (controls, fields, entries, list rows, notifications, opened forms, posted messages, downloads)
 * is kept for the console host to print.
 */
package kd.bos.host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {
    private final ConsoleHost host;
    private final FormShowParameter parameter;
    private final Map<String, Object> meta;
    private final String entity;
    private final boolean list;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final DataModel model;
    private final Map<String, String> cache = new HashMap<>();
    private final Set<String> hidden = new TreeSet<>();
    private final Set<String> locked = new TreeSet<>();
    private final List<String> events = new ArrayList<>();

    @SuppressWarnings("unchecked")
    FormView(ConsoleHost host, FormShowParameter parameter, boolean list) throws ReflectiveOperationException {
        this.host = host;
        this.parameter = parameter;
        this.meta = Metadata.get().form(parameter.getFormId());
        this.entity = (String) meta.get("entity");
        this.list = list;
        DynamicObject data;
        if (list) {
            data = new DynamicObject(new DynamicObjectType(parameter.getFormId()));
        } else if (parameter.getPkId() != null) {
            data = BusinessDataServiceHelper.loadSingle(parameter.getPkId(), entity);
            if (data == null) {
                throw new IllegalArgumentException("no " + entity + " with id " + parameter.getPkId());
            }
        } else {
            data = new DynamicObject(Metadata.get().formType(parameter.getFormId()));
            if (entity != null) {
                data.set("id", DataStore.get().newId());
            }
        }
        model = new DataModel(this, data);
        String prefix = list ? "list" : "";
        ((Map<String, String>) meta.getOrDefault(prefix + "controls", Map.of())).forEach((type, keys) -> {
            for (String key : keys.split(" ")) {
                controls.put(key, control(type, key));
            }
        });
        ((Map<String, String>) meta.getOrDefault(prefix + "tabs", Map.of()))
            .forEach((key, tabs) -> controls.put(key, new Tab(key, this, List.of(tabs.split(" ")))));
        ((Map<String, String>) meta.getOrDefault(prefix + "toolbars", Map.of())).forEach((key, items) -> {
            Map<String, String> ops = new LinkedHashMap<>();
            for (String item : items.split(" ")) {
                String[] op = item.split(":");
                ops.put(op[0], op.length > 1 ? op[1] : "");
            }
            controls.put(key, new Toolbar(key, this, ops));
        });
        for (String name : (List<String>) meta.getOrDefault(prefix + "plugins", List.of())) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    private Control control(String type, String key) {
        switch (type) {
            case "Label": return new Label(key, this);
            case "Image": return new Image(key, this);
            case "ProgressBar": return new ProgressBar(key, this);
            case "IFrame": return new IFrame(key, this);
            case "EntryGrid": return new EntryGrid(key, this);
            case "DateRangeEdit": return new DateRangeEdit(key, this);
            case "BasedataEdit": return new BasedataEdit(key, this);
            case "BillList": return new BillList(key, this);
            default: return new Control(key, this);
        }
    }

    /** Lifecycle: initialize, registerListener, then afterCreateNewData for new data, then afterBindData. */
    void start() {
        EventObject e = new EventObject(this);
        // The platform also raises other lifecycle events on plug-ins, such as beforeBindData, and
        // afterLoadData for data that is read from storage. This stub calls only initialize,
        // registerListener, afterCreateNewData and afterBindData, so code in the other handlers
        // never runs here.
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        if (!list && parameter.getPkId() == null) {
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        if (!list) {
            plugins.forEach(p -> p.afterBindData(e));
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + getFormId());
        }
        return (T) control;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        // The platform keeps a page's cache on the server across the requests of that page. In
        // this stub each call wraps the same map of this view object, so values last only as long
        // as the FormView does.
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                if (value == null) {
                    cache.remove(key);
                } else {
                    cache.put(key, value);
                }
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** Records the form; one whose metadata ships opens live on top. */
    @Override
    public void showForm(FormShowParameter p) {
        events.add("opened " + p.getFormId() + " \"" + p.getCaption() + "\" " + p.getOpenStyle().getShowType()
            + " " + p.getStatus() + " " + p.getCustomParams());
        host.show(p);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        mark(hidden, !visible, keys);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        mark(locked, !enable, keys);
    }

    private static void mark(Set<String> marked, boolean on, String... keys) {
        for (String key : keys) {
            if (on) {
                marked.add(key);
            } else {
                marked.remove(key);
            }
        }
    }

    public boolean isVisible(String key) {
        return !hidden.contains(key);
    }

    public boolean isEnabled(String key) {
        return !locked.contains(key);
    }

    @Override
    public void updateView() {
        // the host prints the model as it is after each action; there is no client to refresh
    }

    @Override
    public void updateView(String key) {
        // as updateView()
    }

    @Override
    public void showTipNotification(String message) {
        events.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        events.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        events.add("success: " + message);
    }

    @Override
    public void download(String url) {
        events.add("download: " + url);
    }

    /** Forgets what a control showed, such as the row styles of a grid whose rows were deleted. */
    void clearShown(String key) {
        if (controls.containsKey(key)) {
            controls.get(key).getShown().clear();
        }
    }

    public List<String> getEvents() {
        return events;
    }

    public void clickTab(String tabKey) {
        for (Control c : controls.values()) {
            if (c instanceof Tab && ((Tab) c).getTabs().contains(tabKey)) {
                ((Tab) c).activeTab(tabKey);
                return;
            }
        }
        throw new IllegalArgumentException("no tab " + tabKey);
    }

    /** A toolbar item: its click listeners, then the operation it runs, if any. */
    public void clickItem(String itemKey) {
        for (Control c : controls.values()) {
            if (c instanceof Toolbar && ((Toolbar) c).getItems().containsKey(itemKey)) {
                c.getListeners(ItemClickListener.class).forEach(l -> l.itemClick(new ItemClickEvent(c, itemKey)));
                String op = ((Toolbar) c).getItems().get(itemKey);
                if (!op.isEmpty() && isVisible(itemKey)) {
                    invokeOperation(op);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no toolbar item " + itemKey);
    }

    /** Whether the form has toolbar items that run the operation and hides them all. */
    public boolean isHiddenOperation(String op) {
        List<String> items = controls.values().stream().filter(c -> c instanceof Toolbar)
            .flatMap(c -> ((Toolbar) c).getItems().entrySet().stream()).filter(e -> e.getValue().equals(op))
            .map(Map.Entry::getKey).toList();
        return !items.isEmpty() && items.stream().noneMatch(this::isVisible);
    }

    /** beforeDoOperation on every plug-in; when none cancels, save stores the bill. */
    public boolean invokeOperation(String key) {
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        if (list) {
            selection.addAll(this.<BillList>getControl("billlistap").getSelectedRows());
        }
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(key), selection);
        plugins.forEach(p -> p.beforeDoOperation(args));
        if (args.isCancel()) {
            events.add("operation " + key + " cancelled");
            return false;
        }
        // Save is the only key here that changes any data, and no plug-in gets afterDoOperation.
        // The platform runs each operation's own service, so delete or submit also change stored
        // data there, and afterDoOperation is raised once the operation has run.
        if ("save".equals(key)) {
            BusinessDataServiceHelper.save(model.getDataEntity());
        }
        events.add("operation " + key + " done");
        return true;
    }

    /** A hyperlink: a list column opens the row's bill unless a plug-in cancels; or an entry-grid field on a row. */
    public void clickLink(String field, int row) {
        if (list) {
            Object pk = listRows().get(row).getPkValue();
            BillList billList = getControl("billlistap");
            billList.setCurrentSelectedRowInfo(new ListSelectedRow(pk));
            HyperLinkClickArgs args = new HyperLinkClickArgs(field, row);
            plugins.stream().filter(p -> p instanceof AbstractListPlugin)
                .forEach(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
            if (!args.isCancel()) {
                FormShowParameter bill = new FormShowParameter();
                bill.setFormId(getFormId());
                bill.setPkId(pk);
                bill.setStatus(OperationStatus.EDIT);
                showForm(bill);
            }
            return;
        }
        for (FieldProp prop : model.getDataEntity().getDataEntityType().getProperties().values()) {
            if (prop instanceof EntryProp && ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                model.setEntryCurrentRowIndex(prop.getName(), row);
                Control grid = getControl(prop.getName());
                grid.getListeners(HyperLinkClickListener.class).forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(grid, field, row)));
                return;
            }
        }
        throw new IllegalArgumentException("no entry field " + field);
    }

    public void select(Long... pks) {
        BillList billList = getControl("billlistap");
        billList.getSelectedRows().clear();
        for (Long pk : pks) {
            billList.getSelectedRows().add(new ListSelectedRow(pk));
        }
    }

    /** The lookup's candidates after its BeforeF7SelectListeners, or null when one cancelled it. */
    public List<DynamicObject> lookup(String field) {
        BasedataEdit edit = getControl(field);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent();
        edit.getListeners(BeforeF7SelectListener.class).forEach(l -> l.beforeF7Select(event));
        if (event.isCancel()) {
            events.add("lookup " + field + " cancelled");
            return null;
        }
        return List.of(BusinessDataServiceHelper.load(model.getProperty(field).getRefEntity(), "id",
            event.getCustomQFilters().toArray(new QFilter[0])));
    }

    /** A message from the embedded page of the iframe control. */
    public void sendCustomEvent(String key, String json) {
        CustomEventArgs args = new CustomEventArgs(key, json);
        plugins.forEach(p -> p.customEvent(args));
    }

    public List<DynamicObject> listRows() {
        return List.of(BusinessDataServiceHelper.load(entity, "id", null));
    }

    /** What the user sees now; notifications and posted messages are shown once. */
    public String render() {
        StringBuilder out = new StringBuilder("== " + meta.getOrDefault("caption", getFormId()) + " [" + getFormId()
            + (list ? " list" : "") + "] ==\n");
        for (Control c : controls.values()) {
            if (c instanceof IFrame) {
                ((IFrame) c).takeMessages().forEach(m -> events.add("posted to " + c.getKey() + ": "
                    + SerializationUtils.toJsonString(m.getContent())));
            }
            if (!c.getShown().isEmpty() || hidden.contains(c.getKey()) || locked.contains(c.getKey())) {
                out.append("  ").append(c.getKey()).append(": ").append(c.getShown()).append(flags(c.getKey())).append('\n');
            }
        }
        hidden.stream().filter(k -> !controls.containsKey(k)).forEach(k -> out.append("  ").append(k).append(": (hidden)\n"));
        if (list) {
            List<DynamicObject> rows = listRows();
            List<ListSelectedRow> selected = this.<BillList>getControl("billlistap").getSelectedRows();
            for (int i = 0; i < rows.size(); i++) {
                Object pk = rows.get(i).getPkValue();
                out.append(selected.stream().anyMatch(r -> r.getPrimaryKeyValue().equals(pk)) ? "* " : "  ").append("row ").append(i);
                for (String column : meta.get("columns").toString().split(" ")) {
                    out.append(" | ").append(column.replace('.', '_')).append('=').append(text(rows.get(i).get(column)));
                }
                out.append('\n');
            }
        } else {
            DynamicObject data = model.getDataEntity();
            for (FieldProp prop : data.getDataEntityType().getProperties().values()) {
                if (prop instanceof EntryProp) {
                    int i = 0;
                    for (DynamicObject row : data.getDynamicObjectCollection(prop.getName())) {
                        out.append("  ").append(prop.getName()).append('[').append(i++).append("]:");
                        for (FieldProp f : row.getDataEntityType().getProperties().values()) {
                            if (row.get(f.getName()) != null) {
                                out.append(' ').append(f.getName()).append('=').append(text(row.get(f.getName())));
                            }
                        }
                        out.append('\n');
                    }
                } else {
                    out.append("  ").append(prop.getName()).append(" = ").append(text(data.get(prop.getName())))
                        .append(flags(prop.getName())).append('\n');
                }
            }
        }
        events.forEach(e -> out.append("> ").append(e).append('\n'));
        events.clear();
        return out.toString();
    }

    private String flags(String key) {
        return (hidden.contains(key) ? " (hidden)" : "") + (locked.contains(key) ? " (locked)" : "");
    }

    private static String text(Object v) {
        return v == null ? "-" : v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : v.toString();
    }
}
