/*
 * Drives a form plugin without the real platform. Each Screen holds what form metadata would give:
 * columns, fields and control factories. open builds a RecordingView with the plugin attached and
 * replays the host's load events. fire turns each command-line action into the event calls the
 * host would make, then runs the operations the plugin invoked and prints the messages and forms
 * shown since the last print. It reprints the list or model only when a load happened.
 * messagesShown, formsShown and operationsRun are cursors into the view's recorded lists, so each
 * entry is printed or run once.
 */
package kd.ebg.receipt.example;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingView;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.receipt.formplugin.plugin.index.ReceiptNumStatisticsPlugin;
import kd.ebg.receipt.formplugin.plugin.match.MatchRuleBillPlugin;
import kd.ebg.receipt.formplugin.plugin.paramsconfig.ReceiptBusinessConfigFormPlugin;
import kd.ebg.receipt.formplugin.plugin.reconciliation.ReconciliationDownloadTaskListPlugin;
import kd.ebg.receipt.formplugin.plugin.reconciliation.ReconciliationResultListPlugin;
import kd.ebg.receipt.formplugin.plugin.statistics.ReceiptDefectStatisticsByBankAndBankLoginAndMonthPlugin;
import kd.ebg.receipt.formplugin.plugin.statistics.ReceiptStatisticsByDatePlugin;
import kd.ebg.receipt.formplugin.plugin.task.ReceiptDetailListPlugin;
import kd.ebg.receipt.formplugin.plugin.task.ReceiptDownloadTaskListPlugin;
import kd.ebg.receipt.formplugin.plugin.task.ReceiptInfoListPlugin;

/**
 * The host's part for one screen (the {@code form} command): opens the screen of a form plugin as the host does (show
 * parameter, view, controls, load events), fires the user's actions and prints what the screen shows (list rows or
 * model values, chart, opened forms, messages). Actions, in command-line form:
 * <ul>
 * <li>{@code param:<key>=<value>}: a custom parameter of the show parameter (given before the screen opens);</li>
 * <li>{@code set:<field>=<value>}: on a list, a value of the filter panel (several separated by commas); on a form, a
 * field of the model ({@code <field>[<row>]} for an entry row; a base-data field takes the number of the row picked
 * in its selection list);</li>
 * <li>{@code search}: the filter panel's search with its values, then the list is loaded again;</li>
 * <li>{@code select:<row>[,<row>...]}: selects list rows (0-based on the page shown) or clicks an entry row;</li>
 * <li>{@code op:<key>}: runs an operation (a list's toolbar buttons, a form's operations);</li>
 * <li>{@code click:<key>}: clicks a toolbar item or a button;</li>
 * <li>{@code link:<field>:<row>}: clicks the hyperlink of a list cell;</li>
 * <li>{@code close[:<returned data>]}: closes the form opened last with a close callback;</li>
 * <li>{@code event:<key>}: a custom event sent to the screen by its parent page.</li>
 * </ul>
 * Operations a plugin asks the view to run (invokeOperation) are run after the action, as the host does.
 */
public final class FormHost {

    /** One screen: its plugin and what the host's form metadata would say about it. */
    private static final class Screen {
        /**
         * The plugin class, instantiated anew by each open.
         */
        final Class<? extends AbstractFormPlugin> plugin;
        /** List: the entity listed; form: the form id. */
        final String formId;
        /**
         * Decides whether open uses openList or openForm, and how set, select and printScreen
         * treat the screen.
         */
        final boolean list;
        /** List: the fields of each row (the columns shown). */
        String listFields = "";
        /** List: the filter panel's columns; "name:date" for a date column. */
        List<String> filterColumns = new ArrayList<>();
        /** Form: the model's head fields; "name:date" for a date, "name:ref:entity" for a base-data field. */
        List<String> headFields = new ArrayList<>();
        /** Form: the entry (grid) key and its fields. */
        String entry;
        List<String> entryFields = new ArrayList<>();
        /** Custom parameters the openers pass as numbers: name -> "long". */
        Map<String, String> paramTypes = new LinkedHashMap<>();
        /**
         * Control factories by key. openForm calls each factory once, so every opened form gets
         * its own control instances, and the key is set on each control after it is made.
         */
        final Map<String, Supplier<Control>> controls = new LinkedHashMap<>();
        /** Form: shown inside a parent page (a dashboard card). */
        boolean embedded;

