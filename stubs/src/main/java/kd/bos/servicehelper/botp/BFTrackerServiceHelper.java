// Host stand-in: the bill tracker. Links are the rows of the link entries (<entry>_lk with
// _stableid/_sbillid/_sid) of the bills in the store; a downstream row is the row holding the link
// entry (the head or an entry row), in the table of that level.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import standin.LinkUp;
import standin.Registry;
import standin.Store;

public class BFTrackerServiceHelper {
    /** The rows of other bills that were made from these bills of entityNumber (one level down). */
    public static List<BFRow> loadBillLinkDown(String entityNumber, Long[] billIds, boolean isNamedExtFormId) {
        Collection<Long> sourceTables = ConvertMetaServiceHelper.tableIds(entityNumber).values();
        List<Long> sourceBills = Arrays.asList(billIds);
        List<BFRow> rows = new ArrayList<>();
        for (String name : Registry.names()) {
            List<DynamicObject> bills = Store.all(name);
            Map<String, Long> tables = bills.isEmpty() ? null : ConvertMetaServiceHelper.tableIds(name);
            for (DynamicObject bill : bills) {
                collect(bill, name, bill.getLong("id"), tables, sourceTables, sourceBills, rows);
            }
        }
        return rows;
    }

    /** One node per row of these bills' linked entries, with its source rows as deep as the links go. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, Long[] billIds, OperateOption option) {
        return LinkUp.nodes(entityNumber, billIds);
    }

    private static void collect(DynamicObject row, String level, long billId, Map<String, Long> tables,
            Collection<Long> sourceTables, List<Long> sourceBills, List<BFRow> out) {
        Long mainTable = tables.values().iterator().next();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            boolean link = ((DynamicCollectionProperty) p).getItemType() instanceof LinkEntryType;
            for (DynamicObject child : row.getDynamicObjectCollection(p)) {
                if (!link) {
                    collect(child, p.getName(), billId, tables, sourceTables, sourceBills, out);
                } else if (sourceTables.contains(child.getLong(p.getName() + "_stableid"))
                        && sourceBills.contains(child.getLong(p.getName() + "_sbillid"))) {
                    out.add(new BFRow(new BFRowId(mainTable, billId, tables.get(level), row.getLong("id"))));
                    break;
                }
            }
        }
    }
}
