/** Stand-in for the host platform's control metadata: describes a control that is built at runtime. */
package kd.bos.metadata.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp {

    private String key;
    private LocaleString name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The metadata that is sent to the page (see Container.addControls). */
    public abstract Map<String, Object> createControl();

    /** The runtime control this metadata describes. */
    public abstract Control buildRuntimeControl();

    protected Map<String, Object> putBase(Map<String, Object> map, String type) {
        map.put("type", type);
        map.put("key", key);
        map.put("name", name == null ? null : name.getLocaleValue());
        return map;
    }
}