        /**
         * The remaining metadata starts empty and is filled in by the static block.
         */
        Screen(Class<? extends AbstractFormPlugin> plugin, String formId, boolean list) {
            this.plugin = plugin;
            this.formId = formId;
            this.list = list;
        }
    }

    /** The screens with the columns, fields and controls their metadata declares. */
    private static final Map<String, Screen> SCREENS = new LinkedHashMap<>();

    static {
        // Each list or form call registers the screen under the plugin's simple name and returns
        // it, so the lines after it fill in that screen's extra metadata before s is reused for
        // the next one.
        Screen s = list(ReceiptDownloadTaskListPlugin.class, "receipt_download_task",
                "bank_version.number,bank_login.number,acc_no.number,trans_date,status,redo,exp_msg,receipt_num,detail_num,"
                        + "match_num,upload_num,upload_flag,detail_flag");
        // Only these columns get a filter panel entry. trans_date is marked date so text values
        // given for it become dates.
        s.filterColumns = List.of("status", "detail_flag", "trans_date:date");
        s = list(ReceiptDetailListPlugin.class, "receipt_detail",
                "refid,acc_no.number,trans_date,file_name,detail_no,match_flag,upload_flag,upload_redo,upload_exp_msg");
        // The openers pass taskId as a number, so a text taskId from the command line becomes a
        // Long before the plugin reads it.
        s.paramTypes.put("taskId", "long");
        s = list(ReceiptInfoListPlugin.class, "receipt_info",
                "bank_version.number,trans_date,receipt_acnt_num,task_num,need_create_num,file_num");
        s.filterColumns = List.of("trans_date:date");
        s = list(ReceiptDefectStatisticsByBankAndBankLoginAndMonthPlugin.class, "receipt_defect_sta_by_mon",
                "bank_name,bank_login_number,accno,defect_day");
        s.filterColumns = List.of("defect_year", "defect_month", "bank_version.number", "accno");
        s = list(ReceiptStatisticsByDatePlugin.class, "receipt_stats_by_day",
                "bank_version_name,trans_date,receipt_num,detail_num,match_num,upload_num,complete_pc,match_pc,upload_pc");
        s.filterColumns = List.of("trans_date:date");
        s = list(ReconciliationDownloadTaskListPlugin.class, "reconcilia_download_task",
                "bank_version.number,bank_login.number,acc_no.number,trans_date,status,redo,exp_msg,upload_flag,"
                        + "reconcilia_num,upload_num");
        s.filterColumns = List.of("status", "trans_date:date");
        s = list(ReconciliationResultListPlugin.class, "reconciliation_detail",
                "refid,acc_no.number,trans_date,year_month,file_name,reconciliation_no,upload_flag,upload_redo,upload_exp_msg");
        s.paramTypes.put("taskId", "long");

        // Form screens name the controls their plugins look up, created by the factories given
        // here.
        s = form(ReceiptBusinessConfigFormPlugin.class, "receipt_bank_business");
        s.controls.put("conentpanel", Container::new);
        s.controls.put("tbmain", Toolbar::new);
        s = form(MatchRuleBillPlugin.class, "receipt_match_rule");
        // bank_list refers to aqap_bank, so set:bank_list=<number> looks the row up through its
        // selection list. edit_time is set as a date.
        s.headFields = List.of("bank_list:ref:aqap_bank", "template_combo", "receipt_rule", "edit_time:date");
        s.entry = "match_tree_entity";
        s.entryFields = List.of("define_param", "receipt_param", "detail_param");
        s.controls.put("match_tree_entity", TreeEntryGrid::new);
        s.controls.put("bank_list", BasedataEdit::new);
        s.controls.put("receipt_rule", TextEdit::new);
        s = form(ReceiptNumStatisticsPlugin.class, "receipt_num_statistics");
        s.headFields = List.of("startdate:date", "enddate:date");
        s.controls.put("histogramchartap", HistogramChart::new);
        // Embedded, so openForm gives this view a parent view.
        s.embedded = true;
    }

