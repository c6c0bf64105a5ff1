// Host stand-in: a kind of entry, as the metadata files name it.
package kd.bos.entity;

public class NameVersionEntryType extends EntryType {
    public NameVersionEntryType() {
    }

    public NameVersionEntryType(String name) {
        super(name);
    }
}
