/*
 * Stand-in for the form platform's permission service (a sign-in service, not rebuilt): a user
 * has a permission item on a form when the loaded data holds a perm_grant record for it.
 */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String formId, String permItem) {
        QFilter grant = new QFilter("user", "=", userId).and("app", "=", appId).and("form", "=", formId)
            .and("permitem", "=", permItem);
        return !QueryServiceHelper.query("perm_grant", "id", grant.toArray()).isEmpty();
    }
}
