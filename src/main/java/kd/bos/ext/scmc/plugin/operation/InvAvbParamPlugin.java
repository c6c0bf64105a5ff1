/*
 * Edits the JSON parameter of a custom inventory-availability operation. showParameter parses the
 * stored JSON and passes its values to the form as custom parameters, fixing the entity number to
 * "im_inv_realbalance"; the keys match those InvAvbOpSettingPlugin.afterCreateNewData reads.
 * Clicking a row's currentmetadata field opens the "scmc_fieldselect" dialog, and closedCallBack
 * writes the chosen field's name and key into the first selected row. returnParameter turns the
 * grid back into JSON with the same top-level keys showParameter reads, adding the quantity-field
 * map and the list of filter fields derived from the rows.
 */
package kd.bos.ext.scmc.plugin.operation;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.operation.CustOpParameterPlugin;
import kd.bos.metadata.entity.operation.CustOperationParameter;

/**
 * @desc : 可用量单据CUST操作参数选择插件
 */

public class InvAvbParamPlugin extends CustOpParameterPlugin {
    /**
     * Custom parameter holding the JSON array of the designer context, read by getCurrentNumber.
     */
    private static final String META_CONTEXT = "MetaContext";

    /**
     * Only the currentmetadata text control gets a click listener, so click reacts to that key
     * alone.
     */
    @Override
    public void registerListener(EventObject event) {
        TextEdit textEdit = (TextEdit) this.getControl( "currentmetadata" );
        textEdit.addClickListener( this );
    }


    /**
     * Runs before the form opens and only moves values into custom parameters; the grid itself is
     * filled by the form's own data-creation step.
     */
    @Override
    protected void showParameter(CustOperationParameter operationParameter) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Map<String,Object> mapParam = new HashMap();
        String paramValue = operationParameter.getParameter();
        // A blank stored parameter leaves mapParam empty, so every custom parameter below is set
        // to null.
        if (StringUtils.isNotBlank( paramValue )){
            mapParam = SerializationUtils.fromJsonString( paramValue, Map.class );
        }

        String entryKey = (String) mapParam.get("entrykey");
        Boolean isPropchanged= (Boolean) mapParam.get("ispropchanged");
        String entryNoupdateFieldkey = (String) mapParam.get("entrynoupdatefieldkey");
        Object avbQtyInvaccFieldsMap = mapParam.get("updateQtyFields");
        Object filterFields = mapParam.get("filterFields");
        List<Map<String,Object>> dataList = (List<Map<String,Object>>) mapParam.get( "fielddata" );


        //设置pageid
        String pageId = Uuid16.create().toString();
        // Generates a new 16-character id for each opening and stores it in the page cache under
        // "pageid".
        this.getPageCache().put( "pageid", pageId );
        formShowParameter.setCustomParam( "entrykey", entryKey );
        formShowParameter.setCustomParam( "ispropchanged", isPropchanged );
        formShowParameter.setCustomParam( "entrynoupdatefieldkey", entryNoupdateFieldkey );
        formShowParameter.setCustomParam( "updateQtyFields", avbQtyInvaccFieldsMap );
        formShowParameter.setCustomParam( "filterFields", filterFields );
        // The entity is fixed here, not taken from the stored JSON, so the grid rows always come
        // from the inventory balance entity.
        formShowParameter.setCustomParam( "entitynumber", "im_inv_realbalance" );

