// Host stand-in: entity metadata, read from the metadata files (standin.Registry).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Registry;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String name) {
        return Registry.type(name);
    }
}
