/* The skills and run data of one digital employee, for its detail page. */
package kd.fi.fatvs.business.employee.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class EmployeeDetailHelper {
    private static final String RUN_FIELDS = "id, totalcount, peoplework, savemoney";

    /** The employee's skills whose enable is the status, with their flags, keyed by the Long skill id. */
    public static Map<Object, DynamicObject> getEmployAllTechLoad(long employeeId, String status) {
        QFilter filter = new QFilter("employee", "=", employeeId).and("enable", "=", status);
        return byId(BusinessDataServiceHelper.load("fatvs_skill", "id,name,unlockstatus,picturefield,skillflag", filter.toArray()));
    }

    /** The skill flags keyed by their Long id. */
    public static Map<Object, DynamicObject> getSkillFlag(Set<Long> flagIds) {
        return byId(BusinessDataServiceHelper.load("fatvs_skillflag", "id,name", new QFilter("id", "in", flagIds).toArray()));
    }

    /** The run data of each skill, with begintime and the parameter entries. */
    public static Map<Long, List<DynamicObject>> getSkillOperationData(Set<Object> skillIds) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>();
        for (DynamicObject run : BusinessDataServiceHelper.load("fatvs_skill_runtimedata", "id,skill,begintime,entryentity",
            new QFilter("skill", "in", skillIds).toArray())) {
            result.computeIfAbsent(run.getLong("skill_id"), k -> new ArrayList<>()).add(run);
        }
        return result;
    }

    /** All skills of the employee with unlockstatus and unlocktime. */
    public static DynamicObjectCollection getEmployAllTech(long employeeId) {
        return QueryServiceHelper.query("fatvs_skill", "id, unlockstatus, unlocktime",
            new QFilter("employee", "=", employeeId).toArray());
    }

    /** All run data of the employee. */
    public static DynamicObjectCollection getEmployAllRunData(long employeeId) {
        return QueryServiceHelper.query("fatvs_skill_runtimedata", RUN_FIELDS, new QFilter("employee", "=", employeeId).toArray());
    }

    /** The employee's run data that began within [start, end]. */
    public static DynamicObjectCollection getEmployAllRunData(Date start, Date end, long employeeId) {
        QFilter filter = new QFilter("employee", "=", employeeId).and("begintime", ">=", start).and("begintime", "<=", end);
        return QueryServiceHelper.query("fatvs_skill_runtimedata", RUN_FIELDS, filter.toArray());
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] objects) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : objects) {
            result.put(obj.getLong("id"), obj);
        }
        return result;
    }
}
