/*
 * Contract for one bank business operation: executeClientRequest turns a typed request into a
 * typed response within an EBContext. register returns the text "{}" unless overridden.
 */
package kd.ebg.receipt.common.framework.biz;

import java.net.MalformedURLException;

import kd.ebg.receipt.common.entity.EBRequest;
import kd.ebg.receipt.common.entity.EBResponse;
import kd.ebg.receipt.common.framework.context.EBContext;

public interface EBServiceMethod<T extends EBRequest, F extends EBResponse> {

	/**
	 * @param request
	 * @param context
	 * @return
	 */
	F executeClientRequest(T request, EBContext context) throws MalformedURLException;

	boolean needCheckAccNo();

	//业务名
	String bizName();

	default String register() {
		return "{}";
	}
}
