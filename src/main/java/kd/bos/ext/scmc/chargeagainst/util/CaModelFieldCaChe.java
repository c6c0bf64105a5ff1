/*
 * Caches each bill's main model and its field-key set by entity name, so checks over many bills
 * read metadata once per model. Both maps fill lazily on first use. The bill-number and
 * bill-status lookups go through the same model cache as containsField.
 */
package kd.bos.ext.scmc.chargeagainst.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * The fields of each bill model the charge-against checks look at, read from the metadata once
 * per entity and shared by all checks of one ChargeAgainstValid.
 */
public class CaModelFieldCaChe {

    /**
     * Keyed by entity name, so every bill of one model shares a single metadata lookup.
     */
    private final Map<String, MainEntityType> models = new HashMap<>();
    private final Map<String, Set<String>> fields = new HashMap<>();

    /** Whether the bill's model has this field; checks on fields a model lacks are skipped. */
    public boolean containsField(DynamicObject bill, String fieldKey) {
        return fields.computeIfAbsent(entityName(bill), name -> getModel(bill).getAllFields().keySet())
                .contains(fieldKey);
    }

    /** The bill-number field of the bill's model. */
    public String getBillNoField(DynamicObject bill) {
        MainEntityType model = getModel(bill);
        // Only a BillEntityType declares its bill-number field; any other model falls back to the
        // literal key billno.
        return model instanceof BillEntityType ? ((BillEntityType) model).getBillNo() : "billno";
    }

    /** The bill-status field of the bill's model, null when the model is not a bill. */
    public String getBillStatusField(DynamicObject bill) {
        MainEntityType model = getModel(bill);
        return model instanceof BillEntityType ? ((BillEntityType) model).getBillStatus() : null;
    }

    private MainEntityType getModel(DynamicObject bill) {
        return models.computeIfAbsent(entityName(bill), EntityMetadataCache::getDataEntityType);
    }

    private static String entityName(DynamicObject bill) {
        return bill.getDataEntityType().getName();
    }
}