    /**
     * Screens are keyed by simple class name, so a later registration with the same simple name
     * replaces the earlier one.
     */
    private static Screen list(Class<? extends AbstractFormPlugin> plugin, String entity, String listFields) {
        Screen screen = new Screen(plugin, entity, true);
        screen.listFields = listFields;
        SCREENS.put(plugin.getSimpleName(), screen);
        return screen;
    }

    /**
     * Form screens start with no head fields, no entry and no controls until the static block adds
     * them.
     */
    private static Screen form(Class<? extends AbstractFormPlugin> plugin, String formId) {
        Screen screen = new Screen(plugin, formId, false);
        SCREENS.put(plugin.getSimpleName(), screen);
        return screen;
    }

    /**
     * load always asks for the first page of this many rows, so select and link can index at most
     * this many rows.
     */
    private static final int PAGE_SIZE = 100;

    private final Screen screen;
    private final AbstractFormPlugin plugin;
    /**
     * Set by openList or openForm during open. A list view has no model.
     */
    private RecordingView view;
    /**
     * Present only on list screens and null on forms.
     */
    private BillList billList;
    /**
     * Filter panel values by field: a single value bare, several as a list. The first load and
     * search get copies, so later set actions don't change what the list was given.
     */
    private final Map<String, Object> filterValues = new LinkedHashMap<>();
    /**
     * Rows picked by the last select. operate hands a copy of them to beforeDoOperation.
     */
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    /**
     * Forms whose close callback has already fired, so each close reaches the next open one.
     */
    private final List<FormShowParameter> closedForms = new ArrayList<>();
    /**
     * Discards output unless run passes a stream, so the open methods called from code print
     * nothing.
     */
    private PrintStream out = new PrintStream(OutputStream.nullOutputStream());
    private int messagesShown;
    private int formsShown;
    private int operationsRun;
    /**
     * Counts list loads. fire compares it before and after an action to decide whether to print
     * the screen again.
     */
    private int loads;

    private FormHost(Screen screen, AbstractFormPlugin plugin) {
        this.screen = screen;
        this.plugin = plugin;
    }

