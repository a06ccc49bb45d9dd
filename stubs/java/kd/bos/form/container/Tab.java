/* Stand-in for the form platform's tab container: the first tab is current when the form opens. */
package kd.bos.form.container;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<String> tabs;
    private String currentTab;

    public Tab(String key, IFormView view, List<String> tabs) {
        super(key, view);
        this.tabs = tabs;
        this.currentTab = tabs.get(0);
        shown.put("current", currentTab);
    }

    public List<String> getTabs() {
        return tabs;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(TabSelectListener.class, listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Makes the tab current; tabSelected fires only when that changes the current tab. */
    public void activeTab(String tabKey) {
        if (!tabs.contains(tabKey)) {
            throw new IllegalArgumentException("no tab " + tabKey + " in " + getKey());
        }
        if (!tabKey.equals(currentTab)) {
            currentTab = tabKey;
            shown.put("current", currentTab);
            getListeners(TabSelectListener.class).forEach(l -> l.tabSelected(new TabSelectEvent(this, tabKey)));
        }
    }
}
