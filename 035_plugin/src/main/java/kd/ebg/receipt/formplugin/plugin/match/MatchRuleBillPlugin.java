/*
 * Edits one bank version's receipt matching rule: a hyphen-joined list of match field names kept
 * in receipt_bd_match_rule, plus each field's receipt and detail mapping kept in
 * receipt_bd_match_param and linked back through ref_id. Choosing a bank version loads that
 * version's "define" rule, or the default string if none exists. The working MatchRule is stored
 * as JSON in the page cache, and the grid is then rebuilt from it. Save checks the grid, rebuilds
 * the rule string from the grid rows, and stores the rule before its parameters. Reset deletes the
 * version's own rule and parameters and reloads the shared "common" rule. Every path shares the
 * page cache entry EB + "instance", so loadMatchRule has to run before loadMatchParams.
 */
package kd.ebg.receipt.formplugin.plugin.match;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.plugin.common.CommonFieldIndexEnum;
import kd.ebg.receipt.formplugin.service.CommonService;
import kd.ebg.receipt.common.utils.JsonUtil;
import kd.ebg.receipt.formplugin.util.StringUtil;
import kd.ebg.receipt.common.core.utils.StringUtils;

/**
 * Listens for row clicks on the parameter grid and for F7 lookups on the bank version field. Apart
 * from the injected service, it keeps no instance state; the rule being edited is held in the page
 * cache.
 */
public class MatchRuleBillPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {
    //缓存
    private static final String EB = "eb_matchRulePlugin_";
    /**
     * Rule table: "number" holds "define" for a bank version's own rule, or "common" for the
     * shared template.
     */
    private static final String entity = "receipt_bd_match_rule";
    /**
     * Columns read when a rule record is loaded; match_rule is the hyphen-joined list of field
     * names.
     */
    private static final String properties = "id,number,name,match_rule,bank_version,modifytime";
    //数据库表名
    private static final String match_param_entity = "receipt_bd_match_param";
    //字段
    private static final String match_param_properties = "number,name,detail_param,receipt_param,ref_id";
    /**
     * Resolved from the Spring context when the plugin is constructed; only beforeF7Select uses
     * it.
     */
    private CommonService commonService = (SpringContextUtil.getBean(CommonService.class));
/**
 * Because this is a compile-time true, lockGridData runs after every load and reset.
 */
private static final boolean  isLock= true;
    private static final boolean  isOnlyDefine= true;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加行插件监听事件
        EntryGrid entryGrid = (EntryGrid) getControl("match_tree_entity");
        entryGrid.addRowClickListener(this);
        // 银行版本事件监听
        BasedataEdit bankVersionFieldEdit = (BasedataEdit) getView().getControl("bank_list");
        // 防止其他页面引用此插件，进而不报错
        if (bankVersionFieldEdit != null) {
            bankVersionFieldEdit.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        DynamicObject  dynamicObject = getModel().getEntryRowEntity("match_tree_entity", row);
        // True when the clicked row's match field is one of MatchRule's common parameters.
        boolean flag = MatchRule.getCommonParams().contains(dynamicObject.getString("define_param"));
        getModel();
        // Replays the click on the tree grid only for a common-named row past index 6. Example:
        // clicking row 7 whose define_param is a common name calls entryRowClick(7); clicking row
        // 3 does nothing.
        if (flag && row > 6) {
            TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("match_tree_entity");
            treeEntryGrid.entryRowClick(row);
        }
    }


