// Host stand-in: the platform's entity type contract, as the plug-ins call it.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty findProperty(String name);

    IDataEntityProperty getPrimaryKey();

    IDataEntityType getParent();

    String getExtendName();

    Object createInstance();
}
