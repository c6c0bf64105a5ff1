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

    public static MetadataProvider getProvider() {
        return new MetadataProvider();
    }

    /** Looks entities up in the registry. */
    public static class MetadataProvider {
        /** The number (name) of the entity with that metadata id, or null. */
        public String getEntityNumberById(String id) {
            try {
                return Registry.typeById(id).getName();
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
