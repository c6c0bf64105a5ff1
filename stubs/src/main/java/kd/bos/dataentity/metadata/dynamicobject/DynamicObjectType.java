// Host stand-in: a dynamic entity type, its properties read from the metadata files (standin.Registry).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected String extendName;
    protected IDataEntityType parent;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected IDataEntityProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
        this.alias = "T_" + name;
        this.displayName = new LocaleString(name);
        this.extendName = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getExtendName() {
        return extendName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicProperty registerProperty(DynamicProperty property) {
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
        return property;
    }

    public void setPrimaryKey(IDataEntityProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Own property first, then the properties of the entries under this type. */
    @Override
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty child : properties) {
            if (child instanceof DynamicCollectionProperty) {
                IDataEntityProperty found = ((DynamicCollectionProperty) child).getItemType().findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
