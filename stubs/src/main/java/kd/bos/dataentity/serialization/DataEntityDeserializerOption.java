// Host stand-in: options of the data entity deserializer.
package kd.bos.dataentity.serialization;

public class DataEntityDeserializerOption {
    private boolean includeDataEntityState = true;

    public void setIncludeDataEntityState(boolean include) {
        this.includeDataEntityState = include;
    }

    public boolean isIncludeDataEntityState() {
        return includeDataEntityState;
    }
}
