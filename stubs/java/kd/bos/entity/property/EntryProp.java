/* Stand-in for the form platform's entry property: a collection field whose rows have their own type. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends FieldProp {
    private final DynamicObjectType itemType;

    public EntryProp(String name, String kind, DynamicObjectType itemType) {
        super(name, kind, null, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
