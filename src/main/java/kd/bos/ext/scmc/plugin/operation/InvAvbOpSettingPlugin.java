/*
 * Fills an inventory-availability settings grid with one row per field of the entity named by the
 * "entitynumber" custom parameter and restores each row's saved source-field mapping.
 * afterCreateNewData first builds the rows and shows the entity name, then indexes rows by field
 * key, copies the header values and applies each saved "datalist" item to its matching row. Saved
 * items are matched by metadatakey, not by position, so their order does not matter.
 */
package kd.bos.ext.scmc.plugin.operation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

public class InvAvbOpSettingPlugin extends AbstractFormPlugin {

    private static final String KEY_METADATA = "metadata";
    public static final String METADATAKEY = "metadatakey";
    public static final String ENTRYENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData( event );
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityNumber = (String) formShowParameter.getCustomParam( "entitynumber" );
        String entryKey = (String) formShowParameter.getCustomParam( "entrykey" );
        String entryNoupdateFieldkey = (String) formShowParameter.getCustomParam( "entrynoupdatefieldkey" );
        Boolean isPropchanged= (Boolean) formShowParameter.getCustomParam( "ispropchanged" );

        setEntryFieldKey(entityNumber);

        List<Map<String,Object>> dataList = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam( "datalist" );


        IDataModel model = this.getModel();

        // 建立字段标识与所在行下标的映射关系
        Map<String, Integer> metaKeySeqMap = new HashMap<>();
        DynamicObjectCollection entries = (DynamicObjectCollection) model.getValue( ENTRYENTITY );
        // A lambda cannot change a local int, so the counter is an AtomicInteger; it numbers rows
        // in collection order, giving the row index for each metadatakey, and a repeated key keeps
        // the later index.
        AtomicInteger rowNum = new AtomicInteger();
        entries.forEach( entry -> metaKeySeqMap.put( entry.getString( METADATAKEY ), rowNum.getAndIncrement() ) );

        model.setValue( "entrykey", entryKey );
        model.setValue( "entrynoupdatefieldkey", entryNoupdateFieldkey );
        model.setValue( "ispropchanged", isPropchanged );

        // With no saved list, rows keep only the field name and key written by setEntryFieldKey.
        if (dataList!=null){
            int size = dataList.size();
            for (int i = 0; i< size; i++){
                Map<String, Object> data = dataList.get( i );
                // Saved items whose metadatakey matches no current field are skipped, so stale
                // mappings are dropped without error.
                Integer row = metaKeySeqMap.get( data.get( METADATAKEY ) );
                if ( null == row ){
                    continue;
                }
                model.setValue( "currentmetadata",data.get("currentmetadata"),row );
                model.setValue( "currentmetadatakey",data.get("currentmetadatakey"),row );
                model.setValue( "qfilter",data.get("qfilter"),row );
                model.setValue( "update",data.get("update"),row );
            }
        }
    }




    /**
     * Writes the entity's localized name into the "metadata" text control and refreshes the view,
     * then creates one row per field returned by getAllFields.
     */
    private void setEntryFieldKey(String entityNumber) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType( entityNumber );
        String entityName = dataEntityType.getDisplayName().getLocaleValue();
        // 在metadata控件上显示实体名称
        TextEdit textEdit = (TextEdit) this.getControl( KEY_METADATA );
        textEdit.setText( entityName );
        this.getView().updateView();

        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        List<Map<String,Object>> list = new ArrayList<>(allFields.size());
        for (IDataEntityProperty field : allFields.values()){
            Map<String, Object> fieldItem = new HashMap<>( 2 );
            fieldItem.put( "key",field.getName() );
            fieldItem.put( "name",field.getDisplayName().getLocaleValue() );

            list.add(fieldItem);
        }


        // An entity with no fields gets no rows, so the caller's lookup map stays empty.
        if(list==null || list.size()<=0){
            return;
        }

        int size = list.size();

        this.getView().getModel().batchCreateNewEntryRow( "entryentity", size );
        // Row i gets the field's display name and its plain field name, the key later used to
        // match saved items.
        for (int i = 0; i< size; i++){
            Map<String,Object> map = list.get( i );
            this.getModel().setValue( KEY_METADATA,map.get("name"),i );
            this.getModel().setValue( METADATAKEY,map.get("key"),i );
        }
    }

}
