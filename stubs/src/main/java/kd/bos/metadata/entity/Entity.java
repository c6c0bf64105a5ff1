// Host stand-in: an entity of a form's design: the head, an entry or a sub-entry.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Entity<T, E> {
    private final String key;
    private final LocaleString name;

    public Entity(String key, LocaleString name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}
