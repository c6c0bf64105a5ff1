// Host stand-in: the main entity of a bill, base data or form, as read from the metadata files.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MainEntityType extends EntityType {
    private String appId;
    private String dbRouteKey;
    private String mainOrg;
    private String inheritPath;
    private JSONObject definition;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public void setup(JSONObject definition) {
        this.definition = definition;
        this.appId = definition.getString("appId");
        this.dbRouteKey = definition.getString("dbRoute") == null ? "scm" : definition.getString("dbRoute");
        this.mainOrg = definition.getString("mainOrg");
        this.inheritPath = definition.getString("inheritPath");
    }

    /** The metadata file's JSON, for the parts the host reads beyond the fields. */
    public JSONObject getDefinition() {
        return definition;
    }

    public String getAppId() {
        return appId;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    /** This entity and all its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                collect((EntityType) ((DynamicCollectionProperty) p).getItemType(), all);
            }
        }
    }

    /** The fields of this entity and of all its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            fields.putAll(type.getFields());
        }
        return fields;
    }
}
