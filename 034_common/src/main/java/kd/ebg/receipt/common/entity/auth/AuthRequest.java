package kd.ebg.receipt.common.entity.auth;

import kd.ebg.receipt.common.entity.api.EBBaseRequest;

/**
 * 银企登录认证请求对象
 */
public class AuthRequest extends EBBaseRequest {
}