    /** The {@code form} command: {@code <plugin class> <action>...}; prints to out. */
    public static void run(String[] args, PrintStream out) throws Exception {
        // With no arguments only the usage and the registered screen names are printed.
        if (args.length == 0) {
            out.println("usage: form <plugin class> <action>...; screens: " + SCREENS.keySet());
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        List<String> actions = new ArrayList<>();
        // param: arguments may appear anywhere after the plugin class. All are collected before
        // the screen opens, and every other argument keeps its order as an action.
        for (String arg : Arrays.asList(args).subList(1, args.length)) {
            if (arg.startsWith("param:")) {
                // Only the first '=' splits, so a value may contain more of them. param:key with
                // no '=' gives an empty value.
                String[] kv = arg.substring(6).split("=", 2);
                params.put(kv[0], kv.length > 1 ? kv[1] : "");
            } else {
                actions.add(arg);
            }
        }
        FormHost host = open(screen(args[0]), params, out);
        for (String action : actions) {
            host.fire(action);
        }
        // A form is printed once more after its actions, because inside fire only list loads
        // trigger a print.
        if (!host.screen.list && !actions.isEmpty()) {
            out.println("== screen");
            host.printScreen();
        }
    }

    /** Opens the screen of the plugin with these custom parameters (text, or numbers where the openers pass them). */
    public static FormHost open(Class<? extends AbstractFormPlugin> pluginClass, Map<String, Object> params) throws Exception {
        // Takes the class's full name, and screen keeps only the part after the last dot.
        return open(screen(pluginClass.getName()), params, null);
    }

    /** Opens the screen of the plugin with the show parameter another screen opened it with. */
    public static FormHost open(Class<? extends AbstractFormPlugin> pluginClass, FormShowParameter opened) throws Exception {
        // Only the other show parameter's custom params are reused. Its form id and open style are
        // not.
        return open(screen(pluginClass.getName()), opened.getCustomParams(), null);
    }

    /**
     * Accepts a full or a simple class name, since the lookup uses the text after the last dot. A
     * name without a dot gives index -1 + 1 = 0, i.e. the whole name.
     */
    private static Screen screen(String pluginClass) {
        String simpleName = pluginClass.substring(pluginClass.lastIndexOf('.') + 1);
        Screen screen = SCREENS.get(simpleName);
        if (screen == null) {
            throw new IllegalArgumentException("no screen for " + pluginClass + "; screens: " + SCREENS.keySet());
        }
        return screen;
    }

    private static FormHost open(Screen screen, Map<String, Object> params, PrintStream out) throws Exception {
        // The plugin class needs a no-argument constructor that can be called here.
        FormHost host = new FormHost(screen, screen.plugin.getDeclaredConstructor().newInstance());
        if (out != null) {
            host.out = out;
        }
        FormShowParameter showParameter;
        if (screen.list) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(screen.formId);
            showParameter = listShowParameter;
        } else {
            // A bill plugin gets a BillShowParameter and any other form a plain FormShowParameter.
            showParameter = host.plugin instanceof AbstractBillPlugIn ? new BillShowParameter() : new FormShowParameter();
        }
        showParameter.setFormId(screen.formId);
        // Only a String value whose name is declared long is converted. For example, taskId=12
        // becomes 12L, while taskId=x makes Long.valueOf throw and the screen does not open.
        params.forEach((key, value) -> showParameter.setCustomParam(key,
                "long".equals(screen.paramTypes.get(key)) && value instanceof String ? Long.valueOf((String) value) : value));
        host.out.println("== open " + screen.plugin.getName() + (screen.list ? " (list of " : " (form ") + screen.formId + ")"
                + (params.isEmpty() ? "" : " params " + showParameter.getCustomParams()));
        if (screen.list) {
            host.openList(showParameter);
        } else {
            host.openForm(showParameter);
        }
        // Messages and forms the plugin showed while loading are printed before the first screen.
        host.printNews();
        host.printScreen();
        return host;
    }

    private void openList(FormShowParameter showParameter) {
        view = new RecordingView(showParameter, null);
        // The list control gets the entity and the screen's comma-separated row fields.
        billList = new BillList("billlistap", screen.formId, screen.listFields);
        for (String column : screen.filterColumns) {
            // Only the name before ':' becomes a column. The date mark stays in
            // screen.filterColumns for setFilterValue.
            billList.getCommonFilterColumns().add(new CommonFilterColumn(column.split(":")[0]));
        }
        view.addControl(billList);
        view.addPlugin(plugin);
        // The listeners are registered after the control and plugin are added to the view, so the
        // plugin can find the list control when it hooks its listeners.
        plugin.registerListener(new EventObject(view));
        billList.initFilterContainer();
        // the filter panel starts with the values the plugins set as defaults, and the first load applies them
        for (FilterColumn column : billList.getCommonFilterColumns()) {
            List<Object> defaults = ((CommonFilterColumn) column).getDefaultValues();
            if (!defaults.isEmpty()) {
                setFilterValue(column.getFieldName(), defaults);
            }
        }
        billList.applyFilterValues(new LinkedHashMap<>(filterValues));
        load();
    }

    /** A value of the filter panel (a date column's values as dates); no values clear it. */
    private void setFilterValue(String field, List<?> values) {
        List<Object> panelValues = new ArrayList<>();
        for (Object value : values) {
            // For a date column a text value becomes a Date through DynamicObject.toDate. Values
            // of any other type pass unchanged.
            boolean date = "date".equals(columnType(screen.filterColumns, field));
            panelValues.add(date && value instanceof String ? DynamicObject.toDate(value) : value);
        }
        // An empty list removes the field, so set:status= clears that column.
        if (panelValues.isEmpty()) {
            filterValues.remove(field);
        } else {
            // A single value is stored bare: set:status=A gives status=A, while set:status=A,B
            // gives [A, B].
            filterValues.put(field, panelValues.size() == 1 ? panelValues.get(0) : panelValues);
        }
    }

