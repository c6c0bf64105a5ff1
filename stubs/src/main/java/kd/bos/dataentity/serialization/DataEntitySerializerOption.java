// Host stand-in: options of the data entity serializer.
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
    private boolean includeDataEntityState = true;
    private boolean includeType;
    private boolean includeComplexProperty = true;
    private boolean includeCollectionProperty = true;

    public boolean isIncludeDataEntityState() {
        return includeDataEntityState;
    }

    public void setIncludeDataEntityState(boolean include) {
        this.includeDataEntityState = include;
    }

    public void setIncludeType(boolean include) {
        this.includeType = include;
    }

    public void setIncludeComplexProperty(boolean include) {
        this.includeComplexProperty = include;
    }

    public void setIncludeCollectionProperty(boolean include) {
        this.includeCollectionProperty = include;
    }
}
