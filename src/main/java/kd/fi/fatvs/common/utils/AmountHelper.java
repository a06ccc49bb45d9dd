/* Texts of the efficacy figures: number, separator, unit; blank for no value. */
package kd.fi.fatvs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.resource.ResManager;

public class AmountHelper {
    /** Whole counts, such as calls. */
    public static final DecimalFormat DECIMAL_FORMAT1 = new DecimalFormat("#,##0");
    /** Amounts with two decimals, such as person-days and money. */
    private static final DecimalFormat DECIMAL_FORMAT2 = new DecimalFormat("#,##0.00");

    static {
        // Counts, money and person-days are rounded half up.
        DECIMAL_FORMAT1.setRoundingMode(RoundingMode.HALF_UP);
        DECIMAL_FORMAT2.setRoundingMode(RoundingMode.HALF_UP);
    }

    public static String getStrTotal(BigDecimal value, String sep) {
        return join(value, DECIMAL_FORMAT1, sep, ResManager.loadKDString("条", "AmountHelper_0", "fi-fatvs-common"));
    }

    public static String getStrPeopleWork(BigDecimal value, String sep) {
        return join(value, DECIMAL_FORMAT2, sep, ResManager.loadKDString("人天", "AmountHelper_1", "fi-fatvs-common"));
    }

    public static String getStrSaveMoney(BigDecimal value, String sep) {
        return join(value, DECIMAL_FORMAT2, sep, ResManager.loadKDString("元", "AmountHelper_2", "fi-fatvs-common"));
    }

    private static synchronized String join(BigDecimal value, DecimalFormat format, String sep, String unit) {
        return value == null ? "" : format.format(value) + sep + unit;
    }
}
