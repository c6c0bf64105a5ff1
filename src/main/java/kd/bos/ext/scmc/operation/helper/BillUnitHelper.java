/*
 * Finds the factor that turns a quantity in one unit into another for a material. It queries the
 * unit-conversion records and caches each found rate as a plain string in the caller's map.
 */
package kd.bos.ext.scmc.operation.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据计量单位换算
 */
public class BillUnitHelper {

    /** 计量单位换算：1 个源单位 = 分子/分母 个目标单位，物料为空的记录为通用换算 */
    private static final String UNIT_CONV = "bd_measureunitconv";

    /**
     * 物料从 fromUnitId 换算到 toUnitId 的换算率（目标单位数量 = 源单位数量 * 换算率），结果缓存在 cache 中。
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long fromUnitId, Long toUnitId, Map<String, String> cache) {
        // fromUnitId must not be null; equal units need no lookup and are not cached.
        if (fromUnitId.equals(toUnitId)) {
            return BigDecimal.ONE;
        }
        String cacheKey = materialId + "_" + fromUnitId + "_" + toUnitId;
        String cached = cache.get(cacheKey);
        if (cached != null) {
            return new BigDecimal(cached);
        }
        // 先取物料的换算，再取通用换算；反向记录取倒数
        BigDecimal rate = null;
        // Each query runs only while rate is still null, so a material forward hit skips the three
        // later queries. Example: if the only record is a generic one from the target unit to the
        // source unit, with numerator 3 and denominator 2, it gives 1.5, which is inverted to
        // 0.6666666666666667 at DECIMAL64 precision.
        for (QFilter matFilter : new QFilter[] {new QFilter("material", "=", materialId), QFilter.isNull("material")}) {
            if (rate == null) {
                rate = getRate(matFilter, fromUnitId, toUnitId);
            }
            if (rate == null) {
                rate = invert(getRate(matFilter, toUnitId, fromUnitId));
            }
        }
        if (rate == null) {
            throw new KDBizException(ResManager.loadKDString("物料未配置计量单位换算：%1$s -> %2$s。", "BillUnitHelper_0",
                    "bos-ext-scmc", fromUnitId, toUnitId));
        }
        // Only found rates are cached, so a missing conversion throws again on every call.
        cache.put(cacheKey, rate.toPlainString());
        return rate;
    }

    private static BigDecimal getRate(QFilter matFilter, Long srcUnitId, Long desUnitId) {
        QFilter[] filters = {matFilter, new QFilter("srcunit", "=", srcUnitId), new QFilter("desunit", "=", desUnitId)};
        DynamicObject conv = QueryServiceHelper.queryOne(UNIT_CONV, "numerator,denominator", filters);
        // A missing record or a zero denominator counts as no rate, so the caller moves on instead
        // of dividing by zero.
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return null;
        }
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), MathContext.DECIMAL64);
    }

    private static BigDecimal invert(BigDecimal rate) {
        return rate == null || rate.signum() == 0 ? null : BigDecimal.ONE.divide(rate, MathContext.DECIMAL64);
    }
}
