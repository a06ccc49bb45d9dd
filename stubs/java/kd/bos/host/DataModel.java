/*
 * Stand-in for the form platform's data model of a view: one data object, the entries' current
 * rows, and change events sent to every plug-in of the view when a value really changes.
 */
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel implements IDataModel {
    private final FormView view;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();

    DataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }

    /** A basedata field takes an id or an object and holds the loaded object. */
    @Override
    public void setValue(String name, Object value) {
        FieldProp prop = getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException("no field " + name + " on " + data.getDataEntityType().getName());
        }
        Object newValue = value;
        if (prop.isBasedata() && value != null) {
            Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            newValue = id == null || Long.parseLong(id.toString()) == 0L ? null
                : BusinessDataServiceHelper.loadSingle(Long.parseLong(id.toString()), prop.getRefEntity());
        }
        Object oldValue = data.get(name);
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject
            ? Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue())
            : Objects.equals(oldValue, newValue)) {
            return;
        }
        // The change set here always holds a single change with no row index or row entity, unlike
        // the platform's ChangeData.
        PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] { new ChangeData(oldValue, newValue) });
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforePropertyChanged(args);
        }
        data.set(name, newValue);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public FieldProp getProperty(String name) {
        return data.getDataEntityType().getProperty(name);
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        view.clearShown(entry);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            created[i] = rows.size();
            rows.add(new DynamicObject(((EntryProp) getProperty(entry)).getDynamicCollectionItemPropertyType()));
        }
        return created;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }
}
