/*
 * Office figures for the home page and the monthly star employee. A period side that is null is
 * left open.
 */
package kd.fi.fatvs.business.office.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.fatvs.business.office.dto.OfficeDTO;
import kd.fi.fatvs.common.utils.DateUtils;

/**
 * Holds only static members, so the star-employee cache below is shared by every caller in the
 * process.
 */
public class OfficeDataHelper {
    /**
     * Prefix of the algo keys of both DataSet queries; each query appends its method name to it.
     */
    private static final String ALGOKEY = OfficeDataHelper.class.getName();
    /** How long the star employee stays cached, in milliseconds. */
    private static final long STAR_CACHE_MILLIS = 10 * 60 * 1000L;
    /**
     * Null until the first computation, and read and written only inside the synchronized
     * getStarEmployeeFromCache together with starCachedAt.
     */
    private static Long starEmployee;
    private static long starCachedAt;

    /** Every office with its active employees, call count and saved money within [start, end]. */
    public static List<OfficeDTO> queryOfficeData(Date start, Date end) {
        // Keyed by office id so that employees and run sums can find their office; the insertion
        // order, from the query sorted by id, is the order of the returned list.
        Map<Long, OfficeDTO> offices = new LinkedHashMap<>();
        for (DynamicObject office : QueryServiceHelper.query("fatvs_office", "id, name", null, "id", 0)) {
            offices.put(office.getLong("id"), new OfficeDTO(office.getLong("id"), office.getString("name")));
        }
        // Only employees with entrystatus "1" are listed, and an employee whose office id matches
        // no loaded office is dropped.
        QFilter active = new QFilter("entrystatus", "=", "1");
        for (DynamicObject employee : QueryServiceHelper.query("fatvs_employee", "id, name, image, usertype, office", active.toArray(), "id", 0)) {
            OfficeDTO office = offices.get(employee.getLong("office"));
            if (office != null) {
                office.getEmployees().add(new OfficeDTO.EmployeeDTO(employee.getLong("id"), employee.getString("name"),
                    imageUrl(employee.getString("image"), employee.getString("usertype"))));
            }
        }
        // Runs whose employee is 0 are left out; each null bound leaves that side open, so a null
        // start with a set end counts every run up to end.
        QFilter runs = new QFilter("employee", "!=", 0);
        if (start != null) {
            runs.and("begintime", ">=", start);
        }
        if (end != null) {
            runs.and("begintime", "<=", end);
        }
        // Gives one row per office with its summed totalcount and savemoney, and the try closes
        // the DataSet; an office with no runs in the period keeps the zeros that OfficeDTO starts
        // with.
        try (DataSet sums = QueryServiceHelper.queryDataSet(ALGOKEY + ".queryOfficeData", "fatvs_skill_runtimedata",
            "office, totalcount, savemoney", runs.toArray(), null).groupBy(new String[] { "office" })
            .sum("totalcount").sum("savemoney").finish()) {
            for (Row row : sums) {
                // Sums whose office is null, or whose office was not loaded above, are skipped.
                OfficeDTO office = row.getLong("office") == null ? null : offices.get(row.getLong("office"));
                if (office != null) {
                    office.setCallCount(row.getBigDecimal("totalcount"));
                    office.setSaveMoney(row.getBigDecimal("savemoney"));
                }
            }
        }
        return new ArrayList<>(offices.values());
    }

    /** As the pages show it: a preset image ("0") on the tenant's domain, an uploaded one on the image service. */
    private static String imageUrl(String image, String usertype) {
        // A null or empty image goes back unchanged.
        if (image == null || image.isEmpty()) {
            return image;
        }
        // A preset image keeps its path from "/images" onward after the tenant's domain URL, so
        // "x/images/a.png" gives webUrl + "/images/a.png"; with no "/images" in the value, indexOf
        // gives -1, Math.max turns that into 0 and the whole value is appended.
        if ("0".equals(usertype)) {
            String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
            return webUrl + image.substring(Math.max(image.indexOf("/images"), 0));
        }
        // A value that already starts with "http" is kept as a full URL; any other value goes
        // through the image service.
        return image.startsWith("http") ? image : UrlService.getImageFullUrl(image);
    }

    /** The id of this month's employee with the highest call count, or 0 when there is none. */
    public static synchronized Long getStarEmployeeFromCache() {
        long now = System.currentTimeMillis();
        // Recomputes on first use or when the cached value is more than ten minutes old; at
        // exactly 600000 ms the cached value is still used, because the test is > and not >=.
        if (starEmployee == null || now - starCachedAt > STAR_CACHE_MILLIS) {
            Date today = new Date(now);
            // Counts runs from 00:00:00 of the first day to 23:59:59 of the last day of the
            // current month, leaving out runs whose employee id is not above 0.
            QFilter month = new QFilter("employee", ">", 0).and("begintime", ">=", DateUtils.getFirstMonthDay(today, 0))
                .and("begintime", "<=", DateUtils.getLastMonthDay(today, 0));
            // Set before the query so that a month with no runs yields 0 instead of keeping the id
            // from the previous computation.
            starEmployee = 0L;
            // Sums totalcount per employee, sorts by that sum in descending order with the lower
            // employee id winning a tie, and keeps one row, so the loop below runs at most once.
            try (DataSet best = QueryServiceHelper.queryDataSet(ALGOKEY + ".getStarEmployee", "fatvs_skill_runtimedata",
                "employee, totalcount", month.toArray(), null).groupBy(new String[] { "employee" }).sum("totalcount")
                .finish().orderBy(new String[] { "totalcount desc", "employee" }).top(1)) {
                for (Row row : best) {
                    starEmployee = row.getLong("employee");
                }
            }
            // The time is stamped even when the result is 0, so an empty month is also cached for
            // ten minutes.
            starCachedAt = now;
        }
        return starEmployee;
    }
}
