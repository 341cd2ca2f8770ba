/** Stand-in for the host platform's form view: keeps the page state and records what the page shows and asks for. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * One open page: its show parameter, page cache, optional data model, controls (looked up by
 * lower-case key) and plugins. Notifications, opened forms, invoked operations and visibility
 * changes are recorded in order so that a program playing the host can show them.
 */
public class RecordingView implements IFormView {

    /** One notification shown on the page. */
    public static class Message {
        /** "tip", "error" or "success". */
        private final String kind;
        private final String text;

        Message(String kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return kind + ": " + text;
        }
    }

    private final FormShowParameter formShowParameter;
    private final PageCache pageCache = new PageCache();
    private final IDataModel model;
    private IFormView parentView;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visibility = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();

    /** model may be null for a page without one (a list). */
    public RecordingView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
    }

    /** Attaches a plugin: it gets this view and, when there is a model, hears its field changes. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        if (model != null) {
            model.addDataModelChangeListener(plugin);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /** Puts a control on the page. */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey().toLowerCase(Locale.ENGLISH), control);
    }

    public Map<String, Control> getControls() {
        return Collections.unmodifiableMap(controls);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /**
     * A key the page does not know is offered to the plugins (onGetControl), so they can supply
     * controls built at runtime; a supplied control is kept under that key.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String k = key.toLowerCase(Locale.ENGLISH);
        Control control = controls.get(k);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(k);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.onGetControl(args);
            }
            control = args.getControl();
            if (control != null) {
                controls.put(k, control);
            }
        }
        return (T) control;
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control control : list) {
            addControl(control);
        }
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type.isInstance(pageCache)) {
            return type.cast(pageCache);
        }
        if (model != null && type.isInstance(model)) {
            return type.cast(model);
        }
        return null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    /** The last visibility set for each key. */
    public Map<String, Boolean> getVisibility() {
        return Collections.unmodifiableMap(visibility);
    }

    @Override
    public void showTipNotification(String text) {
        messages.add(new Message("tip", text));
    }

    @Override
    public void showErrorNotification(String text) {
        messages.add(new Message("error", text));
    }

    @Override
    public void showSuccessNotification(String text) {
        messages.add(new Message("success", text));
    }

    public List<Message> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    /**
     * Only records the parameter here; the host opens the form and later calls the close callback.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return Collections.unmodifiableList(shownForms);
    }

    /**
     * Only records the key here; the host runs the operation.
     */
    @Override
    public void invokeOperation(String operateKey) {
        invokedOperations.add(operateKey);
    }

    public List<String> getInvokedOperations() {
        return Collections.unmodifiableList(invokedOperations);
    }
}
