/*
 * Builds a settings grid with one row per field of the target bill's entry entities, then fills
 * each row's batch-fill, copy-row and split-row flags from a previously saved list.
 * afterCreateNewData resolves the bill by its number through a metadata query, creates the rows,
 * writes the header values and restores the flags, in that order. afterBindData hides the flag
 * columns and controls that do not belong to the operation type passed in the "OpType" custom
 * parameter. All inputs arrive as custom parameters on the form's show parameter.
 */
package kd.bos.ext.scmc.plugin.operation;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;

public class EntryRowOpSettingPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog( EntryRowOpSettingPlugin.class );
    private static final String OP_TYPE = "OpType" ;
    private static final String ID = "id" ;
    private static final String NUMBER = "number" ;
    private static final String NAME = "name" ;


    /**
     * Shows only the column for the current operation: split keeps splitrow, copy keeps copyrow,
     * and any other value, including a missing one, keeps batchfill; pluginname is shown only for
     * split and for that fallback case.
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData( event );
        IFormView view = this.getView();
        String opType = (String) view.getFormShowParameter().getCustomParams().get( OP_TYPE );
        if("entryrowsplitop".equals( opType )){
            view.setVisible(false, "batchfill", "copyrow");
        }else if("entryrowcopyop".equals( opType )){
            view.setVisible(false, "batchfill", "splitrow", "pluginname");
        }else{
            view.setVisible(false, "copyrow", "splitrow", "pluginname");
        }
    }


    /**
     * Row creation must come before setConfigInfo, because setConfigInfo matches saved settings
     * against the currentmetadatakey values that setEntryFieldKey writes into rows 0..size-1.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData( event );
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityNumber = (String) formShowParameter.getCustomParam( "entitynumber" );
        String pluginName = (String) formShowParameter.getCustomParam( "pluginname" );
        String entryKey = (String) formShowParameter.getCustomParam( "entrykey" );
        String material =(String)formShowParameter.getCustomParam("material");

        String entityId = getEntityId(entityNumber);
        // If the entity number is blank or not found, no rows are created and pluginname, entrykey
        // and material are left unset.
        if(StringUtils.isEmpty( entityId )){
            logger.info( "EntryRowOpSettingPlugin=====初始化页面分录失败: entityNumber = " + entityNumber + ", entityId为空." );
            return;
        }

        int entryFieldSize = setEntryFieldKey( entityId );
        IDataModel model = this.getModel();
        model.setValue( "pluginname", pluginName );
        model.setValue( "entrykey", entryKey );
        model.setValue( "material",material );
        setConfigInfo( entryFieldSize );
    }

    /**
     * entryFieldSize is the number of rows setEntryFieldKey created; zero or a missing datalist
     * leaves every flag at its default.
     */
    private void setConfigInfo(int entryFieldSize) {
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam( "datalist" );

        if (dataList == null || entryFieldSize==0) {
            return;
        }

        // Indexes each saved map by its "currentmetadatakey" value; maps without that key, or with
        // a non-String value, are skipped, and for duplicate keys the later map wins.
        Map<String,Map<String,Object>> paramMap= new HashMap<>(dataList.size());
        for (Map<String, Object> map : dataList) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                if ("currentmetadatakey".equals(key)) {
                    Object value = entry.getValue();
                    if (!(value instanceof String)) {
                        break;
                    }
                    paramMap.put((String) value,map);
                    break;
                }
            }
        }
        IDataModel model = this.getModel();
        // Rows whose field key has no saved entry keep their default flags, so fields added to the
        // bill since the settings were saved start unset.
        for (int i =0; i< entryFieldSize; i++){
            String currentMetaDataKey = (String) model.getValue( "currentmetadatakey",i );
            Map<String, Object> fieldInfo = paramMap.get( currentMetaDataKey );
            if(fieldInfo!=null){
                model.setValue( "batchfill",fieldInfo.get("batchfill"),i );
                model.setValue( "copyrow",fieldInfo.get("copyrow"),i );
                model.setValue( "splitrow",fieldInfo.get("splitrow"),i );
            }
        }
    }


    /**
     * Returns how many rows were created, or 0 when the bill has no qualifying entry fields, in
     * which case no rows are added.
     */
    private int setEntryFieldKey(String entityId) {
        MainEntityType billEntity = EntityMetadataCache.getDataEntityTypeById(MetadataDao.getMasterId(entityId));
        List<Map<String,Object>> entryFieldItems = getEntryFieldItems( billEntity );
        if(entryFieldItems==null || entryFieldItems.isEmpty()){
            return 0;
        }

        int size = entryFieldItems.size();

        // Rows are created in one batch and then filled by index, so row i holds
        // entryFieldItems[i].
        this.getView().getModel().batchCreateNewEntryRow( "entryentity", size );
        for (int i = 0; i < size; i++) {
            Map<String,Object> map = entryFieldItems.get( i );
            this.getModel().setValue( "currentmetadata", map.get(NAME), i );
            this.getModel().setValue( "currentmetadatakey", map.get( NUMBER ), i );
        }
        return size;
    }


    /**
     * Collects every field of every entry entity, skipping the main entity and link entries; each
     * item holds the field name, a qualified key and the localized display name.
     */
    private List<Map<String,Object>> getEntryFieldItems(MainEntityType billEntity){
        Map<String, EntityType> allEntities = billEntity.getAllEntities();
        List<Map<String,Object>> entryFieldItems = new ArrayList<>(16);
        for(EntityType entityType : allEntities.values()){
            if(!(entityType instanceof EntryType) || (entityType instanceof LinkEntryType)){
                continue;
            }
            Map<String, IDataEntityProperty> fields = entityType.getFields();
            for(IDataEntityProperty field : fields.values()){
                Map<String,Object> entryItemInfo = new HashMap<>(16);
                entryItemInfo.put( ID, field.getName());
                // The key qualifies the field by its entry, e.g. entry "billentry" and field "qty"
                // give "billentry.qty", so same-named fields in different entries stay distinct.
                entryItemInfo.put( NUMBER, entityType.getName() + "." +  field.getName());
                entryItemInfo.put( NAME, field.getDisplayName().getLocaleValue());
                entryFieldItems.add( entryItemInfo );
            }
        }
        return entryFieldItems;
    }

    /**
     * Returns "" for a blank number or when no design row matches; otherwise the FID of the first
     * row returned.
     */
    private String getEntityId(String number) {
        String entityId = "";
        if (StringUtils.isBlank(number)) {
            return entityId;
        }

        String sql = "SELECT FID FROM t_meta_entitydesign WHERE FNUMBER= ?";
        List<Map<String, Object>> formList = DB.query(DBRoute.meta, sql,new Object[]{number}, new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                List<Map<String, Object>> list = new ArrayList<>(8);
                while(rs.next()){
                    Map<String, Object> map = new HashMap<>();
                    map.put("id",rs.getString("FID"));
                    list.add(map);
                }
                return list;
            }
        });
        // When several rows share the number, only the first row in result order is used.
        if(formList!=null  && formList.size()>0){
            entityId = (String)formList.get(0).get("id");
        }
        return entityId;
    }
}
