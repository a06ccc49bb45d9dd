/* Stand-in for the form platform's base of bill plug-ins: a form plug-in on a stored bill. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
