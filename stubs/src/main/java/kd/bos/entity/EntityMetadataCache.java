// Host stand-in: entity metadata, read from the metadata files (standin.Registry).
package kd.bos.entity;

import standin.Registry;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return Registry.type(name);
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        return Registry.typeById(id);
    }
}
