/*
 * Builds a receipt parameter form at runtime from the shared receipt property configuration, and
 * loads and stores each parameter as its own row of aqap_object_properties, keyed by config id,
 * object name "receipt", attribute key and tenant. When the entity type is requested, it registers
 * one non-persisted text property per receipt item and adds fieldset panels to the container.
 * Before binding, it rebuilds those panels as runtime controls, fills values from stored rows or
 * from defaults, and toggles field visibility. Password items use upper-cased keys and a
 * page-cache entry that holds the real value while the field shows a mask. The toolbar saves all
 * items in one transaction or tests the open-API connection by fetching an app token and then an
 * access token.
 */
package kd.ebg.receipt.formplugin.plugin.paramsconfig;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.kingdee.bos.qing.util.CollectionUtils;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.common.cache.CosmicCache;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.properties.BusinessPropertyConfig;
import kd.ebg.receipt.common.framework.properties.BusinessPropertyConfigType;
import kd.ebg.receipt.common.framework.properties.ConfigInputType;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.AttachServiceUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.pojo.bizinfo.PropertyConfigInfo;
import kd.ebg.receipt.formplugin.pojo.bizinfo.PropertyConfigItemInfo;
import kd.ebg.receipt.formplugin.service.info.InfoService;
import kd.ebg.receipt.formplugin.util.FieldType;
import kd.ebg.receipt.formplugin.util.FieldUtil;
import kd.ebg.receipt.formplugin.util.StringUtil;
import kd.ebg.receipt.common.core.utils.StringUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Keeps no per-instance state beyond the logger and service. Cross-event state lives in the page
 * cache: "hasAddToContainer" marks that panel metadata was already added, and each "password_"+key
 * entry marks a password item and later holds its real stored value.
 */
public class ReceiptBusinessConfigFormPlugin extends AbstractBillPlugIn implements ClickListener {

