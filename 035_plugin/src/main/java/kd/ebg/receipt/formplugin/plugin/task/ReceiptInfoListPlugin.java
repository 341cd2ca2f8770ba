/*
 * List plugin for receipt info rows, keyed by bank version and transaction date. It seeds the
 * trans_date filter from the opener's custom params. It wraps the list data provider to fill
 * need_create_num on each page of rows. It takes over the modify operation to open the
 * receipt_task_need_create form instead of the default action. Any form that closes back to this
 * plugin triggers a list refresh.
 */
package kd.ebg.receipt.formplugin.plugin.task;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListDataProvider;
import kd.ebg.receipt.common.core.utils.DateUtil;
import kd.ebg.receipt.common.model.repository.receipt.ReceiptInfoRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.plugin.common.EbgBankVersionFilterContainerPlugin;
import kd.ebg.receipt.formplugin.plugin.util.ShowPageUtil;

import org.springframework.util.CollectionUtils;

public class ReceiptInfoListPlugin extends EbgBankVersionFilterContainerPlugin {

    /**
     * Resolved from the Spring context when the instance is created; used only by the modify
     * handler to reload the selected row.
     */
    private ReceiptInfoRepository receiptInfoRepository = SpringContextUtil.getBean(ReceiptInfoRepository.class);


    /**
     * Handles only trans_date: the opener's date is set as both default values, so both bounds
     * fall on that day.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();

        if (!CollectionUtils.isEmpty(paramMap)) {
            Iterator filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
            while (filterColumns.hasNext()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) ((FilterColumn) filterColumns.next());
                String fieldName = commonFilterColumn.getFieldName();
                if (fieldName.equals("trans_date") && paramMap.get("trans_date") != null) {
                    List<Object> l = new ArrayList(16);

                    l.add(paramMap.get("trans_date"));
                    l.add(paramMap.get("trans_date"));

                    commonFilterColumn.setDefaultValues(l);
                }
            }
        }
    }


    /**
     * Replaces the list's data provider with a subclass that fills a derived column on every page
     * the base provider returns.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);

                if (rows.isEmpty()) {
                    return rows;
                }

                Iterator rowIterator = rows.iterator();

                while (rowIterator.hasNext()) {
                    DynamicObject row = (DynamicObject) rowIterator.next();
                    // need_create_num is receipt_acnt_num minus task_num, floored at zero; for
                    // example, 10 and 7 give 3, while 5 and 8 give -3, stored as 0. Only the rows
                    // of the fetched page are changed.
                    int receipt_acnt_num = row.getInt("receipt_acnt_num") - row.getInt("task_num");

                    if (receipt_acnt_num < 0 ) {
                        receipt_acnt_num = 0;
                    }

                    row.set("need_create_num", receipt_acnt_num);
                }

                return rows;
            }
        });
    }

    /**
     * With a selection, modify is always cancelled after the first selected row is handled, even
     * when its record is missing. With an empty selection or another operate key, the operation
     * goes ahead.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();

        if (StringUtils.equals("modify", formOperate.getOperateKey())) {
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {

                Long receiptInfoId = (Long) listSelectedRowCollection.get(0).getPrimaryKeyValue();

                DynamicObject dynamicObject = receiptInfoRepository.findOneById(receiptInfoId);

                if (dynamicObject != null) {
                    // Computes the same difference as the list column; zero or less means there
                    // are no tasks left to create for that date.
                    int receipt_acnt_num = dynamicObject.getInt("receipt_acnt_num") - dynamicObject.getInt("task_num");
                    if (receipt_acnt_num <= 0) {
                        getView().showTipNotification(ResManager.loadKDString("当前日期不存在待建任务",
                                "ReceiptInfoListPlugin_0", "ebg-receipt-formplugin"));
                    } else {

                        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
                        // Passes the bank version's number and the transaction date formatted as
                        // yyyy-MM-dd to the need-create form.
                        customParams.put("bank_version_id", dynamicObject.getString("bank_version.number"));
                        customParams.put("trans_date", DateUtil.formatDate(dynamicObject.getDate("trans_date"), "yyyy-MM-dd"));

                        ShowPageUtil.showBaseFormPage("receipt_task_need_create",
                                customParams, getView(), this, ShowType.Modal);
                    }
                }
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Refreshes the list after the base handling, whatever the closed form returned.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        getView().invokeOperation("refresh");
    }
}
