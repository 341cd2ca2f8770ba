/** Stand-in for the ZSB_OPA bank's open-platform SDK (com.czb.sap.sdk): the answer of an API call. */
package com.czb.sap.sdk.inf;

import java.util.Map;

/** resultcode (000000 = success), resultdesc and the answer's body. */
public class ApiRspData {

    private String resultcode;
    private String resultdesc;
    private Map<String, Object> body;

    public String getResultcode() {
        return resultcode;
    }

    public void setResultcode(String resultcode) {
        this.resultcode = resultcode;
    }

    public String getResultdesc() {
        return resultdesc;
    }

    public void setResultdesc(String resultdesc) {
        this.resultdesc = resultdesc;
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public void setBody(Map<String, Object> body) {
        this.body = body;
    }
}
