// Host stand-in: fills the referenced entities of loaded data entities.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

@FunctionalInterface
public interface IRefrencedataProvider {
    void fillReferenceData(Object[] objs, IDataEntityType dType);
}
