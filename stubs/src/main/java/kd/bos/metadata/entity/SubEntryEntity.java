// Host stand-in: a sub-entry (entry of an entry) of a form's design.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public class SubEntryEntity extends Entity<Object, Object> {
    public SubEntryEntity(String key, LocaleString name) {
        super(key, name);
    }
}
