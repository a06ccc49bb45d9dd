/* Stand-in for the form platform's hyperlink click on a list row; cancelling stops the bill opening. */
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final String fieldName;
    private final int rowIndex;
    private boolean cancel;

    public HyperLinkClickArgs(String fieldName, int rowIndex) {
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