    private void load() {
        // Always from row 0. Rows past PAGE_SIZE are counted by getDataCount but not held in
        // rows().
        billList.refresh(0, PAGE_SIZE);
        loads++;
    }

    private void openForm(FormShowParameter showParameter) {
        Map<String, Control> controls = new LinkedHashMap<>();
        // The controls are made before the model so the same instances serve both the first view
        // and the final one.
        screen.controls.forEach((key, factory) -> {
            Control control = factory.get();
            control.setKey(key);
            controls.put(key, control);
        });
        DynamicObjectType type;
        RecordingView first = null;
        if (plugin instanceof AbstractBillPlugIn) {
            // a bill's entity type is asked of its plugins before the model is built (fields registered at run time)
            first = new RecordingView(showParameter, null);
            controls.values().forEach(first::addControl);
            first.addPlugin(plugin);
            // The type starts from the form id. A new type given by the plugin replaces it,
            // otherwise the original is kept.
            GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(new MainEntityType(screen.formId));
            ((AbstractBillPlugIn) plugin).getEntityType(args);
            type = args.getNewEntityType() != null ? args.getNewEntityType() : args.getOriginalEntityType();
        } else {
            // Non-bill forms get only the head field names. The :date and :ref marks are dropped
            // here and read later by set.
            List<String> names = new ArrayList<>();
            screen.headFields.forEach(field -> names.add(field.split(":")[0]));
            type = new DynamicObjectType(screen.formId, names);
        }
        FormDataModel model = new FormDataModel(new DynamicObject(type));
        // The entry is added under its key with the declared field names, which select, operate
        // and printScreen use.
        if (screen.entry != null) {
            model.addEntry(screen.entry, screen.entryFields.toArray(new String[0]));
        }
        view = new RecordingView(showParameter, model);
        if (first != null) {
            // the same page: what the plugins cached while the entity type was built stays
            first.getPageCache().getAll().forEach(view.getPageCache()::put);
        }
        controls.values().forEach(view::addControl);
        // An embedded card gets a parent view without a model to stand for the page that holds it.
        if (screen.embedded) {
            view.setParentView(new RecordingView(new FormShowParameter(), null));
        }
        view.addPlugin(plugin);
        plugin.registerListener(new EventObject(view));
        // Load events follow this order: createNewData for bills only, then afterCreateNewData,
        // then beforeBindData.
        if (plugin instanceof AbstractBillPlugIn) {
            ((AbstractBillPlugIn) plugin).createNewData(new BizDataEventArgs());
        }
        plugin.afterCreateNewData(new EventObject(view));
        plugin.beforeBindData(new EventObject(view));
        // Values the plugin set while loading don't count as changes, so the model starts
        // unchanged.
        model.setDataChanged(false);
    }

