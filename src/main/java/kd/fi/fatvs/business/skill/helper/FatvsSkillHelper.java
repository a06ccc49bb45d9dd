/* Queries about skills. */
package kd.fi.fatvs.business.skill.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FatvsSkillHelper {

    /** The warnings set on the skill's indexes. */
    public static DynamicObject[] getSkillWarn(long skillId) {
        return BusinessDataServiceHelper.load("fatvs_warndetail", "id,skillindex", new QFilter("skill", "=", skillId).toArray());
    }
}
