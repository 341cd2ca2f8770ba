/*
 * Lists receipt download detail records, narrowed to one task when a taskId is passed, and handles
 * two operations on the selected rows. reupload resets every selected record whose upload failed
 * back to the not-uploaded state and saves them together. edit_receipt_no accepts exactly one
 * record that uploaded successfully but failed matching, and opens a modal edit form for its
 * detail_no. closedCallBack refreshes the list when that form returns "success". Each selected row
 * is reloaded through DownloadListDetailRepository by its primary key.
 */
package kd.ebg.receipt.formplugin.plugin.task;

import com.kingdee.bos.qing.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.model.repository.receipt.DownloadListDetailRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;

public class ReceiptDetailListPlugin extends AbstractListPlugin {
    private DownloadListDetailRepository downloadListDetailRepository = SpringContextUtil.getBean(DownloadListDetailRepository.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long taskId = (Long) ((ListShowParameter) showParameter).getCustomParam("taskId");
        // Without a taskId the list is not narrowed; the id is compared as a string against refid.
        if (taskId != null) {
            e.getQFilters().add(new QFilter("refid", "=", String.valueOf(taskId)));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Selected records in any state other than upload failed are skipped without a message,
        // and so are records the repository cannot find.
        if (StringUtils.equals("reupload", formOperate.getOperateKey())) {
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                List<DynamicObject> needResetUploadTaskList = new ArrayList<>(16);

                listSelectedRowCollection.forEach(selectedRow -> {
                    Long fid = (Long) selectedRow.getPrimaryKeyValue();
                    DynamicObject dynamicObject = downloadListDetailRepository.selectById(fid);
                    if (dynamicObject != null && UploadStatusEnum.UPLOAD_FAIL.getId() == dynamicObject.getInt("upload_flag")) {
                        // Each qualifying record gets this four-field reset before it is queued
                        // for the single batch save below.
                        dynamicObject.set("upload_flag", UploadStatusEnum.UN_UPLOAD.getId());
                        dynamicObject.set("upload_redo", 0);
                        dynamicObject.set("upload_exp_msg", "");
                        dynamicObject.set("upload_time", -1);
                        needResetUploadTaskList.add(dynamicObject);
                    }
                });
                // If no selected record had failed, nothing is saved and the operation is
                // cancelled.
                if (!CollectionUtils.isNotEmpty(needResetUploadTaskList)) {
                    this.getView().showTipNotification(ResManager.loadKDString("未选中上传失败的任务，请重新选择", "ReceiptDetailListPlugin_1", "ebg-receipt-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // 批量保存列表
                SaveServiceHelper.save(needResetUploadTaskList.toArray(new DynamicObject[needResetUploadTaskList.size()]));
                // On success the operation is not cancelled, and the refresh shows the reset
                // flags.
                this.getView().invokeOperation("refresh");
            }
        }
        if (StringUtils.equals("edit_receipt_no", formOperate.getOperateKey())) {
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                // More than one selected row is refused before any record is loaded.
                if (listSelectedRowCollection.size() > 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("仅支持修改上传成功且匹配失败的单条记录！",
                                    "ReceiptDetailListPlugin_2", "ebg-receipt-formplugin"));
                    args.setCancel(true);
                    return;
                }
                List<DynamicObject> needResetUploadTaskList = new ArrayList<>(16);
                AtomicInteger selectCount = new AtomicInteger();
                for (ListSelectedRow selectedRow : listSelectedRowCollection) {
                    Long fid = (Long) selectedRow.getPrimaryKeyValue();
                    DynamicObject dynamicObject = downloadListDetailRepository.selectById(fid);
                    // A record qualifies when match_flag is FAIL and upload_flag is
                    // UPLOAD_SUCCESS. A matched record, or one not uploaded successfully, cancels
                    // with the tip. A missing record, or a match state that is neither FAIL nor
                    // SUCCESS, falls through to the empty-list check below.
                    if (dynamicObject != null) {
                        if (MatchStatusEnum.FAIL.getId() == dynamicObject.getInt("match_flag")
                                && UploadStatusEnum.UPLOAD_SUCCESS.getId() == dynamicObject.getInt("upload_flag")) {
                            needResetUploadTaskList.add(dynamicObject);
                            selectCount.set(selectCount.get() + 1);
                        }
                        if (MatchStatusEnum.SUCCESS.getId() == dynamicObject.getInt("match_flag")
                                || UploadStatusEnum.UPLOAD_SUCCESS.getId() != dynamicObject.getInt("upload_flag")) {
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("仅支持修改上传成功且匹配失败的单条记录！",
                                            "ReceiptDetailListPlugin_2", "ebg-receipt-formplugin"));
                            args.setCancel(true);
                            return;
                        }
                    }
                }
                if (needResetUploadTaskList.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("未选中上传成功并且匹配失败的记录，请重新选择",
                                    "ReceiptDetailListPlugin_3", "ebg-receipt-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (needResetUploadTaskList.size() > 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("仅支持修改上传成功且匹配失败的单条记录！",
                                    "ReceiptDetailListPlugin_2", "ebg-receipt-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The qualifying record's id and detail_no are passed to the edit form, with
                // detail_no as its old receipt number.
                if (CollectionUtils.isNotEmpty(needResetUploadTaskList)) {
                    DynamicObject dynamicObject = needResetUploadTaskList.get(0);
                    String receiptNo = dynamicObject.getString("detail_no");
                    Long fid = dynamicObject.getLong("id");
                    this.showEditMatchNoPage(fid, receiptNo);
                }
            }
        }
    }

    /**
     * Opens receipt_match_update modally in edit status with recordId and old_receipt_no as custom
     * params; its close result is routed back to this plugin's closedCallBack under the action id
     * "test".
     */
    public void showEditMatchNoPage(Long fid, String receiptNo) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("recordId", fid);
        showParameter.setCustomParam("old_receipt_no", receiptNo);
        showParameter.setFormId("receipt_match_update");
        StyleCss style = new StyleCss();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(style);
        showParameter.setCloseCallBack(new CloseCallBack(this, "test"));
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id is not checked, so any child form of this list that closes with the string
        // "success" triggers a refresh; any other or missing return value leaves the list as it
        // is.
        if (closedCallBackEvent.getReturnData() != null) {
            String result = (String) closedCallBackEvent.getReturnData();
            if ("success".equals(result)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