    /**
     * 关闭页面前，不检查数据变更，避免弹出保存提示
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Both calls are needed: the first skips the dirty check on close and the second clears
        // the model's changed flag, so no save prompt appears.
        e.setCheckDataChange(false);
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    /**
     * 根据银行版本的更改，重新加载对应的匹配规则
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取发生改变的字段名
        String fieldKey = e.getProperty().getName();
        // Picking a version always asks for that version's own "define" rule first; loadMatchRule
        // falls back to the default string when none is stored.
        String type = "define";
        // The template combo only reminds the user to choose a bank version; it loads nothing.
        if (StringUtil.equals(fieldKey, "template_combo")) {
            DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getValue("bank_list");
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择银行版本", "MatchRuleBillPlugin_0", "ebg-receipt-formplugin", new Object[0]));
            }
        } else if (StringUtil.equals(fieldKey, "bank_list")) {
            // 如果是银行版本
            DynamicObject dynamicObject = (DynamicObject) getView().getModel().getValue("bank_list");
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择银行版本", "MatchRuleBillPlugin_0", "ebg-receipt-formplugin", new Object[0]));
            } else {
                // A version is identified by its number, which is the value stored in the rule's
                // bank_version column.
                String bankVersion = dynamicObject.getString("number");
                // 加载对应的银行版本下的匹配规则数据，如果有就加载，否则加载通用模板的数据（暂时没有保留自定义参数）
                loadMatchRule(bankVersion, type);
                // 加载对应的银行版本匹配规则参数，如果有就加载，否则加载通用模板的数据（暂时没有保留自定义参数）
                loadMatchParams();
                // 关键字段锁定
                if (isLock) {
                    lockGridData();
                }
            }
        }
    }

    /**
     * 选择银行版本时，只加载自身所拥有的版本，同时不加载业务数据为停用，状态为暂存的银行版本
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if ("bank_list".equals(fieldKey)) {
            // Only versions returned by the service are offered, further narrowed to enable = "1"
            // and status = "C".
            List<String> bankVersionIDList = commonService.getImplBankVersionIdList();
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("number", "in", bankVersionIDList));
            qFilters.add(QFilter.of("enable=? and status=?", new Object[]{"1", "C"}));
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            //不加载正在审批中的单据
            showParameter.setShowApproved(false);
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }

    /**
     * 在按钮操作前进行校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // 判断当前的操作是否为"保存"
        if (StringUtil.equals(formOperate.getOperateKey(), "savematchrule")) {
            String alertMsg = checkTreeGrid(args);
            if (!StringUtils.isEmpty(alertMsg)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，%s", "MatchRuleBillPlugin_22", "ebg-receipt-formplugin", new Object[0]), alertMsg));
                args.setCancel(true);
                return;
            }
            if (isConstainCommonFiled()) {
                args.setCancel(true);
                return;
            }
                // 更新单据中的匹配规则
                updateMatchRule();
                // 保存单据中的匹配规则
                String jsonStr = getPageCache().get(EB + "instance");

                if (StringUtil.isNotNil(jsonStr)) {
                    MatchRule matchRule = JsonUtil.fromJson(jsonStr, MatchRule.class);
                    saveMatchRule(matchRule, args);
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "MatchRuleBillPlugin_2", "ebg-receipt-formplugin", new Object[0]));
                }

        } else if (StringUtil.equals(formOperate.getOperateKey(), "remove")) {
            // 判断当前的操作是否为"重置"
            DynamicObject dynamicObject = (DynamicObject) getView().getModel().getValue("bank_list");
            //数据层面的清空
            if (dynamicObject != null) {
                String bankVersion = dynamicObject.getString("number");
                if (isDefinedMatchRule(bankVersion)) {
                    // Deletes the version's rule and its parameters, then loads the shared rule,
                    // whose lookup ignores the bank version.
                    removeMatchRule(bankVersion);
                    // 数据清空完后，重新加载通用规则
                    loadMatchRule(bankVersion, "common");
                    // 再加载，重置页面
                    loadMatchParams();
                    if (isLock) {
                        this.lockGridData();
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("重置成功", "MatchRuleBillPlugin_3", "ebg-receipt-formplugin", new Object[0]));
                }
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("重置已完成", "MatchRuleBillPlugin_4", "ebg-receipt-formplugin", new Object[0]));
            }
        } else if (StringUtil.equals(formOperate.getOperateKey(), "deleteentry")) {
            // 如果是删除操作
            IEntryOperate entryOperate = getModel();
            int row = entryOperate.getEntryCurrentRowIndex("match_tree_entity");
            DynamicObject dynamicObject = entryOperate.getEntryRowEntity("match_tree_entity", row);
            String name = dynamicObject.getString("define_param");
            // 通用匹配规则字段不允许删除
            if (MatchRule.getCommonParams().contains(name)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("删除失败，匹配字段%s为通用模板字段，不允许删除", "MatchRuleBillPlugin_5", "ebg-receipt-formplugin", new Object[0]), name));
                args.setCancel(true);
            }
            // Runs even when the delete was cancelled. Because it runs before the row is removed,
            // the rebuilt string still lists that row; saving rebuilds it again from the grid.
            updateMatchRule();
        } else if (StringUtil.equals(formOperate.getOperateKey(), "updatereceiptno")) {
            // 'updatereceiptno'为'更新回单编号'标识
            DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getValue("bank_list");
            if (dynamicObject != null) {
                try {
                    String bankVersion = dynamicObject.getString("number");
                    // Builds a context from the bank version and the current tenant and binds it
                    // through setContext before the receipt numbers are reinstalled for that
                    // version.
                    EBContext ebContext = EBContext.builder().bankVersionID(bankVersion).customID(RequestContext.get().getTenantId()).build();
                    EBContext.setContext(ebContext);
                    ReceiptCommonAipUtil receiptCommonAipUtil = new ReceiptCommonAipUtil();
                    receiptCommonAipUtil.againInstallReceiptNo(bankVersion);
                    this.getView().showSuccessNotification(ResManager.loadKDString("更新成功", "MatchRuleBillPlugin_6", "ebg-receipt-formplugin", new Object[0]));
                } catch (Exception e) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("更新失败，更新失败原因：%s", "MatchRuleBillPlugin_23", "ebg-receipt-formplugin", new Object[0]), e.getMessage()));
                    // A failure shows its message and cancels the operation.
                    args.setCancel(true);
                } finally {
                    // Runs on both success and failure, so the bound context never outlives this
                    // operation.
                    EBContext.destroy();
                }
            }
        }
    }

    /**
     * 保存单据中的匹配规则
     */
    private void saveMatchRule(MatchRule rule, BeforeDoOperationEventArgs args) {
        //rule默认只存规则和版本，id在loadMatchRule中设置
        if (StringUtils.isEmpty(rule.getId()) || "common".equals(BusinessDataServiceHelper.loadSingle(rule.getId(), entity).getString("number"))) {
            //如果是新增单据
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entity);
            dynamicObject.set("number", "define");
            dynamicObject.set("name", rule.getName());
            dynamicObject.set("bank_version", rule.getBankVersion());
            dynamicObject.set("match_rule", rule.getRule());
            // New records are created with status "A".
            dynamicObject.set("status", "A");
            Object[] objs = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            DynamicObject dObj = (DynamicObject) objs[0];
            // 再进行回写，确保能拿到id
            rule.setId(dObj.getString("id"));
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(rule.getId(), entity);
            // 编号为define且类型为common时，删除自定义规则并将编号改为类型
            String type = "define";
            if (StringUtils.equals(dynamicObject.getString("number"), "define") && type.equals("common")) {
                DynamicObject bankDynamicObject = (DynamicObject) this.getView().getModel().getValue("bank_list");
                if (bankDynamicObject != null) {
                    String bankVersion = bankDynamicObject.getString("number");
                    removeMatchRule(bankVersion);
                }
                dynamicObject.set("number", type);
            }
            // An existing "define" record keeps its number and bank version; only its name and
            // rule string are rewritten.
            dynamicObject.set("name", rule.getName());
            dynamicObject.set("match_rule", rule.getRule());
            SaveServiceHelper.update(dynamicObject);
        }

