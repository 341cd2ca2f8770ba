/*
 * Each method receives the request, so an implementation can choose keys and algorithms per
 * request rather than once.
 */
package kd.ebg.receipt.common.front.api.biz;

import kd.ebg.receipt.common.entity.api.EBBaseRequest;
import kd.ebg.receipt.common.security.atomic.IEncrypt;
import kd.ebg.receipt.common.security.atomic.ISignature;

/**
 * 为一次请求提供数据加解密、请求验签和响应签名对象。
 */
public interface IEBSecurityProvider {

    IEncrypt getEncrypt(EBBaseRequest request);

    ISignature getSignature(EBBaseRequest request);

    ISignature getResponseSignature(EBBaseRequest request);
}
