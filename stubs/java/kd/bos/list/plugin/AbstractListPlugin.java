/* Stand-in for the form platform's list plug-in base: the selection of the bill list billlistap. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public ListSelectedRowCollection getSelectedRows() {
        BillList list = getControl("billlistap");
        return list.getSelectedRows();
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
