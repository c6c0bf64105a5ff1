/*
 * Drives a mapping form in which each field of a template's bill entity gets a row, and a field of
 * the current entity can be chosen for that row through a modal picker. On new data, the entity
 * named by the entitynumber parameter is resolved, preferring the design row with the longest
 * inherit path. Its fields then fill the entry grid with their names and keys. Clicking the
 * currentmetadata control opens scmc_fieldselect with the currentnumber parameter. closedCallBack
 * then writes the picked dotted name and key into the first selected row, or blanks them when the
 * picker returns a null field.
 */
package kd.bos.ext.scmc.plugin.tpl;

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
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;

public class MetadataMapperPlugin extends AbstractFormPlugin {

    /**
     * Keys of the entry grid and its columns: metadata and metadatakey are filled with the
     * template's field names and keys, while currentmetadata and currentmetadatakey receive the
     * field picked for that row.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    private static final String KEY_METADATA = "metadata";
    private static final String KEY_METADATAKEY = "metadatakey";

    private static final String KEY_CURRENTMETADATA = "currentmetadata";
    private static final String KEY_CURRENTMETADATAKEY = "currentmetadatakey";

    @Override
    public void registerListener(EventObject e) {

        // Clicks on this control reach click below, which opens the picker.
        TextEdit currentMetadataEdit = (TextEdit) this.getControl(MetadataMapperPlugin.KEY_CURRENTMETADATA);
        currentMetadataEdit.addClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // 获取模板的数据实体编码
        String number = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");

        if (StringUtils.isBlank(number)) {
            return;
        }

        // 根据number查单据表对象, InheritPath长度最长的优先级最高
        String sql =
            "SELECT FID,FINHERITPATH"
                + " FROM t_meta_entitydesign WHERE fnumber = ? or fmasterid = (SELECT FID from t_meta_entitydesign WHERE fnumber = ?)";

        // The query matches the design row with this number and any rows whose master id is that
        // row's FID, so several rows can reach the handler, which keeps one.
        List<Map<String, Object>> formList = DB.query(DBRoute.meta, sql, new Object[] {number, number},
            new ResultSetHandler<List<Map<String, Object>>>() {
                @Override
                public List<Map<String, Object>> handle(ResultSet rs) throws Exception {

                    List<Map<String, Object>> list = new ArrayList<>(8);
                    // Only a strictly longer path replaces the kept row. For path lengths 12, 30,
                    // 30 the first 30 is kept. The first row is always kept, even with an empty path.
                    int length = -1;
                    while (rs.next()) {

                        String inheritPath = rs.getString("FINHERITPATH");
                        if (length >= inheritPath.length()) {
                            continue;
                        }
                        length = inheritPath.length();
                        list.clear();

                        Map<String, Object> map = new HashMap<>(2);
                        map.put("id", rs.getString("FID"));// 单据表
                        list.add(map);

                    }

                    return list;
                }
            });

        String entityId = "";
        if (formList != null && formList.size() > 0) {
            entityId = (String) formList.get(0).get("id");
        }
        // When no design row matches, the form is left without rows.
        if (StringUtils.isBlank(entityId)) {
            return;
        }
        // The type is loaded by master id, the same lookup FieldSelectPlugin uses for the picker's
        // tree.
        MainEntityType dataEntityType =
            (MainEntityType) EntityMetadataCache.getDataEntityTypeById(MetadataDao.getMasterId(entityId));

        String entityName = dataEntityType.getDisplayName().getLocaleValue();

        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();

        TextEdit textEdit = (TextEdit) this.getControl(MetadataMapperPlugin.KEY_METADATA);
        textEdit.setText(entityName);

        this.getView().updateView();

        // There is one row per field, in the order getAllFields yields them; key is the field name
        // stored as metadatakey, and name is its localized display text.
        List<Map<String, Object>> list = new ArrayList<>(allFields.size());
        Map<String, Object> fieldItem;

        for (IDataEntityProperty field : allFields.values()) {

            fieldItem = new HashMap<>(2);
            fieldItem.put("key", field.getName());
            fieldItem.put("name", field.getDisplayName().getLocaleValue());
            list.add(fieldItem);
        }

        if (list != null && list.size() > 0) {
            int size = list.size();
            // Rows are created in one batch and then filled by index 0 to size-1, which matches
            // the new rows only while the entry started empty.
            this.getView().getModel().batchCreateNewEntryRow(MetadataMapperPlugin.KEY_ENTRYENTITY, size);
            for (int i = 0; i < size; i++) {
                Map<String, Object> map = list.get(i);

                this.getModel().setValue(MetadataMapperPlugin.KEY_METADATA, map.get("name"), i);
                this.getModel().setValue(MetadataMapperPlugin.KEY_METADATAKEY, map.get("key"), i);
            }

        }
    }

    @Override
    public void click(EventObject e) {

        Control control = (Control) e.getSource();
        String key = control.getKey();
        // Only the currentmetadata control opens the picker; other clicks are ignored.
        if (MetadataMapperPlugin.KEY_CURRENTMETADATA.equals(key)) {

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("scmc_fieldselect");
            parameter.getOpenStyle().setShowType(ShowType.Modal);

            // 传入当前实体编码
            parameter.setCustomParam("currentnumber",
                this.getView().getFormShowParameter().getCustomParam("currentnumber"));

            // closedCallBack checks this action id, so changing one without the other drops the
            // picker's result.
            parameter.setCloseCallBack(new CloseCallBack(this, "fieldSelectCallBack"));
            this.getView().showForm(parameter);

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Null return data leaves the row untouched; OK and reset in the picker return a map when
        // they close it.
        if (e.getReturnData() != null) {
            String actionId = e.getActionId();
            if ("fieldSelectCallBack".equals(actionId)) {
                Map<String, Object> data = (Map<String, Object>) e.getReturnData();
                Map<String, Object> field = (Map<String, Object>) data.get("field");

                EntryGrid entryGrid = this.getControl(MetadataMapperPlugin.KEY_ENTRYENTITY);

                // Only the first selected row is updated; with no selection the picked field is
                // discarded.
                int[] selectRows = entryGrid.getSelectRows();

                if (selectRows != null && selectRows.length > 0) {
                    int row = selectRows[0];

                    // field is null when the picker's reset button was used, which clears both
                    // columns to empty strings.
                    if (field != null) {
                        this.getModel().setValue(MetadataMapperPlugin.KEY_CURRENTMETADATA, field.get("fieldname"), row);
                        this.getModel().setValue(MetadataMapperPlugin.KEY_CURRENTMETADATAKEY, field.get("fieldkey"),
                            row);

                    } else {
                        this.getModel().setValue(MetadataMapperPlugin.KEY_CURRENTMETADATA, "", row);
                        this.getModel().setValue(MetadataMapperPlugin.KEY_CURRENTMETADATAKEY, "", row);
                    }
                }

            }
        }

    }

}
