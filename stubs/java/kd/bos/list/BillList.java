/* Stand-in for the form platform's bill list: the selected rows and the row last clicked. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;

    public BillList(String key, IFormView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        currentRow = row;
    }
}
