// Host stand-in: the upstream link tree of bill rows, read from the link entries (<entry>_lk with
// _stableid/_sbillid/_sid) of the bills in the store and followed up as deep as the links go.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;

public final class LinkUp {
    private LinkUp() {
    }

    /** One node per row of the bills' linked entries, each with its source rows as deep as they go. */
    public static List<BFRowLinkUpNode> nodes(String entity, Long[] billIds) {
        List<BFRowLinkUpNode> out = new ArrayList<>();
        for (EntityType lk : EntityMetadataCache.getDataEntityType(entity).getAllEntities().values()) {
            if (!(lk instanceof LinkEntryType) || lk.getParent() instanceof MainEntityType) {
                continue;
            }
            String entryKey = lk.getParent().getName();
            for (Long billId : billIds) {
                DynamicObject bill = Store.get(entity, billId);
                for (DynamicObject row : bill == null ? new ArrayList<DynamicObject>()
                        : bill.getDynamicObjectCollection(entryKey)) {
                    out.add(node(rowId(entity, billId, entryKey, row.getLong("id")), row, lk.getName(), new HashSet<>()));
                }
            }
        }
        return out;
    }

    private static BFRowId rowId(String entity, long billId, String entryKey, long entryId) {
        TableDefine main = EntityMetadataCache.loadTableDefine(entity, entity);
        TableDefine table = EntityMetadataCache.loadTableDefine(entity, entryKey);
        return new BFRowId(main == null ? null : main.getTableId(), billId, table == null ? null : table.getTableId(),
                entryId);
    }

    /** The node of a row: for each of its link rows, the source row's node (a cycle stops the path). */
    private static BFRowLinkUpNode node(BFRowId id, DynamicObject row, String lkKey, Set<BFRowId> path) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(id);
        if (row == null || lkKey == null || !path.add(id)) {
            return node;
        }
        for (DynamicObject lk : row.getDynamicObjectCollection(lkKey)) {
            TableDefine table = EntityMetadataCache.loadTableDefine(lk.getLong(lkKey + "_stableid"));
            if (table == null) {
                continue;
            }
            String sEntity = table.getEntityNumber();
            long sBillId = lk.getLong(lkKey + "_sbillid");
            long sEntryId = lk.getLong(lkKey + "_sid");
            BFRowId sId = rowId(sEntity, sBillId, table.getEntityKey(), sEntryId);
            DynamicObject sRow = null;
            DynamicObject sBill = Store.get(sEntity, sBillId);
            for (DynamicObject r : sBill == null || !sBill.containsProperty(table.getEntityKey()) ? new ArrayList<DynamicObject>()
                    : sBill.getDynamicObjectCollection(table.getEntityKey())) {
                sRow = r.getLong("id") == sEntryId ? r : sRow;
            }
            node.getSNodes().put(sId, node(sId, sRow, linkEntry(sEntity, table.getEntityKey()), path));
        }
        path.remove(id);
        return node;
    }

    private static String linkEntry(String entity, String entryKey) {
        for (EntityType lk : EntityMetadataCache.getDataEntityType(entity).getAllEntities().values()) {
            if (lk instanceof LinkEntryType && lk.getParent().getName().equals(entryKey)) {
                return lk.getName();
            }
        }
        return null;
    }
}
