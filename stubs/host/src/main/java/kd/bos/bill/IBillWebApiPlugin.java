/** Stand-in for the host platform's web-API plug-in contract: the host hands API requests to doCustomService. */
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

public interface IBillWebApiPlugin {

    ApiResult doCustomService(WebApiContext ctx);

    ApiResult doCustomService(Map<String, Object> params);
}
