// Host stand-in (sibling module kd.bos.ext.bd): business metrics; each metric point is logged.
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizMetricsServiceHelper {
    private static final Log log = LogFactory.getLog(BizMetricsServiceHelper.class);

    public static void bizMetrics(String name, Date time, Map<String, String> labels, double value) {
        log.info("metric {} at {} {} = {}", name, time, labels, value);
    }

    public static void record(String appId, String name, String type, Date time, Map<String, String> labels,
            double value) {
        log.info("metric {}/{}/{} at {} {} = {}", appId, name, type, time, labels, value);
    }
}
