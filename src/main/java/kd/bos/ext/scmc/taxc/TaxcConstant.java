/*
 * String keys passed as parameters between tax-calculation forms and calls. They cover refresh and
 * callback flags, selected and deleted row ids, entry and organisation keys, and batch markers.
 * The class also holds the identifiers of the trading-tax pointer and record entities and their
 * parent-record entry.
 */
package kd.bos.ext.scmc.taxc;

public class TaxcConstant {
    // 支持公共调用taxc方法使用 taxc_record 获取返回值的回填字段
    public static final String TAXRESULT = "taxresult";
    // 是否传入刷新表单参数
    public static final String ISREFRESH = "isrefresh";
    // 是否开线程刷新表单
    public static final String IS_THREAD_REFRESH = "is_thread_refresh";
    // 传递选中行id
    public static final String CHOOSE_ROWS = "choose_rows";
    // 传递批量删除id
    public static final String DELETE_ENTRY_IDS = "delete_entry_ids";
    // 关闭客户端的回调插件
    public static final String CLOSE_CALLBACK_PLUGIN = "close_callback_plugin";
    // 需要回调
    public static final String NEED_CALLBACK = "need_callback";
    // 传入单据体标识
    public static final String TAXENTRYKEY = "taxentrykey";
    //组织id
    public static final String TAXORGKEY = "taxorgkey";
    // 传入参数标识，有溯源税价信息列表
    public static final String PAGE_TRACINGTAX_INFO = "page_tracingtax_info";
    // 回填标识
    public static final String OPEN_FILL_BACK = "open_fill_back";
    // 批量计算传递参数标识
    public static final String BATCH_CALC_TRACINGTAX_INFO = "batch_calc_tracingtax_info";
    // 批量计算推送并提交
    public static final String BATCH_PUSHANDSAVE_TRACINGTAX_INFO = "batch_pushandsave_tracingtax_info";
    // 交易税指针
    public static final String TRADINGTAX_POINTER_ENTITY = "msbd_tradingtaxpointer";
    // 交易税主体记录
    public static final String TRADINGTAX_RECORD_ENTITY = "msbd_tradingtaxrecord";
    // 交易税父记录
    public static final String TRADINGTAX_RECORD_ENTRY = "tradingtaxrentry";
    // 记录来源
    public static final String SOURCE = "source";
    /**
     * Key "isedit", sitting between the record-source key and the invoice-interface entity.
     */
    public static final String ISEDIT = "isedit";
    // 业务单据接口收票实体
    public static final String BASTAX_BILL_INTERFACE_ENTITY = "bastax_bill_interface";

}
