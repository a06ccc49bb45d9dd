/*
 * Pins the date bounds of DateUtils and the texts of AmountHelper to fixed dates and values,
 * including month-end, leap-year and year-crossing cases and the half-up rounding of amounts.
 */
package kd.fi.fatvs.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.fi.fatvs.common.utils.AmountHelper;
import kd.fi.fatvs.common.utils.DateUtils;

/** The date bounds and amount texts that every figure of the forms rests on. */
class DateAndAmountRulesTest {

    /**
     * Formats to the second in the default time zone, the same zone Calendar.getInstance uses
     * inside DateUtils.
     */
    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    @Test
    void monthBoundsShiftAcrossYearsAndMonthLengths() throws Exception {
        Date day = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-01-31 15:20");
        assertEquals("2024-01-01 00:00:00", format(DateUtils.getFirstMonthDay(day, 0)));
        // monthOf moves to day 1 before adding the months, so 31 Jan plus one month lands on 1
        // Feb, and the actual maximum of February 2024 is 29.
        assertEquals("2024-02-29 23:59:59", format(DateUtils.getLastMonthDay(day, 1)));
        // Shifting by -1 from January crosses into December of the previous year.
        assertEquals("2023-12-01 00:00:00", format(DateUtils.getFirstMonthDay(day, -1)));
        assertEquals("2023-12-31 23:59:59", format(DateUtils.getLastMonthDay(day, -1)));
    }

    @Test
    void dayBoundsCountBackFromTheDate() throws Exception {
        Date day = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-02 08:00");
        // Seven days before 2 March 2024 is 24 February, because February 2024 has 29 days.
        assertEquals("2024-02-24 00:00:00", format(DateUtils.getFirstDayTime(day, 7)));
        assertEquals("2024-03-01 23:59:59", format(DateUtils.getLastDayTime(day, 1)));
    }

    @Test
    void timeSinceEntryReadsDateToStringText() {
        LocalDate entry = LocalDate.now().minusYears(2).minusDays(3);
        Date date = java.sql.Date.valueOf(entry);
        // Date.toString() text is read by the first, US-locale pattern. The yyyy-MM-dd text on the
        // next line fails that pattern and falls back to the second one.
        assertEquals("2年3天", DateUtils.getDaysOfYear(new Date(date.getTime()).toString()));
        assertEquals("5天", DateUtils.getDaysOfYear(LocalDate.now().minusDays(5).toString()));
    }

    @Test
    void amountTextsAreNumberSeparatorUnitOrBlank() {
        assertEquals("1,234 条", AmountHelper.getStrTotal(new BigDecimal("1234"), " "));
        assertEquals("1.50 人天", AmountHelper.getStrPeopleWork(new BigDecimal("1.5"), " "));
        // 12345.678 rounds half up to 12,345.68, and the separator is put between number and unit
        // exactly as given.
        assertEquals("12,345.68|元", AmountHelper.getStrSaveMoney(new BigDecimal("12345.678"), "|"));
        assertEquals("", AmountHelper.getStrTotal(null, " "));
        assertEquals("", AmountHelper.getStrSaveMoney(null, " "));
    }
}