    /** Fires one user action (command-line form, see the class comment) and the operations it invokes. */
    public void fire(String action) {
        out.println("== " + action);
        int loadsBefore = loads;
        // The kind is the text before the first ':' and the argument is the rest, which may
        // contain more ':'. For example, link:bank_login.number:3 gives kind link and argument
        // bank_login.number:3.
        String kind = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
        switch (kind) {
            case "set":
                set(arg);
                break;
            case "search":
                search();
                break;
            case "select":
                select(arg);
                break;
            case "op":
                operate(arg);
                break;
            case "click":
                click(arg);
                break;
            case "link":
                // Splits at the last ':' so the field name may contain ':'. The part after it must
                // be a row number.
                link(arg.substring(0, arg.lastIndexOf(':')), Integer.parseInt(arg.substring(arg.lastIndexOf(':') + 1)));
                break;
            case "close":
                // A bare close passes null as the returned data, while close: passes an empty
                // string.
                close(action.contains(":") ? arg : null);
                break;
            case "event":
                plugin.customEvent(new CustomEventArgs(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        // Operations the plugin invoked during the action run before the printing, so their
        // messages appear under this action.
        runInvokedOperations();
        printNews();
        if (loads != loadsBefore) {
            printScreen();
        }
    }

    /** Fires the actions one after another. */
    public void fire(String... actions) {
        for (String action : actions) {
            fire(action);
        }
    }

    private void set(String arg) {
        String[] kv = arg.split("=", 2);
        String field = kv[0];
        String value = kv.length > 1 ? kv[1] : "";
        if (screen.list) {
            // On a list, set only changes the panel values. Nothing is loaded until search.
            setFilterValue(field, value.isEmpty() ? List.of() : Arrays.asList(value.split(",")));
            return;
        }
        IDataModel model = view.getModel();
        // field[row] sets an entry row's field to the text as given. For example,
        // define_param[2]=x sets row 2.
        if (field.endsWith("]")) {
            int row = Integer.parseInt(field.substring(field.indexOf('[') + 1, field.length() - 1));
            model.setValue(field.substring(0, field.indexOf('[')), value, row);
            return;
        }
        // Head fields are typed by their screen declaration, matched ignoring case. Undeclared
        // fields get the text unchanged.
        String type = columnType(screen.headFields, field);
        if ("date".equals(type)) {
            model.setValue(field, DynamicObject.toDate(value));
        } else if (type != null && type.startsWith("ref:")) {
            model.setValue(field, pick(field, type.substring(4), value));
        } else {
            model.setValue(field, value);
        }
    }

    /**
     * Returns the text after the first ':' of the matching declaration, such as date or
     * ref:aqap_bank. Returns null for an undeclared name or one declared without a type.
     */
    private static String columnType(List<String> declared, String name) {
        for (String column : declared) {
            String[] parts = column.split(":", 2);
            if (parts[0].equalsIgnoreCase(name)) {
                return parts.length > 1 ? parts[1] : null;
            }
        }
        return null;
    }

    /** A base-data field's selection list (F7): the plugins may narrow it; the row with that number is picked. */
    private DynamicObject pick(String field, String entity, String number) {
        // An empty number sets the reference to null without opening the selection list.
        if (number.isEmpty()) {
            return null;
        }
        ListShowParameter selection = new ListShowParameter();
        selection.setBillFormId(entity);
        Control control = view.getControl(field);
        if (control instanceof BasedataEdit) {
            FieldProp property = new FieldProp();
            property.setName(field);
            // Each listener may add filters to the selection's list filter, and those filters are
            // applied together with the number filter.
            for (BeforeF7SelectListener listener : ((BasedataEdit) control).getBeforeF7SelectListeners()) {
                listener.beforeF7Select(new BeforeF7SelectEvent(property, selection));
            }
        }
        List<QFilter> filters = new ArrayList<>(selection.getListFilterParameter().getQFilters());
        filters.add(new QFilter("number", "=", number));
        // Only ids are loaded first. When several rows share the number, the first row is then
        // loaded whole.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]));
        if (rows.length == 0) {
            throw new IllegalArgumentException("the selection list of " + field + " has no row " + number);
        }
        return BusinessDataServiceHelper.loadSingle(rows[0].get("id"), entity);
    }

    private void search() {
        // Search gets a copy of the panel values, then the first page is loaded again.
        billList.search(new LinkedHashMap<>(filterValues));
        load();
    }

    private void select(String arg) {
        if (screen.list) {
            selectedRows.clear();
            // Replaces the former selection. Indexes count on the rows of the last load, and an
            // index past them throws.
            for (String row : arg.split(",")) {
                selectedRows.add(new ListSelectedRow(rows().get(Integer.parseInt(row.trim())).getLong("id")));
            }
            return;
        }
        // On a form the entry's current row is set before the row click listeners run, so they
        // read the clicked row as current.
        int row = Integer.parseInt(arg.trim());
        view.getModel().setEntryCurrentRowIndex(screen.entry, row);
        EntryGrid grid = view.getControl(screen.entry);
        for (RowClickEventListener listener : grid.getRowClickListeners()) {
            listener.entryRowClick(new RowClickEvent(row));
        }
    }

    /** An operation: the plugins may cancel it; otherwise the host does its own part of the standard ones. */
    private void operate(String key) {
        // A copy of the selection, so changes to the args' rows leave selectedRows as it was.
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.addAll(selectedRows);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(key), selected);
        // Every plugin of the view is asked, even after one has cancelled. The cancel flag is read
        // once, after all of them.
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.beforeDoOperation(args);
        }
        if (args.isCancel()) {
            out.println("  operation " + key + " cancelled");
            return;
        }
        // refresh reloads the list, newentry adds a row and makes it current, and deleteentry
        // removes the current row. Any other key does nothing once the plugins have been asked.
        if ("refresh".equals(key) && billList != null) {
            load();
        } else if ("newentry".equals(key) && screen.entry != null) {
            int row = view.getModel().createNewEntryRow(screen.entry);
            view.getModel().setEntryCurrentRowIndex(screen.entry, row);
        } else if ("deleteentry".equals(key) && screen.entry != null) {
            int row = view.getModel().getEntryCurrentRowIndex(screen.entry);
            // A negative index means no current row, so nothing is deleted.
            if (row >= 0) {
                ((FormDataModel) view.getModel()).deleteEntryRow(screen.entry, row);
            }
        }
    }

    private void click(String key) {
        // A button runs its operation key if it has one. Any other key goes as an item click to
        // every toolbar of the view, whichever toolbar holds it.
        Control control = view.getControl(key);
        if (control instanceof Button) {
            String operationKey = ((Button) control).getOperationKey();
            if (operationKey != null) {
                operate(operationKey);
            }
            return;
        }
        for (Control c : view.getControls().values()) {
            if (c instanceof Toolbar) {
                for (ItemClickListener listener : ((Toolbar) c).getItemClickListeners()) {
                    listener.itemClick(new ItemClickEvent(key));
                }
            }
        }
    }

    private void link(String field, int row) {
        // The clicked row is identified by its id from the last load.
        ListSelectedRow current = new ListSelectedRow(rows().get(row).getLong("id"));
        BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(current);
        HyperLinkClickArgs args = new HyperLinkClickArgs(field, event);
        // List plugins see the click first and may cancel it. The list's own hyperlink listeners
        // are told after them, whether or not it was cancelled.
        for (AbstractFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        }
        for (HyperLinkClickListener listener : billList.getHyperClickListeners()) {
            listener.hyperLinkClick(event);
        }
        if (!args.isCancel()) {
            // not taken over by a plugin: the host opens the row's own form
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(screen.formId);
            bill.setCustomParam("pkId", current.getPrimaryKeyValue());
            view.showForm(bill);
        }
    }

    private void close(String returnData) {
        // Searches from the newest form backwards and fires the newest one that has a callback not
        // yet closed. Forms opened without a callback, such as through showListPage, are passed
        // over.
        List<FormShowParameter> shown = view.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            FormShowParameter form = shown.get(i);
            if (form.getCloseCallBack() != null && !closedForms.contains(form)) {
                closedForms.add(form);
                form.getCloseCallBack().getPlugin()
                        .closedCallBack(new ClosedCallBackEvent(form.getCloseCallBack().getActionId(), returnData));
                return;
            }
        }
        // Reached when every shown form with a callback has already been closed.
        throw new IllegalStateException("no open form to close");
    }

