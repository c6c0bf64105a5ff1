// Host stand-in: the design of an entity as the designer holds it: its head, entries and
// sub-entries, read from the metadata registry.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;

public class EntityMetadata {
    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    public EntityMetadata(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (EntityType t : type.getAllEntities().values()) {
            if (t == type) {
                entitys.add(new Entity<Object, Object>(t.getName(), t.getDisplayName()));
            } else if (t instanceof EntryType && !(t instanceof LinkEntryType)) {
                entitys.add(t.getParent() == type ? new EntryEntity(t.getName(), t.getDisplayName())
                    : new SubEntryEntity(t.getName(), t.getDisplayName()));
            }
        }
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }
}
