/*
 * Checks identification codes for one specific client name. For that client the code must equal
 * one of the configured datacenter IDs, and the answer is final; any other client is handed down
 * the chain.
 */
package kd.ebg.receipt.mservice.boot.handler.filter;

import java.util.List;
import java.util.Objects;

import kd.ebg.receipt.common.framework.properties.SystemPropertyConfig;
import kd.ebg.receipt.common.utils.StrUtil;

public class NextCloudIdentificationCodeHandler extends IdentificationCodeHandler{
    public NextCloudIdentificationCodeHandler(IdentificationCodeHandler next) {
        super(next);
    }

    @Override
    public boolean handleIdentificationCode(String customId, String clientName, String clientVersion,String identificationCode) {
        if ("金蝶下一代云ERP".equals(clientName)) {
            List<String> datacenterList = SystemPropertyConfig.getDatacenterList();
            // A missing or empty datacenter list makes this client's codes fail every time.
            if (Objects.nonNull(datacenterList) && !datacenterList.isEmpty()) {
                for (String datacenterId : datacenterList) {
                    if (StrUtil.equals(datacenterId, identificationCode)) {
                        return true;
                    }
                }
            }
            return false;
        }
        // Other clients fall through to the next handler, which in the chain built by build
        // accepts them.
        return super.handleIdentificationCode(customId, clientName, clientVersion, identificationCode);
    }
}
