package kd.ebg.receipt.mservice.api;

import kd.ebg.receipt.common.entity.biz.detail.DetailRequest;
import kd.ebg.receipt.common.entity.biz.detail.DetailResponse;

/**
 * 定义一些异步访问银行的方法。
 *
 */
public interface EBAsyncService {

	/**
	 * 查询流水
	 */
	DetailResponse detailAsync(DetailRequest request);
}
