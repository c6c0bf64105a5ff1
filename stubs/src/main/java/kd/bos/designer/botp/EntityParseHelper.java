// Host stand-in: captions of field paths from the entity metadata.
package kd.bos.designer.botp;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntityParseHelper {
    /** "entity caption.entry caption.field caption" for a path such as "billentry.material". */
    public static String buildPropFullCaption(EntityType mainType, String propPath) {
        StringBuilder caption = new StringBuilder(text(mainType.getDisplayName(), mainType.getName()));
        DynamicObjectType cur = mainType;
        for (String seg : propPath.split("\\.")) {
            IDataEntityProperty p = cur == null ? null : cur.findProperty(seg);
            caption.append('.').append(p instanceof DynamicProperty ? text(((DynamicProperty) p).getDisplayName(), seg) : seg);
            cur = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType()
                    : p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType() : null;
        }
        return caption.toString();
    }

    private static String text(LocaleString name, String fallback) {
        return name == null || name.getLocaleValue() == null || name.getLocaleValue().isEmpty() ? fallback : name.getLocaleValue();
    }
}
