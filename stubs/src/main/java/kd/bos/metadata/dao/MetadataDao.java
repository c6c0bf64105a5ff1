// Host stand-in: design metadata ids, from the metadata files (standin.Registry).
package kd.bos.metadata.dao;

import standin.Registry;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return Registry.type(number).getDefinition().getString("id");
    }

    public static String getMasterId(String id) {
        return Registry.typeById(id).getDefinition().getString("masterId");
    }
}
