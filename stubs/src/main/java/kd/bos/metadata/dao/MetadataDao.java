// Host stand-in: design metadata ids, from the metadata files (standin.Registry).
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import standin.Registry;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return Registry.type(number).getDefinition().getString("id");
    }

    public static String getMasterId(String id) {
        return Registry.typeById(id).getDefinition().getString("masterId");
    }

    /** The runtime design of the entity with this metadata id. */
    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(Registry.typeById(id).getName());
    }
}
