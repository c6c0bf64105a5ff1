// Host stand-in: which base data an org may use: the records the org uses (useorg) or created
// (createorg), by the first of these fields the entity has; all records when it has neither.
package kd.bos.servicehelper.basedata;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Registry;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        MainEntityType type = Registry.type(entity);
        for (String orgField : new String[] {"useorg", "createorg"}) {
            if (type.getFields().containsKey(orgField)) {
                return new QFilter(orgField, "=", orgId);
            }
        }
        return QFilter.of("1=1");
    }
}
