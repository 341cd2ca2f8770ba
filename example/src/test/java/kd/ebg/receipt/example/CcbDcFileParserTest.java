package kd.ebg.receipt.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;

import kd.ebg.receipt.common.framework.receipt.parse.FileParserRegister;
import kd.ebg.receipt.common.framework.receipt.parse.api.IFileInfo;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CCB_DC (008_util) holds only a file-name parser: the program finds it in its jar through FileParserRegister and reads a
 * CCB receipt file name with it.
 */
class CcbDcFileParserTest {

    @BeforeAll
    static void startProgram() {
        HostTestSupport.boot();
    }

    @Test
    void theRegisterReadsACcbReceiptFileName() {
        // The name is account_timestamp_receiptNo_amount.pdf. The date is the first eight digits
        // of the timestamp: 20240105093015 gives 2024-01-05.
        IFileInfo parsed = SpringContextUtil.getBean(FileParserRegister.class)
                .getFileInfo("CCB_DC", "44050149010900000123_20240105093015_R2024010500017_1500.25.pdf");

        assertEquals("44050149010900000123", parsed.getAccNo());
        assertEquals(LocalDate.of(2024, 1, 5), parsed.getDate());
        assertEquals("R2024010500017", parsed.getReceiptNo());
        assertEquals("1500.25", parsed.getAmount());
        assertEquals("CCB_DC", parsed.getBankVersion());
    }
}
