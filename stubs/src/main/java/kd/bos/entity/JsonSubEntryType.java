// Host stand-in: a kind of entry, as the metadata files name it.
package kd.bos.entity;

public class JsonSubEntryType extends SubEntryType {
    public JsonSubEntryType() {
    }

    public JsonSubEntryType(String name) {
        super(name);
    }
}
