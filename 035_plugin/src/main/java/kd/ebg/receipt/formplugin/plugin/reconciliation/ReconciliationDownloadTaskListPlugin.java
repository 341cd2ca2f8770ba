/*
 * Drives a list of reconciliation download tasks: it presets the status and date filters from the
 * form's custom parameters, records the searched status in the page cache, and routes four
 * operation keys from beforeDoOperation to handlers. The two reset handlers load each selected
 * task through the task repository, rewrite its status, retry and upload fields in place, and
 * persist it with SaveServiceHelper. The create and detail handlers open modal forms that name
 * this plugin as their close callback. When such a form closes, closedCallBack refreshes the list
 * only if the form returned create_success.
 */
package kd.ebg.receipt.formplugin.plugin.reconciliation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.model.BankLogin;
import kd.ebg.receipt.common.model.BankLoginKey;
import kd.ebg.receipt.common.model.repository.BankLoginRepository;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadListDetailRepository;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadTaskRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.plugin.common.EbgCommonFilterContainerPlugin;

import org.springframework.util.CollectionUtils;

public class ReconciliationDownloadTaskListPlugin extends EbgCommonFilterContainerPlugin {
    /**
     * Form id of the modal page that showCreateTaskPage opens for creating a task by hand.
     */
    private static final String ENTITY_KEY_RECONCIL_TASK_CREATE = "reconcil_task_create";
    /**
     * The three repositories are fetched from the Spring context once per plugin instance, during
     * field initialisation, so that context must already be available when the form builds this
     * plugin.
     */
    private ReconciliationDownloadTaskRepository reconciliationDownloadTaskRepository = SpringContextUtil.getBean(ReconciliationDownloadTaskRepository.class);
    private ReconciliationDownloadListDetailRepository reconciliationDownloadListDetailRepository = SpringContextUtil.getBean(ReconciliationDownloadListDetailRepository.class);
    private BankLoginRepository bankLoginRepository = SpringContextUtil.getBean(BankLoginRepository.class);

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        String status = "";
        // String.valueOf turns a missing filter value into the text null, and the next check maps
        // that back to an empty string, so the cache never holds the word null for an unset
        // status.
        status = String.valueOf(args.getFilterValue("status"));
        if ("null".equalsIgnoreCase(status)) {
            status = "";
        }
        // Stored after the parent's search handling, so selectedStatus reflects the search just
        // run.
        this.getPageCache().put("selectedStatus", status);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        // Only forms opened with custom parameters get preset filters; a plain open keeps the
        // container's own defaults.
        if (!CollectionUtils.isEmpty(paramMap)) {
            Iterator filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();

            while(filterColumns.hasNext()) {
                FilterColumn filterColumn = (FilterColumn)filterColumns.next();
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if (fieldName.equals("status") && paramMap.get("status") != null) {
                    // A status parameter of -1 selects every TaskStatusEnum id except FAILED and
                    // FINISH, while any other value becomes the single default status.
                    if ("-1".equals(paramMap.get("status"))) {
                        List<Integer> integers = TaskStatusEnum.getIDList();
                        Iterator<Integer> iterator = integers.iterator();

                        // Removal goes through the iterator so the list can be changed while it is
                        // walked.
                        while(iterator.hasNext()) {
                            int status = iterator.next();
                            if (status == TaskStatusEnum.FAILED.getId()) {
                                iterator.remove();
                            }

                            if (status == TaskStatusEnum.FINISH.getId()) {
                                iterator.remove();
                            }
                        }

                        // The remaining ids are turned into strings before being set as the
                        // column's multiple defaults, e.g. ids 1 and 2 become "1" and "2".
                        List<Object> statuss = (List)integers.stream().map((integer) -> {
                            return integer + "";
                        }).collect(Collectors.toList());
                        commonFilterColumn.setDefaultValues(statuss);
                    } else {
                        commonFilterColumn.setDefaultValue((String)paramMap.get("status"));
                    }
                } else if (fieldName.equals("trans_date") && paramMap.get("trans_date") != null) {
                    // The same trans_date value is given as both default values, so both ends of
                    // the column's preset are that one date.
                    List<Object> l = new ArrayList(16);
                    l.add(paramMap.get("trans_date"));
                    l.add(paramMap.get("trans_date"));
                    commonFilterColumn.setDefaultValues(l);
                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Dispatch is by operate key, and any other key gets only the parent handling. Each
        // handler cancels the operation itself when it rejects the selection.
        if (StringUtils.equals("create_task_by_handle", formOperate.getOperateKey())) {
            this.showCreateTaskPage();
        } else if (StringUtils.equals("view_detail", formOperate.getOperateKey())) {
            this.showReceiptDetailPage(args);
        } else if (StringUtils.equals("reset_task", formOperate.getOperateKey())) {
            this.resetTask(args);
        } else if (StringUtils.equals("reset_upload_fail_task", formOperate.getOperateKey())){
            this.resetUploadTask(args);
        }
    }

    //重置上传失败的任务
    public void resetUploadTask(BeforeDoOperationEventArgs args){
        // For each selected task, every detail row whose upload flag is UPLOAD_FAIL goes back to
        // UN_UPLOAD with its retry count, error text and upload time cleared. The task header is
        // reset as well, but only when its own flag is UPLOAD_FAIL and it has at least one failed
        // detail.
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        // 需要重置的回单详细信息
        List<DynamicObject> needResetUploadTaskList = new ArrayList<>(16);
        // 要重置的回单任务
        List<DynamicObject> needResetTaskList = new ArrayList<>(16);
        if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
            listSelectedRowCollection.forEach((selectedRow) -> {
                Long fid = (Long)selectedRow.getPrimaryKeyValue();
                DynamicObject downloadTask = this.reconciliationDownloadTaskRepository.selectById(fid);
                // The enum id is widened to long through its text form to match the repository's
                // parameter type.
                DynamicObject[] dynamicObjects  = this.reconciliationDownloadListDetailRepository.findByTaskIdAndUploadFlag(fid, Long.parseLong(UploadStatusEnum.UPLOAD_FAIL.getId() + ""));
                if (dynamicObjects != null && dynamicObjects.length > 0){
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        dynamicObject.set("upload_flag", UploadStatusEnum.UN_UPLOAD.getId());
                        dynamicObject.set("upload_redo", 0);
                        dynamicObject.set("upload_exp_msg", "");
                        // -1 is written as the cleared upload time, the same value resetTask
                        // writes to complete_time.
                        dynamicObject.set("upload_time", -1);
                        needResetUploadTaskList.add(dynamicObject);
                    }

                    if (downloadTask.getInt("upload_flag") == UploadTaskStatusEnum.UPLOAD_FAIL.getId()) {
                        downloadTask.set("upload_flag", UploadTaskStatusEnum.UN_UPLOAD.getId());
                        needResetTaskList.add(downloadTask);
                    }
                }
            });
        }

        // Detail rows are saved before task headers. If no selected task had failed details,
        // nothing is saved; the user gets a tip and the operation is cancelled instead of
        // refreshed.
        if (com.kingdee.bos.qing.util.CollectionUtils.isNotEmpty(needResetUploadTaskList)) {
            SaveServiceHelper.save(needResetUploadTaskList.toArray(new DynamicObject[needResetUploadTaskList.size()]));
            if (com.kingdee.bos.qing.util.CollectionUtils.isNotEmpty(needResetTaskList)){
                SaveServiceHelper.save(needResetTaskList.toArray(new DynamicObject[needResetTaskList.size()]));
            }
            this.getView().invokeOperation("refresh");
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未选中上传失败的任务，请重新选择",
                    "ReconciliationDownloadTaskListPlugin_0", "ebg-receipt-formplugin",
                    new Object[0]));
            args.setCancel(true);
        }

    }

    //重置对账单任务
    public void resetTask(BeforeDoOperationEventArgs args){
        // A selected task qualifies only if it is FAILED or FINISH and its bank login, found by
        // custom id and bank login number, is still enabled. A qualifying task goes back to CREATE
        // with its retries, error text, upload flag and completion time cleared.
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
            listSelectedRowCollection.forEach((selectedRow) -> {
                Long fid = (Long)selectedRow.getPrimaryKeyValue();
                DynamicObject dynamicObject = this.reconciliationDownloadTaskRepository.selectById(fid);
                // A missing record is treated like a wrong status. A rejection shows a tip and
                // cancels the operation, but the loop still goes on to the other rows.
                if (dynamicObject == null || TaskStatusEnum.FAILED.getId() != dynamicObject.getInt("status") && TaskStatusEnum.FINISH.getId() != dynamicObject.getInt("status")) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有失败或完成的任务可以重置！", "ReconciliationDownloadTaskListPlugin_2", "ebg-receipt-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    String customId = dynamicObject.getString("custom_id");
                    String bankLoginId = dynamicObject.getString("bank_login.number");
                    BankLoginKey key = new BankLoginKey();
                    key.setCustomId(customId);
                    key.setBankLoginId(bankLoginId);
                    BankLogin bankLogin = this.bankLoginRepository.findEnableBankLogin(key);
                    if (bankLogin != null && bankLogin.isEnable()) {
                        dynamicObject.set("status", TaskStatusEnum.CREATE.getId());
                        dynamicObject.set("redo", 0);
                        dynamicObject.set("exp_msg", "");
                        dynamicObject.set("upload_flag", UploadTaskStatusEnum.UN_UPLOAD.getId());
                        dynamicObject.set("complete_time", -1);
                        // Each task is saved as soon as it passes, so a rejection on a later row
                        // does not undo tasks already reset.
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("前置机已经被删除，无法重置对账单任务！", "ReconciliationDownloadTaskListPlugin_1", "ebg-receipt-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
            });
        }
    }

    public void showCreateTaskPage() {
        // The create form opens modally with a default StyleCss under the callback key test.
        // closedCallBack acts only on the data it returns, not on the key.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(ENTITY_KEY_RECONCIL_TASK_CREATE);
        StyleCss style = new StyleCss();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(style);
        showParameter.setCloseCallBack(new CloseCallBack(this, "test"));
        this.getView().showForm(showParameter);
    }

    public void showReceiptDetailPage(BeforeDoOperationEventArgs args){
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
        // When several rows are selected, only the first one is used.
        if (listSelectedRowCollection == null || listSelectedRowCollection.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前对账单任务记录不存在！", "ReconciliationDownloadTaskListPlugin_3", "ebg-receipt-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        Long fid = (Long)listSelectedRowCollection.get(0).getPrimaryKeyValue();
        DynamicObject dynamicObject = this.reconciliationDownloadTaskRepository.selectById(fid);
        // An empty status is handled like a missing record, and the list is also refreshed to
        // reload its rows.
        if (dynamicObject == null || StringUtils.isEmpty(dynamicObject.getString("status"))){
            this.getView().showTipNotification(ResManager.loadKDString("当前对账单任务记录不存在！", "ReconciliationDownloadTaskListPlugin_3", "ebg-receipt-formplugin", new Object[0]));
            args.setCancel(true);
            this.getView().invokeOperation("refresh");
            return ;
        }
        Long status = dynamicObject.getLong("status");
        // Tasks whose numeric status is 4 or lower are rejected, so only higher status values open
        // the detail list.
        if (status <= 4L) {
            this.getView().showTipNotification(ResManager.loadKDString("当前状态不支持对账单下载结果查看！", "ReconciliationDownloadTaskListPlugin_4", "ebg-receipt-formplugin", new Object[0]));
            args.setCancel(true);
            return ;
        }

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("reconciliation_detail");
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("700");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The task's primary key is passed as taskId; ReconciliationResultListPlugin reads a
        // taskId parameter in setFilter and keeps only rows whose refid matches it.
        showParameter.setCustomParam("taskId", fid);
        showParameter.setCloseCallBack(new CloseCallBack(this, "test"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The return data is cast to String, so a child form must return text. Any value other
        // than create_success leaves the list as it is.
        if (closedCallBackEvent.getReturnData() != null) {
            String result = (String)closedCallBackEvent.getReturnData();
            if ("create_success".equals(result)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
