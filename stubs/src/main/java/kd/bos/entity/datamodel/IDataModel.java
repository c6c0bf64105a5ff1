// Host stand-in: the data model of a form, over the form's data entity (kd.bos.entity.datamodel.FormDataModel).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    <T extends MainEntityType> T getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int insertEntryRow(String entryKey, int row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int[] copyEntryRow(String entryKey, int[] rows, boolean copyAfter);

    void deleteEntryData(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int getEntryCurrentRowIndex(String entryKey);

    void beginInit();

    void endInit();
}
