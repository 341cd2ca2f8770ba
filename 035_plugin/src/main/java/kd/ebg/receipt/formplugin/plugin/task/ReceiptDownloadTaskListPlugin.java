/*
 * List plugin for receipt download tasks. It seeds the filter panel's defaults from custom
 * parameters passed by the opener and keeps the chosen status filter in the page cache. Toolbar
 * operations are routed through beforeDoOperation to handlers that reset tasks, reset failed
 * uploads, or open the manual-creation and receipt-detail pages. The reset handlers load each
 * selected row by primary key, check its status, and for task resets also look for an enabled bank
 * login by custom id and login number, then change and save the row. Pages opened here name this
 * plugin as close callback, so closedCallBack refreshes the list when the creation form returns
 * create_success.
 */
package kd.ebg.receipt.formplugin.plugin.task;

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
import kd.bos.entity.filter.FilterParameter;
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
import kd.ebg.receipt.common.model.repository.receipt.DownloadListDetailRepository;
import kd.ebg.receipt.common.model.repository.receipt.ReceiptDownloadTaskRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.plugin.common.EbgCommonFilterContainerPlugin;

import org.springframework.util.CollectionUtils;

/**
 * 回单下载任务列表
 *
 */
public class ReceiptDownloadTaskListPlugin extends EbgCommonFilterContainerPlugin {

    /**
     * Form id of the modal that showCreateTaskPage opens for creating a task by hand.
     */
    private static final String ENTITY_KEY_RECEIPT_TASK_CREATE = "receipt_task_create";

    /**
     * Repositories are shared by all operation handlers of this instance; selectById loads the
     * task row behind a selected list row's primary key.
     */
    private ReceiptDownloadTaskRepository receiptDownloadTaskRepository;
    private DownloadListDetailRepository downloadListDetailRepository;

    /**
     * Used only by the two task-reset handlers, to require an enabled bank login before a task may
     * be reset.
     */
    private BankLoginRepository bankLoginRepository;


    /**
     * Each plugin instance resolves its repositories once, here, from the Spring context rather
     * than by injection.
     */
    public ReceiptDownloadTaskListPlugin() {
        this.receiptDownloadTaskRepository = SpringContextUtil.getBean(ReceiptDownloadTaskRepository.class);
        this.downloadListDetailRepository = SpringContextUtil.getBean(DownloadListDetailRepository.class);

        this.bankLoginRepository = SpringContextUtil.getBean(BankLoginRepository.class);

    }

