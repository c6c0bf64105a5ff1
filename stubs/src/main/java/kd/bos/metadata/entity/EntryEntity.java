// Host stand-in: an entry of a form's design.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntryEntity extends Entity<Object, Object> {
    public EntryEntity(String key, LocaleString name) {
        super(key, name);
    }
}
