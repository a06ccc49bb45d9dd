/* Stand-in for the form platform's form data model. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.FieldProp;

public interface IDataModel {

    Object getValue(String name);

    /** Fires beforePropertyChanged and propertyChanged on every plug-in when the value changes. */
    void setValue(String name, Object value);

    DynamicObject getDataEntity();

    FieldProp getProperty(String name);

    void deleteEntryData(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryCurrentRowIndex(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);
}