    /**
     * After the base handling, stores the status filter value under the page cache key
     * selectedStatus, so later requests on the same page can read the last chosen status.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        FilterParameter filters = args.getFilterParameter();
        filters.getQFilters();

        String status = "";
        // String.valueOf turns a null filter value into the text "null", so that case is
        // normalised below; with no status chosen, an empty string is cached.
        status = String.valueOf((Object) args.getFilterValue("status"));
        if ("null".equalsIgnoreCase(status)) {
            status = "";
        }
        getPageCache().put("selectedStatus", status);

    }

    /**
     * Applies defaults only when the opener passed custom params; each common filter column is
     * matched by field name against status, detail_flag or trans_date, and is only set when the
     * matching param is non-null.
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
                if (fieldName.equals("status") && paramMap.get("status") != null) {
                    // -1：默认筛选除失败和完成以外的所有状态
                    if ("-1".equals(paramMap.get("status"))) {
                        // Starts from every task status id and removes FAILED and FINISH, leaving
                        // all other ids as the default multi-selection.
                        List<Integer> integers = TaskStatusEnum.getIDList();
                        Iterator<Integer> iterator = integers.iterator();
                        while (iterator.hasNext()) {
                            int status = iterator.next();
                            if (status == TaskStatusEnum.FAILED.getId()) {
                                iterator.remove();
                            }
                            if (status == TaskStatusEnum.FINISH.getId()) {
                                iterator.remove();
                            }
                        }
                        // The remaining ids become strings before being set as defaults; for
                        // example, id 3 becomes "3".
                        List<Object> statuss = integers.stream().map(integer -> integer + "").collect(Collectors.toList());
                        commonFilterColumn.setDefaultValues(statuss);
                    } else {
                        // Any other status param is used as the single default and is cast to
                        // String, so the opener must pass it as a String.
                        commonFilterColumn.setDefaultValue((String) paramMap.get("status"));
                    }
                } else if (fieldName.equals("detail_flag") && paramMap.get("detail_flag") != null) {
                    commonFilterColumn.setDefaultValue((String) paramMap.get("detail_flag"));
                } else if (fieldName.equals("trans_date") && paramMap.get("trans_date") != null) {
                    // The same date is added twice as the column's two default values, so both
                    // bounds fall on that one day.
                    List<Object> l = new ArrayList(16);

                    l.add(paramMap.get("trans_date"));
                    l.add(paramMap.get("trans_date"));

                    commonFilterColumn.setDefaultValues(l);
                }
            }
        }
    }

    /**
     * Dispatches on the operate key; keys not listed pass through untouched. A handler that
     * rejects the operation calls setCancel(true) on args.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();

        if (StringUtils.equals("create_task_by_handle", formOperate.getOperateKey())) {
            showCreateTaskPage();
        } else if (StringUtils.equals("view_receipt_detail", formOperate.getOperateKey())) {
            showReceiptDetailPage(args);
        } else if (StringUtils.equals("reset_fail_task", formOperate.getOperateKey())) {
            resetFailTask(args);
        } else if (StringUtils.equals("reset_task", formOperate.getOperateKey())) {
            resetTask(args);
        } else if (StringUtils.equals("reset_upload_fail_task", formOperate.getOperateKey())) {
            resetUploadTask(args);
        }
    }

    /**
     * For each selected task, finds its detail rows with upload_flag UPLOAD_FAIL and returns them
     * to UN_UPLOAD with zero retries, an empty message and upload_time -1. A task's own
     * upload_flag is reset from UPLOAD_FAIL to UN_UPLOAD only when it has at least one such failed
     * detail row.
     */
    public void resetUploadTask(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();

        List<DynamicObject> needResetUploadTaskList = new ArrayList<>(16);
        List<DynamicObject> needResetTaskList = new ArrayList<>(16);

        if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
            listSelectedRowCollection.forEach(selectedRow -> {
                Long fid = (Long) selectedRow.getPrimaryKeyValue();

                DynamicObject downloadTask = receiptDownloadTaskRepository.selectById(fid);

                DynamicObject[] dynamicObjects =
                        downloadListDetailRepository.findByTaskIdAndUploadFlag(fid,
                                Long.parseLong(UploadStatusEnum.UPLOAD_FAIL.getId() + ""));

                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        dynamicObject.set("upload_flag", UploadStatusEnum.UN_UPLOAD.getId());
                        dynamicObject.set("upload_redo", 0);
                        dynamicObject.set("upload_exp_msg", "");
                        dynamicObject.set("upload_time", -1);

                        needResetUploadTaskList.add(dynamicObject);
                    }

                    // The task-level flag is compared with UploadTaskStatusEnum, a different enum
                    // from the detail-level UploadStatusEnum.
                    if (downloadTask.getInt("upload_flag") == UploadTaskStatusEnum.UPLOAD_FAIL.getId()) {
                        downloadTask.set("upload_flag", UploadTaskStatusEnum.UN_UPLOAD.getId());
                        needResetTaskList.add(downloadTask);
                    }
                }
            });
        }

        // Saving happens only after the loop: detail rows first, then tasks. Tasks are only
        // collected alongside failed details, so task saves never happen alone. Example: two tasks
        // are selected, one with 3 failed details and flag UPLOAD_FAIL, the other with none; 3
        // details and 1 task are saved, then the list refreshes. If no selected task has failed
        // details, a tip is shown and the operation is cancelled.
        if (com.kingdee.bos.qing.util.CollectionUtils.isNotEmpty(needResetUploadTaskList)) {
            SaveServiceHelper.save(needResetUploadTaskList.toArray(new DynamicObject[needResetUploadTaskList.size()]));

            if (com.kingdee.bos.qing.util.CollectionUtils.isNotEmpty(needResetTaskList)) {
                SaveServiceHelper.save(needResetTaskList.toArray(new DynamicObject[needResetTaskList.size()]));
            }

            getView().invokeOperation("refresh");
        } else {
            getView().showTipNotification(ResManager.loadKDString("未选中上传失败的任务，请重新选择",
                    "ReceiptDownloadTaskListPlugin_0", "ebg-receipt-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Handles each selected task on its own. Only FAILED or FINISH tasks whose bank login is found
     * and enabled go back to CREATE, each saved at once with its own call. A rejected row shows a
     * tip and cancels the operation, but the loop goes on, and rows saved earlier stay saved. This
     * handler does not refresh the list itself.
     */
    public void resetTask(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();

        if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
            listSelectedRowCollection.forEach(selectedRow -> {
                Long fid = (Long) selectedRow.getPrimaryKeyValue();

                DynamicObject dynamicObject = receiptDownloadTaskRepository.selectById(fid);

                // Because && binds tighter than ||, this rejects a missing task or one whose
                // status is neither FAILED nor FINISH.
                if (dynamicObject == null || TaskStatusEnum.FAILED.getId() != dynamicObject.getInt("status") &&
                        TaskStatusEnum.FINISH.getId() != dynamicObject.getInt("status")) {
                    getView().showTipNotification(ResManager.loadKDString("只有失败或完成的任务可以重置！",
                            "ReceiptDownloadTaskListPlugin_2", "ebg-receipt-formplugin"));
                    args.setCancel(true);
                } else {
                    String customId = dynamicObject.getString("custom_id");
                    // Reads the number field of the referenced bank login, which forms the lookup
                    // key with the custom id.
                    String bankLoginId = dynamicObject.getString("bank_login.number");

                    BankLoginKey key = new BankLoginKey();
                    key.setCustomId(customId);
                    key.setBankLoginId(bankLoginId);

                    BankLogin bankLogin = bankLoginRepository.findEnableBankLogin(key);

                    // A login that is not found or not enabled blocks the reset of this row.
                    if (bankLogin == null || !bankLogin.isEnable()) {
                        getView().showTipNotification(ResManager.loadKDString("前置机已经被删除，无法重置回单任务！",
                                "ReceiptDownloadTaskListPlugin_1", "ebg-receipt-formplugin"));
                        args.setCancel(true);
                    } else {
                        dynamicObject.set("status", TaskStatusEnum.CREATE.getId());
                        dynamicObject.set("redo", 0);
                        dynamicObject.set("exp_msg", "");
                        // Clears the retry count and message and sets complete_time to -1, the
                        // same values resetFailTask writes.
                        dynamicObject.set("complete_time", -1);

                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    }
                }
            });
        }
    }

    /**
     * Uses the same status and bank-login checks as resetTask, but quietly skips rows that are not
     * FAILED or FINISH, sets RETRYING instead of CREATE, and saves every qualifying row in one
     * batch, then refreshes. If no row qualifies, a tip is shown and the operation is cancelled.
     */
    public void resetFailTask(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();

        List<DynamicObject> needResetTaskList = new ArrayList<>(16);
        if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
            listSelectedRowCollection.forEach(selectedRow -> {
                Long fid = (Long) selectedRow.getPrimaryKeyValue();
                DynamicObject dynamicObject = receiptDownloadTaskRepository.selectById(fid);

                if (dynamicObject != null && (TaskStatusEnum.FINISH.getId() == dynamicObject.getInt("status")
                        || TaskStatusEnum.FAILED.getId() == dynamicObject.getInt("status"))) {

                    String customId = dynamicObject.getString("custom_id");
                    String bankLoginId = dynamicObject.getString("bank_login.number");

                    BankLoginKey key = new BankLoginKey();
                    key.setCustomId(customId);
                    key.setBankLoginId(bankLoginId);

                    BankLogin bankLogin = bankLoginRepository.findEnableBankLogin(key);

                    if (bankLogin == null || !bankLogin.isEnable()) {
                        getView().showTipNotification(ResManager.loadKDString("前置机已经被删除，无法重置回单任务！",
                                "ReceiptDownloadTaskListPlugin_1", "ebg-receipt-formplugin"));
                        // This cancels the operation, but other qualifying rows are still
                        // collected, and the batch save below runs without checking the cancel
                        // flag.
                        args.setCancel(true);
                    } else {
                        dynamicObject.set("status", TaskStatusEnum.RETRYING.getId());
                        dynamicObject.set("redo", 0);
                        dynamicObject.set("exp_msg", "");
                        dynamicObject.set("complete_time", -1);

                        needResetTaskList.add(dynamicObject);
                    }
                }
            });
        }

        if (com.kingdee.bos.qing.util.CollectionUtils.isNotEmpty(needResetTaskList)) {
            SaveServiceHelper.save(needResetTaskList.toArray(new DynamicObject[needResetTaskList.size()]));
            getView().invokeOperation("refresh");
        } else {
            getView().showTipNotification(ResManager.loadKDString("未选中下载任务状态为失败的任务，请重新选择",
                    "ReceiptDownloadTaskListPlugin_3", "ebg-receipt-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * Opens the creation form as a modal; its close callback routes to closedCallBack, which
     * refreshes only on create_success.
     */
    public void showCreateTaskPage() {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(ENTITY_KEY_RECEIPT_TASK_CREATE);

        StyleCss style = new StyleCss();

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(style);

        showParameter.setCloseCallBack(new CloseCallBack(this, "test"));
        getView().showForm(showParameter);
    }

    /**
     * Looks only at the first selected row. An empty selection, a missing record or an empty
     * status shows a tip and cancels. A status of 4 or below is refused. Otherwise the
     * receipt_detail list opens as a modal, filtered by taskId.
     */
    public void showReceiptDetailPage(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();

        if (listSelectedRowCollection == null || listSelectedRowCollection.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("当前回单任务记录不存在！",
                    "ReceiptDownloadTaskListPlugin_4", "ebg-receipt-formplugin"));

            args.setCancel(true);
            return;
        }

        Long fid = (Long) listSelectedRowCollection.get(0).getPrimaryKeyValue();
        DynamicObject dynamicObject = receiptDownloadTaskRepository.selectById(fid);

        if (dynamicObject == null || StringUtils.isEmpty(dynamicObject.getString("status"))) {
            getView().showTipNotification(ResManager.loadKDString("当前回单任务记录不存在！",
                    "ReceiptDownloadTaskListPlugin_4", "ebg-receipt-formplugin"));

            args.setCancel(true);
            // A refresh follows the missing-record case, so the list drops the row that no longer
            // loads.
            getView().invokeOperation("refresh");
            return;
        }
        Long status = dynamicObject.getLong("status");
        // For example, status 5 opens the detail list and status 4 is refused.
        if (status <= 4L) {
            getView().showTipNotification(ResManager.loadKDString("当前状态不支持回单下载结果查看！",
                    "ReceiptDownloadTaskListPlugin_5", "ebg-receipt-formplugin"));

            args.setCancel(true);
            return;
        }

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("receipt_detail");

        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("700");

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the task's primary key to the detail list as the custom param taskId.
        showParameter.setCustomParam("taskId", fid);
        showParameter.setCloseCallBack(new CloseCallBack(this, "test"));
        getView().showForm(showParameter);
    }

    /**
     * Refreshes only when the closed form returns the string create_success; the cast assumes any
     * returned data is a String.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String result = (String) closedCallBackEvent.getReturnData();
            if ("create_success".equals(result)) {
                getView().invokeOperation("refresh");
            }
        }
    }
}