    /**
     * Instance logger. It records the configuration items read, the panels created and the raw
     * token responses.
     */
    EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptBusinessConfigFormPlugin.class);

    /**
     * Table holding one row per saved parameter. Rows are matched by object_id, object_name,
     * attr_key and custom_id.
     */
    private static final String ENTITY_KEY_OBJECT_PROPERTIES = "aqap_object_properties";
    /**
     * Key of the container control that receives the generated fieldset panels.
     */
    private static final String CONTAINER_KEY_CONTAINER = "conentpanel";
    /**
     * Looked up from the Spring context when each plugin instance is created. Each getConfigItems
     * call asks it again for the shared configuration.
     */
    private InfoService infoService = SpringContextUtil.getBean(InfoService.class);
    /**
     * Mask written into a password field in place of its stored value. When this exact string
     * comes back on save or on the connection test, the cached real value is used instead.
     */
    private static final String specialCode = "******";
    /**
     * Prefix of page-cache keys for password items. Example: the item key "cosmic_app_securet"
     * gives the cache key "password_cosmic_app_securet".
     */
    private static final String cacheKeyPre = "password_";

    /**
     * Name of the extra property registered on receipt_bank_business, and also the operation key
     * of the button built in onGetControl.
     */
    private static final String uploadTelnetKey = "upload_telnet";
    /**
     * Resolved once when the class is initialized, so every later instance shares the same display
     * text.
     */
    private static final String uploadTelnetName = getUploadTelnetName();

    private static String getUploadTelnetName() {
        return ResManager.loadKDString("测试连接",
                "ReceiptBusinessConfigFormPlugin_0", "ebg-receipt-formplugin",
                new Object[0]);
    }

    /**
     * Field key of the switch between the open-platform way and the other receipt way. Its value
     * is compared as the string "false".
     */
    private static final String isUseOpenApi = "isUseOpenApi";

    /**
     * Only changes to isUseOpenApi or receiptAlert recompute visibility. Every other field change
     * is ignored here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(isUseOpenApi, fieldKey)) {
            // 是否使用开放平台接口方式回单
            setFieldShowOrHide();
        }

        if (StringUtils.equals("receiptAlert", fieldKey)) {
            // 预警方式
            setFieldShowOrHide();
        }

    }

    /**
     * Reads the current model values and shows or hides the open-platform fields and the alert
     * contact fields. beforeBindData calls it after loading, and propertyChanged calls it after
     * edits.
     */
    public void setFieldShowOrHide() {
        this.getView().setVisible(true, new String[]{"cosmic_api_url", "cosmic_user_name"
                , "cosmic_app_id", "cosmic_app_securet", "cosmic_account_id"});

        // 获取参数的最新值 isUseOpenApi
        String isUseOpenApiValue = "true";
        try {
            isUseOpenApiValue = (String) this.getModel().getDataEntity().get(isUseOpenApi);
        } catch (Exception ex) {
        }
        /*
        当 isUseOpenApi 参数为false 时候，前端展示 苍穹app_id，应用秘钥
         */
        if (Objects.equals(isUseOpenApiValue, "false")) {
            this.getView().setVisible(true, new String[]{"cosmic_api_url", "cosmic_user_name"
                    , "cosmic_app_id", "cosmic_app_securet"
                    , "cosmic_account_id", "baritemap"});
        } else {
            this.getView().setVisible(false, new String[]{"cosmic_api_url", "cosmic_user_name"
                    , "cosmic_app_id", "cosmic_app_securet"
                    , "cosmic_account_id", "baritemap"});
        }

        //通知提醒方式： 预警方式 receiptAlert
        /*
        当 receiptAlert 参数为mobile时，开始显示接收短信手机号
         */
        String alertWay = "mobile";
        try {
            alertWay = (String) this.getModel().getDataEntity().get("receiptAlert");
        } catch (Exception e) {
        }
        if (Objects.equals(alertWay, "mobile")) {
            // Keys are lower-cased because the generated control keys are lower-case. onGetControl
            // likewise matches on lower-cased item keys.
            this.getView().setVisible(true, new String[]{"receiptMobile".toLowerCase(Locale.ENGLISH)});
            this.getView().setVisible(false, new String[]{"receiptEmail".toLowerCase(Locale.ENGLISH)});
        } else {
            this.getView().setVisible(false, new String[]{"receiptMobile".toLowerCase(Locale.ENGLISH)});
            this.getView().setVisible(true, new String[]{"receiptEmail".toLowerCase(Locale.ENGLISH)});
        }

        // receipt_file_upload_way gets its first localized default only while it has no value.
        // It throws if the default list is empty.
        Object uploadWay = this.getModel().getDataEntity().get("receipt_file_upload_way");
        if (uploadWay == null || StringUtils.isEmpty(uploadWay.toString())) {
            List<String> defaultValues = FieldUtil.getDefaultValue(BusinessPropertyConfig.receiptFileUploadWay.getMlDefaultValues(), null);
            this.getModel().getDataEntity().set("receipt_file_upload_way", defaultValues.get(0));
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        /**
         * 创建面板
         */
        this.createDynamicPanel(false);
        // Set after the first panel build, so later getEntityType calls return from
        // createDynamicPanel without adding the same metadata to the container again.
        getPageCache().put("hasAddToContainer", "true");


        /**
         * 注册属性
         */
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Works on a clone so the original entity type passed in the event is not altered. A
            // CloneNotSupportedException is rethrown as a KDException with the code
            // "BusinessPropertyConfigPlugin".
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("BusinessPropertyConfigPlugin", exp.getMessage()), new Object[0]);
        }

        /**
         * 动态属性
         */
        registDynamicProps(newMainType);
        // The form then uses the clone that carries the dynamic properties, so property names
        // registered in registDynamicProps become valid model keys.
        e.setNewEntityType(newMainType);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // With isNeedResult true the panels are always rebuilt. Because the cache flag is already
        // set, they are returned without adding metadata to the container a second time.
        List<FieldsetPanelAp> FieldsetPanelApList = this.createDynamicPanel(true);
        Container myFldPanel = this.getView().getControl(CONTAINER_KEY_CONTAINER);
        FieldsetPanelApList.stream().forEach(fieldsetPanelAp -> {
            // Each panel is built into a runtime container, and only its child items are appended,
            // so the fields sit directly in conentpanel.
            myFldPanel.getItems().addAll(((Container) fieldsetPanelAp.buildRuntimeControl()).getItems());
        });

        // Registers the appended items with the view so that later lookups by key reach them.
        // onGetControl supplies the TextEdit or Button for those keys.
        this.getView().createControlIndex(myFldPanel.getItems());

        /**
         * 获取之前保存的数据，设置到动态属性中
         */
        PropertyConfigInfo propertyConfigInfo = infoService.getCommonBusinessConfig();
        // If there is no shared configuration, no values are loaded. Only the visibility rules are
        // applied below.
        if (propertyConfigInfo != null) {
            String customID = RequestContext.get().getTenantId();
            // Limits the query to this configuration, the "receipt" object and the current tenant,
            // matching the columns written by save.
            QFilter[] filters = new QFilter[3];
            filters[0] = new QFilter("object_id", "=", propertyConfigInfo.getPropertyConfigID());
            filters[1] = new QFilter("object_name", "=", "receipt");
            filters[2] = new QFilter("custom_id", "=", customID);
            DynamicObjectCollection datas =
                    QueryServiceHelper.query("aqap_object_properties", "attr_key, attr_value", filters);
            if (CollectionUtils.isNotEmpty(datas)) {
                List<PropertyConfigItemInfo> configItemInfoList = propertyConfigInfo.getConfigItems();
                // Maps item key to item. Collectors.toMap throws IllegalStateException if two
                // items share a key. Entries are removed as stored rows are applied, so what
                // remains are the items with no stored value.
                Map<String, PropertyConfigItemInfo> configItemInfoListMap =
                        configItemInfoList.stream().collect(Collectors.toMap(PropertyConfigItemInfo::getKey,
                                propertyConfig -> propertyConfig));
                datas.stream().forEach(data -> {
                    String configid = data.getString("attr_key");
                    String value = data.getString("attr_value");
                    String cacheKey = cacheKeyPre + configid;
                    // A cache entry exists only for password items created in
                    // addFieldsetPanelApItems. The stored value moves into that entry and the
                    // field receives the mask, so the real value is not placed in the model.
                    if (getView().getPageCache().get(cacheKey) != null) { // 密码框处理
                        getView().getPageCache().put(cacheKey, value); // 存试图，避免进入当前页面自动更新密码框
                        value = specialCode;
                    }
                    // A failed set is swallowed and the key stays in the map, so that item can
                    // still receive a default below. A stored row whose key is not a config item
                    // makes remove a no-op.
                    try {
                        this.getModel().getDataEntity().set(configid, value);
                        configItemInfoListMap.remove(configid);
                    } catch (Exception exp) {
                    }
                });
                /*
                 * 非当前开发者配置的属性共用属性补充
                 */
                for (Map.Entry<String, PropertyConfigItemInfo> entry : configItemInfoListMap.entrySet()) {
                    PropertyConfigItemInfo propertyConfigItemInfo = entry.getValue();
                    if (CollectionUtils.isNotEmpty(propertyConfigItemInfo.getDefaultValues()) &&
                            Objects.equals(propertyConfigItemInfo.getType(),
                                    BusinessPropertyConfigType.RECEIPT_UPLOAD_PARAM.getName())) {
                        this.getModel().getDataEntity().set(propertyConfigItemInfo.getKey(),
                                propertyConfigItemInfo.getDefaultValues().get(0));
                    }
                    if (CollectionUtils.isNotEmpty(propertyConfigItemInfo.getDefaultValues()) &&
                            Objects.equals(propertyConfigItemInfo.getType(),
                                    BusinessPropertyConfigType.RECEIPT_DOWNLOAD_PARAM.getName())) {
                        this.getModel().getDataEntity().set(propertyConfigItemInfo.getKey(),
                                propertyConfigItemInfo.getDefaultValues().get(0));
                    }
                    if (CollectionUtils.isNotEmpty(propertyConfigItemInfo.getDefaultValues()) &&
                            Objects.equals(propertyConfigItemInfo.getType(),
                                    BusinessPropertyConfigType.RECEIPT_ALERT_PARAM.getName())) {
                        this.getModel().getDataEntity().set(propertyConfigItemInfo.getKey(),
                                propertyConfigItemInfo.getDefaultValues().get(0));
                    }

                    // Runs after the type checks, so for this key the first multilingual default
                    // replaces any value set above. get(0) throws if that default list is empty.
                    if (Objects.equals(propertyConfigItemInfo.getKey(),
                            "receipt_file_upload_way")) {
                        // 本地未配置情况下，看下是否国际化默认下是否配置
                        List<String> defaultValues =
                                FieldUtil.getDefaultValue(propertyConfigItemInfo.getMlDefaultValues(), null);
                        this.getModel().getDataEntity().set(propertyConfigItemInfo.getKey(),
                                defaultValues.get(0));
                    }

                }

            } else {
                // 新建或者是回单基础配置
                List<PropertyConfigItemInfo> configItemInfos = getConfigItems();
                configItemInfos.stream().forEach(propertyConfigItemInfo -> {
                    if (CollectionUtils.isNotEmpty(propertyConfigItemInfo.getDefaultValues())) {
                        this.getModel().getDataEntity().set(propertyConfigItemInfo.getKey(),
                                propertyConfigItemInfo.getDefaultValues().get(0));
                    }
                });
            }
        }

        // 设置开放平台及预警相关字段的隐藏与否
        this.setFieldShowOrHide();
    }


    /*
     * create dynamic
     * field
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        List<PropertyConfigItemInfo> configItemInfos = getConfigItems();
        configItemInfos.stream().forEach(propertyConfigItemInfo -> {
            if (StringUtils.equals(propertyConfigItemInfo.getKey().toLowerCase(Locale.ENGLISH),
                    e.getKey())) {
                TextEdit textEdit = new TextEdit();
                String key = propertyConfigItemInfo.getKey();
                if (Objects.equals(propertyConfigItemInfo.getInputType(),
                        ConfigInputType.PASSWORD.getInputType())) {
                    // Password properties are registered under upper-case names in
                    // registDynamicProps, so the control key must use the same case to bind to its
                    // property.
                    key = key.toUpperCase(Locale.ENGLISH);
                }
                textEdit.setKey(key);
                textEdit.setView(this.getView());
                e.setControl(textEdit);
            }
        });
        // Any key starting with "btn_" gets the same button, keyed "btn_upload_telnet" with
        // operation key upload_telnet, whatever the rest of the requested key is.
        if (e.getKey().startsWith("btn_")) {
            Button button = new Button();
            button.setKey("btn_" + uploadTelnetKey);
            button.setOperationKey(uploadTelnetKey);
            button.setView(this.getView());
            e.setControl(button);
        }
    }

    /**
     * 返回属性配置的集合
     *
     * @return
     */
    List<PropertyConfigItemInfo> getConfigItems() {
        /**
         * 查询属性配置信息
         */
        PropertyConfigInfo propertyConfigInfo = infoService.getCommonBusinessConfig();
        logger.info("回单全局配置项：{}", JSONObject.toJSONString(propertyConfigInfo.getConfigItems().toArray()));
        if (propertyConfigInfo != null) {
            return propertyConfigInfo.getConfigItems().stream()
                    .filter(c -> ("receipt".equals(BusinessPropertyConfigType.getTypeByName(c.getType()))))
                    .collect(Collectors.toList());
        }
        return null;
    }

    /*
     * create panel
     */
    private List<FieldsetPanelAp> createDynamicPanel(boolean isNeedResult) {
        List<FieldsetPanelAp> result = new ArrayList<>(16);

        String hasAddToContainer = getPageCache().get("hasAddToContainer");
        if (hasAddToContainer != null && !isNeedResult) {
            logger.info("面板已经创建了----->{}-{}", hasAddToContainer, isNeedResult);
            return result;
        }
        List<PropertyConfigItemInfo> configItemInfos = getConfigItems();
        // Panel order follows HashMap iteration over the type names, not the order of the
        // configuration items.
        Map<String, List<PropertyConfigItemInfo>> map = Maps.newHashMapWithExpectedSize(8);
        configItemInfos.stream().forEach(propertyConfigItemInfo -> {
            // Items without a type go into a group keyed "default". createFieldsetPanelAp gives
            // that group the localized basic-parameters title.
            String type1 = propertyConfigItemInfo.getType() == null ? "default" : propertyConfigItemInfo.getType();
            List<PropertyConfigItemInfo> propertyConfigItemInfos = map.get(type1);
            if (propertyConfigItemInfos == null) {
                propertyConfigItemInfos = new ArrayList<>(16);
                map.put(type1, propertyConfigItemInfos);
            }
            propertyConfigItemInfos.add(propertyConfigItemInfo);
        });
        Container container = this.getView().getControl(CONTAINER_KEY_CONTAINER);
        logger.info("创建面板开始----->{}", container.toString());

        for (Map.Entry entry : map.entrySet()) {
            String type = (String) entry.getKey();
            FieldsetPanelAp flex = this.createFieldsetPanelAp(type);
            this.addFieldsetPanelApItems(flex, map.get(type));
            // The local copy of the flag was read before this loop, so on the first build every
            // group's metadata is added, and on later builds none is.
            if (hasAddToContainer == null) {
                List<Map<String, Object>> array = new ArrayList<>(16);
                array.add(flex.createControl());
                logger.info("创建面板字段----->{}", array.toArray());
                container.addControls(array);
            }
            result.add(flex);
        }
        return result;
    }


    /**
     * Picks the field kind for each item in a fixed order: combo, then integer, then textarea,
     * then text. An item with source names becomes a combo even if its input type is integer or
     * password.
     */
    public void addFieldsetPanelApItems(FieldsetPanelAp flex,
                                        List<PropertyConfigItemInfo> propertyConfigItemInfos) {
        propertyConfigItemInfos.stream().forEach(p -> {
            String name = FieldUtil.getName(p.getMlName(), p.getName());
            String desc = FieldUtil.getDesc(p.getMlDesc(), p.getDesc());

            FieldAp fieldAp = null;
            List<String> sourceNames = FieldUtil.getSourceNames(p.getMlSourceNames(), p.getSourceNames());

            if (CollectionUtils.isNotEmpty(sourceNames)
                    || ConfigInputType.SELECT.getInputType().equals(p.getInputType())) {
                fieldAp = FieldUtil.createComboField(name, p.getKey(), p.isReadonly(),
                        p.isMustInput(), desc, p.getSourceValues(), sourceNames);
            } else if (ConfigInputType.INTEGER.getInputType().equals(p.getInputType())) {
                // Integer fields also get a data scope from the item's min and max values.
                fieldAp = FieldUtil.createDynamicFieldBase(name, p.getKey(), p.isMustInput(), p.isReadonly(),
                        FieldType.INTEGER, desc);
                FieldUtil
                        .setIntegerFieldApDataScope(fieldAp, p.getMinValueNum(), p.getMaxValueNum());
            } else if (FieldType.TEXTAREA.getName().equals(p.getInputType())) {
                // Textarea is chosen by comparing the input type with FieldType.TEXTAREA's name.
                // The item's max value is passed along as the field limit.
                fieldAp = FieldUtil.createTextareaField(name, p.getKey(), p.isMustInput(),
                        p.isReadonly(), p.getMaxValueNum(), desc);
            } else {
                boolean isPassword = ConfigInputType.PASSWORD.getInputType().equals(p.getInputType());
                String key = p.getKey();
                if (isPassword) {
                    // Example: a password item with key "cosmic_app_securet" becomes the field
                    // "COSMIC_APP_SECURET". Its cache entry uses the original key, giving
                    // "password_cosmic_app_securet".
                    key = key.toUpperCase(Locale.ENGLISH);
                }
                fieldAp = FieldUtil.createTextField(name, key, p.isReadonly(), p.isMustInput(), desc, isPassword);
                if (isPassword) {
                    String cacheKey = cacheKeyPre + p.getKey();
                    // An empty entry is created only if absent, so a real value already cached for
                    // this page is not wiped when panels are rebuilt in beforeBindData.
                    if (this.getView().getPageCache().get(cacheKey) == null) {
                        this.getView().getPageCache().put(cacheKey, "");
                    }
                }
            }
            flex.getItems().add(fieldAp);
        });
    }


    /**
     * Creates a collapsible panel keyed by the type name. Its title comes from
     * BusinessPropertyConfigType's description, or from the localized basic-parameters text for
     * "default".
     */
    public FieldsetPanelAp createFieldsetPanelAp(String type) {
        FieldsetPanelAp flex = new FieldsetPanelAp();
        flex.setKey(type);
        flex.setCollapsible(true);
        flex.setName(new LocaleString("default".equals(type) ?
                ResManager.loadKDString("基础参数", "ReceiptBusinessConfigFormPlugin_1",
                        "ebg-receipt-formplugin", new Object[0]) : BusinessPropertyConfigType.getDescByName(type)));
        flex.setGrow(1);
        flex.setShrink(0);
        Style style = new Style();
        Border border = new Border();
        border.setTop("10px #E2E7EF solid");
        style.setBorder(border);
        flex.setStyle(style);
        return flex;
    }


    // 注册属性
    private void registDynamicProps(MainEntityType newMainType) {
        getConfigItems().stream().forEach(propertyConfigItemInfo -> {
            String key = propertyConfigItemInfo.getKey();
            boolean isPassword = false;
            if (Objects.equals(propertyConfigItemInfo.getInputType(),
                    ConfigInputType.PASSWORD.getInputType())) {
                key = key.toUpperCase(Locale.ENGLISH);
                isPassword = true;
            }
            TextProp textProp = buildTextPorp(key, propertyConfigItemInfo.getName(), isPassword);
            newMainType.registerSimpleProperty(textProp);
        });
        /*
         * 测试连接
         */
        if (newMainType.getName().equals("receipt_bank_business")) {
            TextProp textProp = buildTextPorp(uploadTelnetKey, uploadTelnetName, false);
            newMainType.registerSimpleProperty(textProp);
        }
    }

    /**
     * Builds a simple text property with the given name and display name.
     */
    private TextProp buildTextPorp(String key, String name, boolean isPassword) {
        TextProp textProp = new TextProp();
        textProp.setName(key);
        textProp.setDisplayName(new LocaleString(name));
        if (isPassword) {
            textProp.setPassword(true);
        }
        // Not persisted with the bill. Values reach storage only through save, which writes
        // separate aqap_object_properties rows.
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        return textProp;
    }


    /**
     * register listener
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getView().getControl("tbmain");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
        Button button = this.getView().getControl(uploadTelnetKey);
        if (button != null) {
            button.addClickListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals("bar_save_true", evt.getItemKey())) {
            IDataModel model = this.getModel();
            PropertyConfigInfo propertyConfigInfo = infoService.getCommonBusinessConfig();

            String objectName = "receipt";
            List<PropertyConfigItemInfo> configItems = getConfigItems();
            String customID = RequestContext.get().getTenantId();

            String createTaskPeriod = (String) model.getValue("create_task_period");

            // The empty check comes first, so an empty period stops the save before the alert
            // contacts are checked. The numeric range check runs after the contacts.
            if (StringUtils.isEmpty(createTaskPeriod)) {
                this.getView().showTipNotification(ResManager.loadKDString("自动创建回单任务天数不能为空",
                        "ReceiptBusinessConfigFormPlugin_2", "ebg-receipt-formplugin", new Object[0]));
                return;
            }

            String alertWay = "mobile";
            try {
                alertWay = (String) this.getModel().getDataEntity().get("receiptAlert");
            } catch (Exception e) {
            }
            if (Objects.equals(alertWay, "mobile")) {
                String mobileStr =
                        (String) model.getValue("receiptMobile".toLowerCase(Locale.ENGLISH));
                if (StringUtils.isNotEmpty(mobileStr)) {
                    // Entries are separated by semicolons. Example: with three numbers where the
                    // third is invalid, the message reports position 3 (i + 1). An empty middle
                    // entry such as "a;;b" is checked and fails, while trailing empty entries are
                    // dropped by split.
                    String[] res = mobileStr.split("\\;");
                    for (int i = 0; i < res.length; i++) {
                        if (!StringUtil.isChinaPhoneLegal(res[i])) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s个手机号不正确，请录入正确的手机号",
                                    "ReceiptBusinessConfigFormPlugin_3", "ebg-receipt-formplugin", new Object[0]), i + 1));
                            return;
                        }
                    }
                }
            } else {
                String emailStr =
                        (String) model.getValue("receiptEmail".toLowerCase(Locale.ENGLISH));
                if (StringUtils.isNotEmpty(emailStr)) {
                    String[] res = emailStr.split("\\;");
                    for (int i = 0; i < res.length; i++) {
                        if (!StringUtil.isEmail(res[i])) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s个邮箱地址不正确，请录入正确的邮箱地址",
                                    "ReceiptBusinessConfigFormPlugin_4", "ebg-receipt-formplugin", new Object[0]), i + 1));
                            return;
                        }
                    }
                }
            }

            try {
                // Accepts 1 to 90 inclusive. Example: "30" passes, "0" and "91" are rejected, and
                // "abc" fails parsing with the same message.
                int createTaskPeriodInt = Integer.parseInt(createTaskPeriod);
                if (createTaskPeriodInt < 1 || createTaskPeriodInt > 90) {
                    this.getView().showTipNotification(ResManager.loadKDString("自动创建回单任务天数必须填写大于0并且小于等于90的正整数",
                            "ReceiptBusinessConfigFormPlugin_5", "ebg-receipt-formplugin", new Object[0]));
                    return;
                }
            } catch (Exception e) {
                this.getView().showTipNotification(ResManager.loadKDString("自动创建回单任务天数必须填写大于0并且小于等于90的正整数",
                        "ReceiptBusinessConfigFormPlugin_5", "ebg-receipt-formplugin", new Object[0]));
                return;
            }

            // Each item is replaced by deleting its old row and then inserting the current model
            // value. All items are written in one transaction, rolled back if any write fails.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    for (PropertyConfigItemInfo configItemInfo : configItems) {
                        // Deletes this item's existing rows before inserting, so each item ends up
                        // with a single row for this tenant.
                        delete(propertyConfigInfo.getPropertyConfigID(), objectName, configItemInfo.getKey());
                        String value = (String) model.getValue(configItemInfo.getKey());
                        OperationResult result = save(configItemInfo, propertyConfigInfo.getPropertyConfigID(),
                                objectName, value, customID);
                        // The first failed save marks the whole transaction for rollback, so
                        // earlier deletes and inserts are undone. The method then returns before
                        // the success message.
                        if (!result.isSuccess()) {
                            tx.markRollback();
                            this.getView().showErrorNotification(result.getMessage());
                            return;
                        }
                    }
                } catch (RuntimeException e) {
                    // Any runtime exception also rolls back every write made so far, and it is
                    // rethrown after marking.
                    tx.markRollback();
                    throw e;
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                    "ReceiptBusinessConfigFormPlugin_6", "ebg-receipt-formplugin", new Object[0]));
        }

        // Connection test. The four values are read from the form, and a read failure is only
        // logged, leaving that value empty so the checks below report it. Request URLs come from
        // AttachServiceUtil; the form's API url is only checked for presence.
        if (StringUtils.equals("baritemap", evt.getItemKey())) {
            String uploadUrl = "";
            String appId = "";
            String appSecuretKey = "";
            String userName = "";
            try {
                uploadUrl = (String) this.getModel().getValue("cosmic_api_url");
                appId = (String) this.getModel().getValue("cosmic_app_id");
                appSecuretKey = (String) this.getModel().getValue("cosmic_app_securet");
                userName = (String) this.getModel().getValue("cosmic_user_name");
            } catch (Exception ex) {
                logger.error("测试上传连接获得ip或端口报错", ex);
            }
            if (StringUtil.isNullOrEmpty(uploadUrl)) {
                this.getView().showTipNotification(ResManager.loadKDString("测试连接失败，未配置苍穹开放平台api地址",
                        "ReceiptBusinessConfigFormPlugin_7", "ebg-receipt-formplugin", new Object[0]));
                return;
            }
            if (StringUtil.isNullOrEmpty(appId)) {
                this.getView().showTipNotification(ResManager.loadKDString("测试连接失败，未配置苍穹开放平台appId",
                        "ReceiptBusinessConfigFormPlugin_8", "ebg-receipt-formplugin", new Object[0]));
                return;
            }
            if (StringUtil.isNullOrEmpty(appSecuretKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("测试连接失败，未配置苍穹开放平台系统密码",
                        "ReceiptBusinessConfigFormPlugin_9", "ebg-receipt-formplugin", new Object[0]));
                return;
            }
            if (StringUtil.isNullOrEmpty(userName)) {
                this.getView().showTipNotification(ResManager.loadKDString("测试连接失败，未配置苍穹开放平台登录用户名",
                        "ReceiptBusinessConfigFormPlugin_10", "ebg-receipt-formplugin", new Object[0]));
                return;
            }

            String customNo = RequestContext.get().getTenantId();
            // Binds the current tenant id into EBContext before the token calls run.
            EBContext.setContext(EBContext.builder().customID(customNo).build());
            // An unchanged password field still holds the mask, so the real secret is taken from
            // the page cache entry filled in beforeBindData.
            if (Objects.equals(appSecuretKey, specialCode)) {
                appSecuretKey = this.getView().getPageCache().get(cacheKeyPre + "cosmic_app_securet");
            }
            String appToken = "";
            try {
                appToken = this.getAppToken(customNo, appId, appSecuretKey);
            } catch (Exception e) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("测试连接失败！错误信息：%s",
                                "ReceiptBusinessConfigFormPlugin_11", "ebg-receipt-formplugin", new Object[0]),
                        e.getMessage()));
                return;
            }
            try {
                if (StringUtil.isNullOrEmpty(appToken)) {
                    this.getView().showTipNotification(ResManager.loadKDString("测试连接失败！获取appToken失败",
                            "ReceiptBusinessConfigFormPlugin_12", "ebg-receipt-formplugin", new Object[0]));
                    return;
                }
                // The returned access token is not kept. Success means both requests returned a
                // non-empty token without throwing.
                this.getAccessToken(customNo, appToken, userName);
            } catch (Exception e) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("测试连接失败！错误信息：%s",
                        "ReceiptBusinessConfigFormPlugin_11", "ebg-receipt-formplugin", new Object[0]), e.getMessage()));
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("测试连接成功！",
                    "ReceiptBusinessConfigFormPlugin_13", "ebg-receipt-formplugin", new Object[0]));
            return;
        }
    }

    /**
     * Posts user, apptoken and accountId as JSON and returns data.access_token from the response.
     * The response status is not checked. A missing data object, a missing or empty token, or any
     * I/O failure all surface as a ReceiptException that carries the message.
     */
    private String getAccessToken(String customNo, String appToken, String userName) {
        try (CloseableHttpClient httpClient = HttpClients.createDefault();) {
            HttpPost httpPost = new HttpPost(AttachServiceUtil.getAccessTokenUrlCangqiong());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", userName);
            jsonObject.put("apptoken", appToken);
            /*
            苍穹平台默认传单据的租户id，这边采用采用自己配置的数据中心帐号id
             */
            String accountId = AttachServiceUtil.getCosmicAccountId();
            // A configured open-platform account id takes precedence. Otherwise the request
            // context's account id is sent.
            if (Objects.nonNull(accountId)) {
                // 开放平台账号配置
                jsonObject.put("accountId", accountId);
            } else {
                jsonObject.put("accountId", RequestContext.get().getAccountId());
            }
            StringEntity entity = new StringEntity(jsonObject.toString());
            entity.setContentEncoding("utf-8");
            entity.setContentType("application/json");
            httpPost.setEntity(entity);

            logger.info("发送请求获取AccessToken：" + httpPost.getURI());

            HttpResponse response = httpClient.execute(httpPost);
            String result = EntityUtils.toString(response.getEntity());

            logger.info("获取AccessToken响应报文：" + result);

            JSONObject responseJson = JSONObject.parseObject(result);
            // A response without a data object is reported with the whole response body in the
            // message.
            JSONObject data = (JSONObject) responseJson.get("data");
            if (data == null) {
                throw new ReceiptException(String.format(ResManager.loadKDString("苍穹返回报文:%s",
                        "ReceiptBusinessConfigFormPlugin_14", "ebg-receipt-formplugin", new Object[0]), result));
            }
            String accessToken = data.get("access_token").toString();

            if (StringUtils.isEmpty(accessToken)) {
                throw new ReceiptException(String.format(ResManager.loadKDString("苍穹返回报文:%s",
                        "ReceiptBusinessConfigFormPlugin_14", "ebg-receipt-formplugin", new Object[0]), result));
            }
            return accessToken;
        } catch (Exception e) {
            throw new ReceiptException(String.format(ResManager.loadKDString("获取AccessToken-苍穹返回错误：%s",
                    "ReceiptBusinessConfigFormPlugin_15", "ebg-receipt-formplugin", new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * Same flow as getAccessToken, but sends appId, appSecuret and accountId and reads
     * data.app_token. The outer catch wraps every failure, including the ReceiptExceptions thrown
     * inside, in a further ReceiptException.
     */
    private String getAppToken(String customNo, String appID, String appSecuret) {
        try (CloseableHttpClient httpClient = HttpClients.createDefault();) {

            HttpPost httpPost = new HttpPost(AttachServiceUtil.getAppTokenUrlCangqiong());
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("appId", appID);
            jsonObject.put("appSecuret", appSecuret);
            /*
            苍穹平台默认传单据的租户id，这边采用采用自己配置的数据中心帐号id
             */
            String accountId = AttachServiceUtil.getCosmicAccountId();
            if (Objects.nonNull(accountId)) {
                // 开放平台账号配置
                jsonObject.put("accountId", accountId);
            } else {
                jsonObject.put("accountId", RequestContext.get().getAccountId());
            }
            StringEntity entity = new StringEntity(jsonObject.toString());
            entity.setContentEncoding("utf-8");
            entity.setContentType("application/json");
            httpPost.setEntity(entity);

            logger.info("发送请求获取AppToken：{}", httpPost.getURI());

            HttpResponse response = httpClient.execute(httpPost);
            String result = EntityUtils.toString(response.getEntity());

            logger.info("获取AppToken响应报文：" + result);

            JSONObject responseJson = JSONObject.parseObject(result);
            JSONObject data = (JSONObject) responseJson.get("data");
            if (data == null) {
                throw new ReceiptException(String.format(ResManager.loadKDString("苍穹返回报文:%s",
                        "ReceiptBusinessConfigFormPlugin_14", "ebg-receipt-formplugin", new Object[0]), result));
            }
            String appToken = data.get("app_token").toString();

            if (StringUtils.isEmpty(appToken)) {
                throw new ReceiptException(String.format(ResManager.loadKDString("苍穹返回报文:%s",
                        "ReceiptBusinessConfigFormPlugin_14", "ebg-receipt-formplugin", new Object[0]), result));
            }
            return appToken;
        } catch (Exception e) {
            throw new ReceiptException(String.format(ResManager.loadKDString("获取AppToken-苍穹返回错误：%s",
                    "ReceiptBusinessConfigFormPlugin_16", "ebg-receipt-formplugin", new Object[0]),
                    e.getMessage()), e);
        }
    }

    /**
     * Removes every row for this object and key of the current tenant.
     */
    void delete(String objectId, String objectName, String attr_key) {
        QFilter[] qFilters = new QFilter[4];
        qFilters[0] = new QFilter("object_id", "=", objectId);
        qFilters[1] = new QFilter("object_name", "=", objectName);
        qFilters[2] = new QFilter("attr_key", "=", attr_key);
        qFilters[3] = new QFilter("custom_id", "=", RequestContext.get().getTenantId());
        // Uses the tenant from the request context. itemClick passes the same tenant id to save,
        // so delete and insert target the same rows.
        DeleteServiceHelper.delete(ENTITY_KEY_OBJECT_PROPERTIES, qFilters);
    }

    /**
     * Builds a fresh row for one item and saves it through the standard save operation, then
     * returns the operation result without throwing on failure.
     */
    OperationResult save(PropertyConfigItemInfo configItemInfo, String objectId, String objectName,
                         String value, String customID) {
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("aqap_object_properties");
        if (ConfigInputType.PASSWORD.getInputType().equals(configItemInfo.getInputType())) { // 修改的密码为special，获取缓存值
            if (this.getView().getPageCache().get(cacheKeyPre + configItemInfo.getKey()) != null) {
                // If a password field still holds the mask, the cached real value is written. Any
                // other value, including an empty one, is saved exactly as entered.
                if (Objects.equals(specialCode, value)) {
                    value = this.getView().getPageCache().get(cacheKeyPre + configItemInfo.getKey());
                }
            }
        }
        dataEntity.set("attr_key", configItemInfo.getKey());
        dataEntity.set("attr_value", value);
        dataEntity.set("object_id", objectId);
        dataEntity.set("object_name", objectName);
        dataEntity.set("custom_id", customID);

        OperationResult save =
                SaveServiceHelper.saveOperate(ENTITY_KEY_OBJECT_PROPERTIES, new DynamicObject[]{dataEntity},
                        OperateOption.create());
        /*
         * 苍穹对接日志存储方式。
         */
        if (Objects.equals(configItemInfo.getKey(), "isPrintReceiptLogger")) {
            // After saving this item, the cached entry for the current account is removed, whether
            // the save succeeded or not. Example: account id "100" gives the cache name
            // "isPrintReceiptLogger-100".
            String cacheName = String.format("isPrintReceiptLogger-%s",
                    RequestContext.get().getAccountId());
            CosmicCache.remove(cacheName);

        }
        return save;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(false);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }
}
