/* Date bounds of months and days, and the time since a date for the employee header. */
package kd.fi.fatvs.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;

public class DateUtils {

    /** 00:00:00 of the first day of the month n months after the date's. */
    public static Date getFirstMonthDay(Date date, int n) {
        Calendar c = monthOf(date, n);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return startOfDay(c);
    }

    /** 23:59:59 of the last day of the month n months after the date's. */
    public static Date getLastMonthDay(Date date, int n) {
        Calendar c = monthOf(date, n);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return endOfDay(c);
    }

    /** 00:00:00 of the day n days before the date. */
    public static Date getFirstDayTime(Date date, int n) {
        return startOfDay(daysBefore(date, n));
    }

    /** 23:59:59 of the day n days before the date. */
    public static Date getLastDayTime(Date date, int n) {
        return endOfDay(daysBefore(date, n));
    }

    /** The time from the date, given as Date.toString() or yyyy-MM-dd, until today: "1年3天" or "3天". */
    public static String getDaysOfYear(String dateText) {
        Date date;
        try {
            date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(dateText);
        } catch (ParseException e) {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd").parse(dateText);
            } catch (ParseException e2) {
                throw new IllegalArgumentException("not a date: " + dateText, e2);
            }
        }
        LocalDate from = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate today = LocalDate.now();
        int years = Period.between(from, today).getYears();
        long days = today.toEpochDay() - from.plusYears(years).toEpochDay();
        if (years > 0) {
            return String.format(ResManager.loadKDString("%1$s年%2$s天", "DateUtils_0", "fi-fatvs-common"), years, days);
        }
        return String.format(ResManager.loadKDString("%s天", "DateUtils_1", "fi-fatvs-common"), days);
    }

    private static Calendar monthOf(Date date, int n) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, n);
        return c;
    }

    private static Calendar daysBefore(Date date, int n) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, -n);
        return c;
    }

    private static Date startOfDay(Calendar c) {
        return at(c, 0, 0, 0);
    }

    private static Date endOfDay(Calendar c) {
        return at(c, 23, 59, 59);
    }

    private static Date at(Calendar c, int hour, int minute, int second) {
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
