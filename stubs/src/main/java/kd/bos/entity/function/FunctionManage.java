// Host stand-in: the functions an expression may call, by upper-case name.
package kd.bos.entity.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class FunctionManage {
    private static final FunctionManage INSTANCE = new FunctionManage();
    private final Map<String, Function<Object[], Object>> functions = new HashMap<>();

    private FunctionManage() {
        functions.put("ROUND", a -> num(a[0]).setScale(a.length > 1 ? num(a[1]).intValue() : 0, RoundingMode.HALF_UP));
        functions.put("ABS", a -> num(a[0]).abs());
        functions.put("MAX", a -> num(a[0]).max(num(a[1])));
        functions.put("MIN", a -> num(a[0]).min(num(a[1])));
        functions.put("ISNULL", a -> a[0] == null || "".equals(a[0]) ? a[1] : a[0]);
    }

    public static FunctionManage get() {
        return INSTANCE;
    }

    /** The function of that name (any case), or null. */
    public Function<Object[], Object> getFunction(String name) {
        return functions.get(name.toUpperCase());
    }

    private static BigDecimal num(Object v) {
        return v == null || "".equals(v) ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }
}