        formShowParameter.setCustomParam( "datalist",dataList );
    }

    /**
     * Opens the field picker as a modal dialog and passes it the number of the entity being
     * designed; the result comes back through closedCallBack under the action id
     * "fieldSelectCallBack".
     */
    @Override
    public void click(EventObject event) {
        Control control = (Control) event.getSource();
        String key = control.getKey();
        if ("currentmetadata".equals(key)){
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId( "scmc_fieldselect" );
            parameter.getOpenStyle().setShowType( ShowType.Modal );
            String currentnumber = this.getCurrentNumber();
            parameter.setCustomParam("currentnumber",currentnumber);
            parameter.setCloseCallBack( new CloseCallBack( this, "fieldSelectCallBack" ) );
            this.getView().showForm( parameter );
        }
    }

    /**
     * Reads the first element of the first inner array of the context and returns its "Key"; with
     * no context it returns "".
     */
    private String getCurrentNumber() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONArray metaContext = (JSONArray) formShowParameter.getCustomParam( META_CONTEXT );
        if(null == metaContext) {
            return "";
        }
        JSONObject metaData = metaContext.getJSONArray( 0 ).getJSONObject( 0 );

        return metaData.getString( "Key" );
    }


    /**
     * Applies the picked field to the first selected grid row; a null "field" in the returned data
     * clears both the name and the key, and with no selected row nothing changes.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        if (event.getReturnData()!=null){
            String actionId = event.getActionId();
            if ("fieldSelectCallBack".equals(actionId)){
                Map<String, Object> data = (Map<String, Object>) event.getReturnData();
                Map<String,Object> field = (Map<String,Object>)data.get("field");
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                if(selectRows!=null && selectRows.length>0){
                    int row = selectRows[0];
                    if(field!=null){
                        this.getModel().setValue( "currentmetadata",field.get("fieldname"),row );
                        this.getModel().setValue( "currentmetadatakey",field.get("fieldkey"),row );
                    }else {
                        this.getModel().setValue( "currentmetadata","",row );
                        this.getModel().setValue( "currentmetadatakey","",row );

                    }

                }
            }
        }
    }

    /**
     * Builds one data item per qualifying row, derives the quantity-field map and the filter-field
     * list from each row's currentmetadatakey, and stores the whole map as JSON on the operation
     * parameter.
     */
    @Override
    protected void returnParameter( CustOperationParameter operationParameter) {
        Map<String, Object> mapParam = new HashMap();
        IDataModel model = this.getModel();
        List<Map<String,Object>> dataList = new ArrayList<>();
        DynamicObjectCollection entryList = model.getEntryEntity( "entryentity" );

        Map<String,String> avbQtyInvaccFieldsMap = new HashMap<>(8);
        List<String> invFields = new ArrayList<>(16);// 存放库存表中用于查询的字段
        if (entryList != null){
            for(int i = 0;i<entryList.size();i++){
                DynamicObject entry = entryList.get( i );
                String metadatakey = entry.getString( "metadatakey" );
                String currentmetadatakey = entry.getString( "currentmetadatakey" );

                // Organization and material rows come in even without a source field, so that the
                // mandatory check below refuses them.
                if ( !metadatakey.isEmpty() && (!currentmetadatakey.isEmpty() || metadatakey.equals( "org" ) || metadatakey.equals( "material" ))){
                    // Keeps the grid row index with each item, so the saved list can include gaps
                    // where rows were left out.
                    Map<String,Object> data = new HashMap<>();
                    data.put( "row",i );
                    data.put( "metadata",entry.get("metadata") );
                    data.put( "metadatakey",metadatakey );
                    String currentmetadata = entry.getString("currentmetadata");
                    data.put( "currentmetadata",currentmetadata );
                    data.put( "currentmetadatakey",currentmetadatakey );



                    Boolean update = entry.getBoolean( "update" );//是否更新到可用量表
                    Boolean qfilter = entry.getBoolean( "qfilter" );
                    // The quantity field is the last part of a two- or three-part key, e.g.
                    // "billentry.qty" gives "qty"; any other shape, including a one-part key, maps
                    // the row's metadatakey to "".
                    if (update) {
                        // 更新到可用量表用于查询的是库存表分录中的字段
                        String[] keys = currentmetadatakey.split( "\\." );
                        String qtyField = "";
                        if (keys.length == 2) {
                            qtyField = keys[1];
                        } else if(keys.length==3){
                            qtyField = keys[2];
                        }
                        avbQtyInvaccFieldsMap.put( metadatakey, qtyField );
                    }


                    // Organization and material are always query filters. An empty source name
                    // raises KDBizException and aborts the save.
                    if (metadatakey.equals( "org" ) ){ //库存组织字段必须选用
                        // Forcing qfilter here overrides the row's checkbox, so organization and
                        // material always appear in filterFields and are saved with qfilter true.
                        qfilter = true;
                        // The check is on the selected field's display name, not its key; an empty
                        // name rejects the whole save.
                        if(currentmetadata.isEmpty()){
                            throw new KDBizException(ResManager.loadKDString("请输入库存查询字段映射的库存组织配置。","InvAvbParamPlugin_0","bos-ext-scmc",new Object[0]) );
                        }
                    }

                    if (metadatakey.equals( "material" ) ){ //物料必须选用
                        qfilter = true;
                        if(currentmetadata.isEmpty()){
                            throw new KDBizException(ResManager.loadKDString("请输入库存查询字段映射的物料配置。","InvAvbParamPlugin_1","bos-ext-scmc",new Object[0]) );
                        }
                    }

                    // The order of invFields follows the order of the grid rows.
                    if (qfilter){
                        // 用于查询库存的字段
                        String[] keys = currentmetadatakey.split( "\\." );
                        // Takes the last part of a key with one to three parts, e.g. "org" gives
                        // "org" and "billentry.material" gives "material"; a key with more parts
                        // adds "".
                        String invField = "";
                        // 对接的字段是单据字段时，字段的key只有一段，这时侯取这段字符串就是单据上用于对应查询字段的字段
                        if (keys.length==1) {
                            invField = keys[0];
                            // 单据分录那，要根据分录的字符换算成真实字段 分录实体编码.字段
                        } else if(keys.length==2){
                            invField = keys[1];
                        } else if(keys.length==3){
                            invField = keys[2];
                        }
                        invFields.add( invField );
                    }

                    // Stores the effective flags, including the forced qfilter, so the next
                    // opening shows them as saved.
                    data.put( "qfilter",qfilter );
                    data.put( "update",update );

                    dataList.add( data );
                }


            }

        }
        // Top-level keys match those showParameter reads, so saving and reopening keeps the header
        // values and the row mappings.
        mapParam.put( "fielddata",dataList );
        mapParam.put("entrykey",model.getValue( "entrykey" ));
        mapParam.put("ispropchanged", model.getValue("ispropchanged") );
        mapParam.put( "entrynoupdatefieldkey",model.getValue( "entrynoupdatefieldkey" ));
        mapParam.put( "updateQtyFields", avbQtyInvaccFieldsMap );
        mapParam.put( "filterFields", invFields );

        String paramValue = SerializationUtils.toJsonString( mapParam );
        operationParameter.setParameter( paramValue );
    }
}