        String jsonStr = JsonUtil.toJson(rule);
        // Re-caches the rule with its id, so a later save on this page updates the record instead
        // of inserting another one.
        getPageCache().put(EB + "instance", jsonStr);
        //获取单据模型中的定制化参数，这些信息在单据模型中
        rule = getMatchParams(rule);
        //保存
        saveMatchParams(rule, args);
    }


    /**
     * 获取单据中的匹配规则
     */
    private MatchRule getMatchParams(MatchRule rule) {
        // Reads every grid row, including the common rows. Rows with a blank match field are
        // skipped, and a mapping is recorded only when it is not blank.
        IEntryOperate entryOperate = getModel();
        DynamicObjectCollection collection = entryOperate.getEntryEntity("match_tree_entity");
        for (DynamicObject dynamicObject : collection) {
            String k = dynamicObject.getString("define_param");
            if (MatchRule.getCommonParams().contains(k)) {
            }
            if (!StringUtil.isNotNil(k)) {
                continue;
            }
            rule.addDefineParam(k);
            String v1 = dynamicObject.getString("receipt_param");
            if (StringUtil.isNotNil(v1)) {
                rule.addReceiptParam(k, v1);
            }
            String v2 = dynamicObject.getString("detail_param");
            if (StringUtil.isNotNil(v2)) {
                rule.addDetailParam(k, v2);
            }
        }
        return rule;
    }

    /**
     * 保存页面数据
     */
    private void saveMatchParams(MatchRule rule, BeforeDoOperationEventArgs args) {
        String refId = rule.getId();
        // The set of field names to keep is taken from the rule string, which updateMatchRule
        // built from the grid's define_param column.
        String[] s = rule.getRule().split("-");
        List<String> paramList = Arrays.asList(s);
        List<DynamicObject> dynamicObjectList = new ArrayList(1);
        List<DynamicObject> updateObjectList = new ArrayList(1);
        for (String defineParam : rule.getDefineParams()) {
            String receiptParam = rule.getReceiptMapping().get(defineParam);
            String detailParam = rule.getDetailMapping().get(defineParam);
            // Mappings longer than 30 characters stop the loop and cancel the save. Records
            // handled in earlier iterations have already been built, or deleted when not in the
            // rule.
            if (receiptParam.length() > 30) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，回单映射字段%s长度超限", "MatchRuleBillPlugin_8", "ebg-receipt-formplugin", new Object[0]), defineParam));
                args.setCancel(true);
                return;
            }
            if (detailParam.length() > 30) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，明细映射字段%s长度超限", "MatchRuleBillPlugin_9", "ebg-receipt-formplugin", new Object[0]), defineParam));
                args.setCancel(true);
                return;
            }
            //加载匹配字段信息
            QFilter filter = QFilter.of("number = ? and ref_id = ?", new Object[]{defineParam, refId});
            // Looks up an existing parameter by field name and owning rule id; if none is found, a
            // new record is prepared with the name used as both number and name.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(match_param_entity, match_param_properties, filter.toArray());
            if (dynamicObject == null) {
                //新增
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(match_param_entity);
                dynamicObject.set("number", defineParam);
                dynamicObject.set("name", defineParam);
                dynamicObject.set("ref_id", refId);
                dynamicObject.set("status", "A");
            }
            dynamicObject.set("detail_param", rule.getDetailMapping().get(defineParam));
            dynamicObject.set("receipt_param", rule.getReceiptMapping().get(defineParam));

            if (paramList.contains(defineParam)) {
                // An id of "0" is taken to mean the record has not been saved yet, so it goes to
                // the insert batch; any other id goes to the update batch.
                if (StringUtils.equals(dynamicObject.getString("id"), "0")) {
                    //如果该字段在规则中且没有被创建过，则创建使用
                    dynamicObjectList.add(dynamicObject);
                } else {
                    //如果该字段在规则中且被创建过
                    updateObjectList.add(dynamicObject);
                }
            } else {
                //如果该字段不在规则中，则删除
                DeleteServiceHelper.delete(match_param_entity, filter.toArray());
            }
        }
        //批量新增和更新
        if (dynamicObjectList.size() > 0) {
            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
        }
        if (updateObjectList.size() > 0) {
            SaveServiceHelper.update(updateObjectList.toArray(new DynamicObject[0]));
        }
        //删除已不在规则中的参数
        QFilter filter = QFilter.of("ref_id = ?", new Object[]{refId});
        if (rule.getDefineParams().isEmpty()) {
            DeleteServiceHelper.delete(match_param_entity, filter.toArray());
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(match_param_entity, match_param_properties, filter.toArray());
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String param = dynamicObject.getString("number");
                if (paramList.contains(param)) {
                    continue;
                }
                filter = QFilter.of("number = ? and ref_id = ?", new Object[]{param, refId});
                DeleteServiceHelper.delete(match_param_entity, filter.toArray());
            }
        }
    }

    /**
     * True when the bank version has its own "define" rule record; reset uses this as its guard.
     */
    private boolean isDefinedMatchRule(String bankVersion) {
        QFilter filter = QFilter.of("bank_version=? and number=?", new Object[]{bankVersion, "define"});
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entity, properties, filter.toArray());
        return dynamicObject != null;
    }

    /**
     * 加载匹配规则
     */
    private void loadMatchRule(String bankVersion, String type) {
        // Builds the working rule and caches it. The id stays unset when nothing is found, which
        // saveMatchRule later treats as an insert.
        MatchRule matchRule = new MatchRule();
        matchRule.setBankVersion(bankVersion);
        matchRule.setType(type);
        QFilter filter = QFilter.of("bank_version=? and number=?", new Object[]{bankVersion, type});
        if ("common".equals(type)) {
            // The "common" record is shared, so its lookup ignores bank version and matches on
            // number alone.
            filter = QFilter.of("number=?", new Object[]{type});
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entity, properties, filter.toArray());
        if (dynamicObject != null) {
            String id = dynamicObject.getString("id");
            String rule = dynamicObject.getString("match_rule");
            String name = dynamicObject.getString("name");
            getView().getModel().setValue("receipt_rule", rule);
            TextEdit textEdit = (TextEdit) getControl("receipt_rule");
            // The rule text field is disabled because its value is always derived from the grid
            // rows by updateMatchRule.
            textEdit.setEnable("", false, 0);
            matchRule.setId(id);
            matchRule.setRule(rule);
            matchRule.setName(name);
            // The edit time shows the record's last modification time; when no record exists, the
            // current time is shown instead.
            Date date = dynamicObject.getDate("modifytime");
            this.getView().getModel().setValue("edit_time", date);
        } else {
            // Fallback rule with six hyphen-joined fields, used when no matching record exists.
            String rule = "accNo-oppAccNo-transDate-Amount-cdFlag-serialNo";
            getView().getModel().setValue("receipt_rule", rule);
            TextEdit textEdit = (TextEdit) getControl("receipt_rule");
            textEdit.setEnable("", false, 0);
            matchRule.setRule(rule);
            getView().getModel().setValue("edit_time", new Date());
        }

        String jsonStr = JsonUtil.toJson(matchRule);
        getPageCache().put(EB + "instance", jsonStr);
    }


    /**
     * 加载匹配规则参数至页面
     */
    public void loadMatchParams() {
        // Does nothing unless loadMatchRule or updateMatchRule has cached a rule; otherwise the
        // grid is cleared and rebuilt.
        String jsonStr = getPageCache().get(EB + "instance");
        if (StringUtil.isNotNil(jsonStr)) {
            //清空整个表格
            IEntryOperate entryOperate = getModel();
            entryOperate.deleteEntryData("match_tree_entity");
            MatchRule matchRule = JsonUtil.fromJson(jsonStr, MatchRule.class);
            String id = matchRule.getId();
            QFilter filter = QFilter.of("ref_id = ?", new Object[]{id});
            // Parameters are read in id order, so appended custom rows keep the order in which
            // they were first saved.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(match_param_entity, match_param_properties, filter.toArray(), "id asc");
            int row = 0;
            // Creates the block of common rows first, in getCommonParams order, each with all
            // three columns set to the field name. lockGridData and isConstainCommonFiled rely on
            // this block sitting at the top of the grid.
            for (String param : MatchRule.getCommonParams()) {
                row = entryOperate.createNewEntryRow("match_tree_entity");
                getModel().setValue("define_param", param, row);
                getModel().setValue("receipt_param", param, row);
                getModel().setValue("detail_param", param, row);
            }
            //加载自定义参数：通用字段写回其固定行，其余追加在通用字段行之后
            if (StringUtils.isNotEmpty(matchRule.getRule())) {
                String[] s = matchRule.getRule().split("-");
                List<String> paramList = Arrays.asList(s);
                if (dynamicObjects != null && dynamicObjects.length > 0) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        //判断之前的在规则中，再重新开辟行放规则
                        if (paramList.contains(dynamicObject.getString("number"))) {
                            String number = dynamicObject.getString("number");
                            CommonFieldIndexEnum commonFieldIndexEnum = CommonFieldIndexEnum.getCompareEnumByName(number);
                            int row2 = 0;
                            // A common field's stored mappings overwrite its fixed row at the
                            // enum's index, while any other field is appended after the common
                            // block. Example: a stored custom field goes into a new last row; a
                            // stored common field replaces the default mappings in its own row.
                            if (commonFieldIndexEnum != null) {
                                row2 = commonFieldIndexEnum.getIndex();
                            } else {
                                row2 = entryOperate.createNewEntryRow("match_tree_entity");
                            }
                            getModel().setValue("define_param", dynamicObject.getString("number"), row2);
                            getModel().setValue("receipt_param", dynamicObject.getString("receipt_param"), row2);
                            getModel().setValue("detail_param", dynamicObject.getString("detail_param"), row2);
                        }
                    }
                }
            }
        }
    }


    /**
     * 锁定关键字段
     */
    private void lockGridData() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("match_tree_entity");
        entryGrid.getModel().getEntryRowCount(entryGrid.getEntryKey());
        // Locks the first six rows, matching the common block created at the top by
        // loadMatchParams; rows after them remain editable.
        int[] lockRows = {0, 1, 2, 3, 4, 5};
        entryGrid.setRowLock(true, lockRows);
    }


    /**
     * 校验整个匹配参数表格
     */
    private boolean isConstainCommonFiled() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("match_tree_entity");
        int rowCount = entryGrid.getModel().getEntryRowCount(entryGrid.getEntryKey());
        //跳过通用字段的校验
        for (int row = 6; row < rowCount; row++) {
            DynamicObject dynamicObject = getModel().getEntryRowEntity("match_tree_entity", row);
            String defineParam = dynamicObject.getString("define_param");
            String receiptParam = dynamicObject.getString("receipt_param");
            String detailParam = dynamicObject.getString("detail_param");
            if (StringUtils.isEmpty(defineParam)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("更新失败，当前行号为%s,匹配字段不能为空", "MatchRuleBillPlugin_24", "ebg-receipt-formplugin", new Object[0]), row + 1));
                return true;
            }
            if (StringUtils.isEmpty(receiptParam)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("更新失败，当前行号为%s,回单匹配映射字段不能为空", "MatchRuleBillPlugin_25", "ebg-receipt-formplugin", new Object[0]), row + 1));
                return true;
            }
            if (StringUtils.isEmpty(detailParam)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("更新失败，当前行号为%s,明细匹配映射字段不能为空", "MatchRuleBillPlugin_26", "ebg-receipt-formplugin", new Object[0]), row + 1));
                return true;
            }
            // Every row is compared, common rows included. Because common rows carry the common
            // names, a custom row reusing one of them is reported as a duplicate before the next
            // check is reached.
            if (isRepeatDefine(defineParam, row)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("更新失败，匹配字段%s重复", "MatchRuleBillPlugin_13", "ebg-receipt-formplugin", new Object[0]), defineParam));
                return true;
            }
            if (isDefaultParam(defineParam)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("更新失败，当前行号为%1$s，匹配字段%2$s为通用模板字段，不允许更新", "MatchRuleBillPlugin_27", "ebg-receipt-formplugin", new Object[0]), row + 1, defineParam));
                return true;
            }
        }
        return false;
    }

    /**
     * 更新匹配规则
     */
    private void updateMatchRule() {
        TextEdit textEdit = (TextEdit) getControl("receipt_rule");
        textEdit.setEnable("", false, 0);
        // Joins every row's define_param with "-" in grid order, empty values included. Example:
        // rows a, b, c give "a-b-c", and an empty middle row gives "a--c".
        int rowCount = getModel().getEntryRowCount("match_tree_entity");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject dynamicObject = getModel().getEntryRowEntity("match_tree_entity", i);
            String param = dynamicObject.getString("define_param");
            sb.append(param);
            if (i < rowCount - 1) {
                sb.append("-");
            }
        }
        String rule = sb.toString();
        getModel().setValue("receipt_rule", rule);
        String jsonStr = getPageCache().get(EB + "instance");

        MatchRule matchRule;
        // Keeps the cached id, name and bank version while replacing the rule string; when nothing
        // is cached, a blank MatchRule is used.
        if (StringUtil.isNotNil(jsonStr)) {
            matchRule = JsonUtil.fromJson(jsonStr, MatchRule.class);
        } else {
            matchRule = new MatchRule();
        }
        //直接保存规则
        matchRule.setRule(rule);

        getPageCache().put(EB + "instance", JsonUtil.toJson(matchRule));
    }

    /**
     * 重置自定义匹配规则
     */
    private boolean removeMatchRule(String bankVersion) {
        QFilter filter = QFilter.of("bank_version=? and number=?", new Object[]{bankVersion, "define"});
        // The record is loaded first so its id is still available to delete the linked parameters
        // after the rule row itself is gone.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entity, properties, filter.toArray());
        if (dynamicObject != null) {
            String id = dynamicObject.getString("id");
            DeleteServiceHelper.delete(entity, filter.toArray());
            filter = QFilter.of("ref_id = ?", new Object[]{id});
            DeleteServiceHelper.delete(match_param_entity, filter.toArray());
        }
        // Returns true whether or not a record was found; the callers ignore the result.
        return true;
    }


    /**
     * Returns an empty string when every row passes. Otherwise it returns all messages for the
     * first failing row, followed by that row's 1-based number and a line break. Rows after the
     * failing one are not checked.
     */
    private String checkTreeGrid(BeforeDoOperationEventArgs args) {
        String msg = "";
        int rowCount = getModel().getEntryRowCount("match_tree_entity");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rowCount; i++) {
            //单据校验
            DynamicObject dynamicObject = getModel().getEntryRowEntity("match_tree_entity", i);
            String param_define = dynamicObject.getString("define_param");
            String param_receipt = dynamicObject.getString("receipt_param");
            String param_detail = dynamicObject.getString("detail_param");
            if (StringUtils.isEmpty(param_define)) {
                sb.append(ResManager.loadKDString("匹配字段为空，", "MatchRuleBillPlugin_15", "ebg-receipt-formplugin", new Object[0]));
            }
            if (StringUtils.isEmpty(param_receipt)) {
                sb.append(ResManager.loadKDString("回单映射字段为空，", "MatchRuleBillPlugin_16", "ebg-receipt-formplugin", new Object[0]));
            }
            if (StringUtils.isEmpty(param_detail)) {
                sb.append(ResManager.loadKDString("明细映射字段为空，", "MatchRuleBillPlugin_17", "ebg-receipt-formplugin", new Object[0]));
            }
            // Each of the three columns is limited to 30 characters; empty or null values were
            // already reported by the checks above.
            if (param_define != null && param_define.length() > 30) {
                sb.append(ResManager.loadKDString("匹配字段长度超限;", "MatchRuleBillPlugin_18", "ebg-receipt-formplugin", new Object[0]));
            }
            if (param_receipt != null && param_receipt.length() > 30) {
                sb.append(ResManager.loadKDString("回单映射字段长度超限度;", "MatchRuleBillPlugin_19", "ebg-receipt-formplugin", new Object[0]));
            }
            if (param_detail != null && param_detail.length() > 30) {
                sb.append(ResManager.loadKDString("明细映射字段长度超限;", "MatchRuleBillPlugin_20", "ebg-receipt-formplugin", new Object[0]));
            }
            if (!StringUtils.isEmpty(sb.toString())) {
                sb.append(ResManager.loadKDString("行号：", "MatchRuleBillPlugin_21", "ebg-receipt-formplugin", new Object[0])).append(i + 1).append("\r\n");
                msg = sb.toString();
                return msg;
            }
        }

        return msg;
    }


    /**
     * 判断当前的自定义匹配规则参数是否重复
     */
    private Boolean isRepeatDefine(String param, int row) {
        // Counts other rows with the same match field, skipping the row being checked. Since
        // isConstainCommonFiled calls this once per custom row, a full check scans the grid once
        // for each such row.
        int repeatCount = 0;
        int rowCount = getModel().getEntryRowCount("match_tree_entity");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject dynamicObject = getModel().getEntryRowEntity("match_tree_entity", i);
            String param_define = dynamicObject.getString("define_param");
            if (param.equals(param_define) && row != i) {
                //避免重复判断自己本身
                repeatCount++;
            }
        }
        return repeatCount > 0;
    }

    /**
     * 判断当前的匹配规则是否为默认匹配规则
     */
    private boolean isDefaultParam(String param) {
        // True for any of MatchRule's common field names.
        return MatchRule.getCommonParams().contains(param);
    }


}
