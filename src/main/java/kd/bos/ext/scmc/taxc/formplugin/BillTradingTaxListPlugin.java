/*
 * After each data bind, shows the bar_barchtax toolbar button on this bill list only when
 * RefConfigHelper reports a tracing configuration linking the list's bill form to
 * msbd_tradingtaxrecord, and hides it otherwise.
 */
package kd.bos.ext.scmc.taxc.formplugin;

import java.util.EventObject;

import kd.bos.ext.scmc.taxc.servicehelper.RefConfigHelper;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @desc:交易税金管理列表插件
 *
 */
public class BillTradingTaxListPlugin extends AbstractListPlugin {

	// 列表栏工具条批量计税
	private static final String BAR_BARCHTAX = "bar_barchtax";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs after every bind, so the button's visibility is rechecked each time.
		setBarBatchTaxVisible();
	}

	/**
	 * @desc:设置批量计税按钮是否可见
	 */
	private void setBarBatchTaxVisible() {

		IListView view = (IListView) this.getView();
		String entityName = view.getBillFormId();
		if (RefConfigHelper.isExistTracingBillNote(entityName, "msbd_tradingtaxrecord")) {
			view.setVisible(true, BAR_BARCHTAX);
		} else {
			view.setVisible(false, BAR_BARCHTAX);
		}
	}
}
