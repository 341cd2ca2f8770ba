package kd.ebg.receipt.common.entity.biz.detail;

import kd.ebg.receipt.common.entity.EBBody;

/**
 * 交易明细查询请求体。
 */
public class DetailRequestBody extends EBBody {
}