    private void runInvokedOperations() {
        // The guard stops after 20 operations in one call, so plugins that invoke operations from
        // their own handlers cannot loop forever. Any left over run after the next action.
        for (int guard = 0; operationsRun < view.getInvokedOperations().size() && guard < 20; guard++) {
            String key = view.getInvokedOperations().get(operationsRun++);
            out.println("  invoked operation " + key);
            operate(key);
        }
    }

    /** The rows the list shows (last load). */
    public DynamicObjectCollection rows() {
        return billList.getData();
    }

    public RecordingView view() {
        return view;
    }

    public IDataModel model() {
        return view.getModel();
    }

    private void printNews() {
        List<RecordingView.Message> messages = view.getMessages();
        // Cursor loops: only entries added since the last print are written.
        for (; messagesShown < messages.size(); messagesShown++) {
            out.println("  " + messages.get(messagesShown));
        }
        List<FormShowParameter> forms = view.getShownForms();
        for (; formsShown < forms.size(); formsShown++) {
            FormShowParameter form = forms.get(formsShown);
            // A list is printed by its entity and a form by its form id, each with show type and
            // custom params.
            out.println("  opened " + (form instanceof ListShowParameter ? "list " + ((ListShowParameter) form).getBillFormId()
                    : "form " + form.getFormId()) + " " + form.getOpenStyle().getShowType() + " params " + form.getCustomParams());
        }
    }

