/*
 * Rounds a quantity to its unit's precision using the unit's rounding setting; a null unit or
 * quantity is returned unchanged.
 */
package kd.bos.ext.scmc.operation.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按计量单位的精度及舍入方式处理数量
 */
public class PrecisionAccountHelper {

    /** 舍入方式：1 四舍五入，2 舍位，3 进位 */
    private static final String ROUND_DOWN = "2";
    private static final String ROUND_UP = "3";

    public static BigDecimal dealWithprecision(DynamicObject unit, BigDecimal qty) {
        if (unit == null || qty == null) {
            return qty;
        }
        String account = unit.getString("precisionaccount");
        // Any other setting, empty included, rounds half up: at precision 2, 1.231 gives 1.23 by
        // half up or down and 1.24 by up.
        RoundingMode mode = ROUND_DOWN.equals(account) ? RoundingMode.DOWN
                : ROUND_UP.equals(account) ? RoundingMode.UP : RoundingMode.HALF_UP;
        return qty.setScale(unit.getInt("precision"), mode);
    }
}
