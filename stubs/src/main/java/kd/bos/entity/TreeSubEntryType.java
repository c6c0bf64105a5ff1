// Host stand-in: a kind of entry, as the metadata files name it.
package kd.bos.entity;

public class TreeSubEntryType extends SubEntryType {
    public TreeSubEntryType() {
    }

    public TreeSubEntryType(String name) {
        super(name);
    }
}
