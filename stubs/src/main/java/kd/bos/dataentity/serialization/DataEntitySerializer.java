// Host stand-in: a data entity to and from JSON text (fastjson); a serialized entity reads back equal.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Json;

public class DataEntitySerializer {
    /**
     * The option is ignored in this stub; the platform serializer uses it to choose what is
     * written.
     */
    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        return Json.toJson((DynamicObject) dataEntity).toJSONString();
    }

    public static Object deSerializerFromString(String text, DynamicObjectType type, DataEntityDeserializerOption option) {
        return Json.fromJson(type, JSON.parseObject(text));
    }

    public static Object deSerializerFromString(String text, IDataEntityType type, DataEntityDeserializerOption option) {
        return deSerializerFromString(text, (DynamicObjectType) type, option);
    }
}
