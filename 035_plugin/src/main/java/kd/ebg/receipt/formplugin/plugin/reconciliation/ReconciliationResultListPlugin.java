/*
 * Backs a list of reconciliation download detail rows. setFilter narrows the rows to one task when
 * a taskId custom parameter is present. The reupload operation sets selected failed rows back to
 * the not-uploaded state. Rows are loaded one by one from the detail repository, changed in
 * memory, and saved together in one SaveServiceHelper call before the list is refreshed.
 */
package kd.ebg.receipt.formplugin.plugin.reconciliation;

import com.kingdee.bos.qing.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.model.repository.reconciliation.ReconciliationDownloadListDetailRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.plugin.common.EbgCommonFilterContainerPlugin;

public class ReconciliationResultListPlugin extends EbgCommonFilterContainerPlugin {

    private ReconciliationDownloadListDetailRepository reconciliationDownloadListDetailRepository = SpringContextUtil.getBean(ReconciliationDownloadListDetailRepository.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The cast assumes the form was opened with a ListShowParameter whose taskId holds a Long,
        // as the task list's detail action passes. Without that parameter the list is left
        // unfiltered.
        Long taskId = (Long) ((ListShowParameter) showParameter).getCustomParam("taskId");
        if (taskId != null) {
            // refid is compared with the id as text, e.g. task 1001 gives the condition refid =
            // "1001".
            e.getQFilters().add(new QFilter("refid", "=", String.valueOf(taskId)));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("reupload", formOperate.getOperateKey())) {
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            // 需要重置的回单详细信息
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                List<DynamicObject> needResetUploadTaskList = new ArrayList<>(16);
                // Only rows that still exist and whose upload flag is UPLOAD_FAIL are reset; other
                // selected rows are skipped without notice.
                listSelectedRowCollection.forEach((selectedRow) -> {
                    Long fid = (Long) selectedRow.getPrimaryKeyValue();
                    DynamicObject dynamicObject = this.reconciliationDownloadListDetailRepository.selectById(fid);
                    if (dynamicObject != null && UploadStatusEnum.UPLOAD_FAIL.getId() == dynamicObject.getInt("upload_flag")) {
                        dynamicObject.set("upload_flag", UploadStatusEnum.UN_UPLOAD.getId());
                        dynamicObject.set("upload_redo", 0);
                        dynamicObject.set("upload_exp_msg", "");
                        dynamicObject.set("upload_time", -1);
                        needResetUploadTaskList.add(dynamicObject);
                    }
                });
                // If no selected row qualified, nothing is saved; the user gets a tip, the
                // operation is cancelled, and the method returns before the refresh.
                if (CollectionUtils.isNotEmpty(needResetUploadTaskList)) {
                    SaveServiceHelper.save(needResetUploadTaskList.toArray(new DynamicObject[needResetUploadTaskList.size()]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("未选中上传失败的任务，请重新选择",
                            "ReconciliationResultListPlugin_1", "ebg-receipt-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                    return;
                }
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
