/*
 * Edits a business-rule operation's parameters, which are an entry entity choice and an operation
 * key. On form open, afterCreateNewData fills the entry dropdown from the bill's metadata and then
 * restores any previously saved values. getParameter serializes the two current values to JSON.
 * checkParameter rejects the form while either value is blank.
 */
package kd.bos.ext.scmc.plugin.bizrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.operation.AbstractOpBizRuleParameterEdit;

/**
 * 匹配规则服务配置插件扩展
 *
 */
public class MatchRuleServiceCfgFormPlugin extends AbstractOpBizRuleParameterEdit {

    /**
     * 获取当前模型拼接的参数（单据体标识 entryfield、操作代码 operatekey）。
     *
     * @return json format string
     */
    @Override
    public String getParameter() {
        Object entryField = this.getModel().getValue("entryfield");
        Object operateKey = this.getModel().getValue("operatekey");
        // The result is a JSON object with the keys entryfield and operatekey. For example, entry
        // key billentry and operation key audit give an object holding those two values.
        Map<String, Object> mapParam = new HashMap<>(2);
        mapParam.put("entryfield", entryField);
        mapParam.put("operatekey", operateKey);
        return SerializationUtils.toJsonString(mapParam);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The dropdown items are filled before the saved entry key is written back into the field.
        // The second argument is the value used when no saved parameter has that key.
        this.initFieldItem();
        this.getModel().setValue("entryfield",this.getOriParameterValue("entryfield",""));
        this.getModel().setValue("operatekey",this.getOriParameterValue("operatekey",""));
    }

    /**
     * 初始化单据体下拉列表
     */
    private void initFieldItem() {
        // Without a form context, the dropdown is left as it is.
        if(this.getFormContext() == null){
            return;
        }
        EntityMetadata meta = this.getBillEntityMetadata();
        List<Entity<?, ?>> entitys = meta.getEntitys();
        List<ComboItem> comboItems = new ArrayList<>();
        for (Entity<?, ?> item: entitys) {
            // Only entry and sub-entry entities become choices, so the bill header entity is never
            // offered. Each item shows the localized name and stores the entity key.
            if(item instanceof EntryEntity || item instanceof SubEntryEntity){
                String key = item.getKey();
                LocaleString name = item.getName();
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(name);
                comboItem.setValue(key);
                comboItems.add(comboItem);
            }
        }
        ComboEdit entryField = (ComboEdit)this.getControl("entryfield");
        entryField.setComboItems(comboItems);
    }

    /**
     * 校验当前模型的业务规则参数配置是否正确，不满足时作出提示。
     *
     * @return true 如果满足条件，false 如果不满足条件。中断后续操作
     */
    public boolean checkParameter() {
        // The checks run in order and stop at the first blank value, so only one tip is shown per
        // call even when both values are empty.
        if(StringUtils.isBlank(this.getModel().getValue("entryfield"))){
            this.getView().showTipNotification(ResManager.loadKDString("请选择单据体标识。","BOS-EXT-SCMC-E-711235","bos-ext-scmc"));
            return false;
        }
        if(StringUtils.isBlank(this.getModel().getValue("operatekey"))){
            this.getView().showTipNotification(ResManager.loadKDString("请录入操作代码。","BOS-EXT-SCMC-E-045245","bos-ext-scmc"));
            return false;
        }
        return true;
    }

}