    /** Prints what the screen shows now. */
    public void printScreen() {
        if (screen.list) {
            if (!filterValues.isEmpty()) {
                out.println("filter panel: " + text(filterValues));
            }
            DynamicObjectCollection rows = rows();
            out.println("rows: " + rows.size() + " of " + billList.getDataCount());
            // id is printed before the screen's fields, and each field name is trimmed.
            String[] fields = ("id," + screen.listFields).split(",");
            for (int i = 0; i < rows.size(); i++) {
                StringBuilder line = new StringBuilder("  [" + i + "]");
                for (String field : fields) {
                    line.append(' ').append(field.trim()).append('=').append(text(rows.get(i).get(field.trim())));
                }
                out.println(line);
            }
            return;
        }
        // Prints every property of the head entity, in the entity's own order.
        DynamicObject data = view.getModel().getDataEntity();
        StringBuilder values = new StringBuilder("values:");
        for (String name : data.getPropertyNames()) {
            values.append(' ').append(name).append('=').append(text(data.get(name)));
        }
        out.println(values);
        if (screen.entry != null) {
            DynamicObjectCollection entryRows = view.getModel().getEntryEntity(screen.entry);
            // The entry needs a grid control under the same key, since the locked rows are read
            // from it.
            out.println(screen.entry + ": " + entryRows.size() + " rows, locked " + ((EntryGrid) view.getControl(screen.entry)).getLockedRows());
            for (int i = 0; i < entryRows.size(); i++) {
                StringBuilder line = new StringBuilder("  [" + i + "]");
                for (String field : screen.entryFields) {
                    line.append(' ').append(field).append('=').append(text(entryRows.get(i).get(field)));
                }
                out.println(line);
            }
        }
        List<String> hidden = new ArrayList<>();
        // Only keys set to invisible are listed.
        view.getVisibility().forEach((key, visible) -> {
            if (!visible) {
                hidden.add(key);
            }
        });
        if (!hidden.isEmpty()) {
            out.println("hidden: " + hidden);
        }
        for (Control control : view.getControls().values()) {
            if (control instanceof HistogramChart) {
                HistogramChart chart = (HistogramChart) control;
                // Only the first x axis' categories are printed. Each series prints its name and
                // data.
                out.println(control.getKey() + ": x " + (chart.getXAxes().isEmpty() ? "[]" : chart.getXAxes().get(0).getCategorys()));
                for (BarSeries series : chart.getSeries()) {
                    out.println("  " + series.getName() + " " + Arrays.toString(series.getData()));
                }
            }
        }
    }

    /**
     * A date with a midnight time shows only yyyy-MM-dd. Maps and collections are printed
     * recursively with the same rules.
     */
    private static String text(Object value) {
        if (value instanceof Date) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return time.endsWith(" 00:00:00") ? time.substring(0, 10) : time;
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            // Base data prints its number when set, otherwise its id.
            return object.get("number") != null ? object.getString("number") : object.getString("id");
        }
        if (value instanceof Map) {
            StringBuilder map = new StringBuilder("{");
            ((Map<?, ?>) value).forEach((k, v) -> map.append(map.length() > 1 ? ", " : "").append(k).append('=').append(text(v)));
            return map.append('}').toString();
        }
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> items.add(text(v)));
            return items.toString();
        }
        return String.valueOf(value);
    }
}
