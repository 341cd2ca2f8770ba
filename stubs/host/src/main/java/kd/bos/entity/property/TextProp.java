/** Stand-in for the host platform's text field property. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class TextProp extends FieldProp {

    private LocaleString displayName;
    private boolean password;
    private boolean dbIgnore;
    private String alias;

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
