/*
 * Passes reads and writes of receipt summary records straight to ReceiptInfoRepository, adding no
 * logic of its own.
 */
package kd.ebg.receipt.common.framework.services.receipt;

import java.time.LocalDate;

import kd.ebg.receipt.common.model.receipt.EBCReceiptInfo;
import kd.ebg.receipt.common.model.repository.receipt.ReceiptInfoRepository;

import org.springframework.stereotype.Service;

/**
 * 回单汇总信息（receipt_info）服务：每个租户、银行版本、交易日一条，记录批次号、账号数、任务数和文件数
 */
@Service
public class EBCReceiptInfoService {

    private final ReceiptInfoRepository receiptInfoRepository;

    public EBCReceiptInfoService(ReceiptInfoRepository receiptInfoRepository) {
        this.receiptInfoRepository = receiptInfoRepository;
    }

    public EBCReceiptInfo findByCustomIdAndTransDateAndBankVersionId(String customId, LocalDate transDate, String bankVersionId) {
        // DownloadTaskService reads the same record through the repository to reuse its batch
        // number when no task carries one.
        return receiptInfoRepository.findByCustomIdAndTransDateAndBankVersionId(customId, transDate, bankVersionId);
    }

    /**
     * Callers choose between save and update; this class does no lookup to pick one for them.
     */
    public void save(EBCReceiptInfo receiptInfo) {
        receiptInfoRepository.save(receiptInfo);
    }

    public void update(EBCReceiptInfo receiptInfo) {
        receiptInfoRepository.update(receiptInfo);
    }
}
