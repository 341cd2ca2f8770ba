package kd.ebg.receipt.common.entity.biz.detail;

import kd.ebg.receipt.common.entity.EBBody;

/**
 * 交易明细查询响应体。
 */
public class DetailResponseBody extends EBBody {
}
