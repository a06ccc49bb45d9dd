/* Stand-in for the form platform's ways to show an opened form. */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
