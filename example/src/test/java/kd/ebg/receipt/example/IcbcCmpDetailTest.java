package kd.ebg.receipt.example;

import static kd.ebg.receipt.example.HostTestSupport.loginContext;
import static kd.ebg.receipt.example.HostTestSupport.loginWithAccount;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ebg.receipt.business.receipt.DetailMethod;
import kd.ebg.receipt.common.entity.EBHeader;
import kd.ebg.receipt.common.entity.biz.detail.DetailRequest;
import kd.ebg.receipt.common.entity.biz.detail.DetailRequestBody;
import kd.ebg.receipt.common.entity.biz.detail.DetailResponse;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.model.DetailInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.banks.common.ReceiptFolder;
import stubs.banks.icbc.IcbcCmpFrontEnd;

/**
 * The transaction-detail query (handler "detail") behind the licence check, DetailMethod, asks ICBC_CMP's
 * registered detail service (QHISD, paged by NextTag) of its stand-in for an account and dates.
 */
class IcbcCmpDetailTest {

    private static final String BANK = "ICBC_CMP";
    private static final String LOGIN = "ICBC_CMP_LOGIN_1";
    private static final String CIS = "020090001234567";
    private static final String ACC = "0200001009201234567";
    /**
     * The query asks from DAY_1 to DAY_2; a third file is put on the day after DAY_2.
     */
    private static final LocalDate DAY_1 = LocalDate.of(2024, 3, 4);
    private static final LocalDate DAY_2 = LocalDate.of(2024, 3, 5);

    @TempDir
    static Path bankFolder;
    private static IcbcCmpFrontEnd bank;

    @BeforeAll
    static void startProgramAndBank() {
        HostTestSupport.boot();
        ReceiptFolder folder = new ReceiptFolder(bankFolder);
        byte[] pdf = "%PDF-1.4".getBytes(StandardCharsets.US_ASCII);
        // more transactions than one page holds, over two days, and one day outside the asked range
        for (int i = 1; i <= IcbcCmpFrontEnd.PAGE_SIZE; i++) {
            // %03d pads i to three digits, so i = 1 gives "6001_1.00_D_6222999900001111_ACME.pdf",
            // the file the first detail is expected to match (debit 1.00, credit 0.00, that
            // account and ACME).
            folder.put(ACC, DAY_1, String.format("6%03d_%d.00_D_6222999900001111_ACME.pdf", i, i), pdf);
        }
        // The only credit ('C'), which the test expects as the detail at index PAGE_SIZE.
        folder.put(ACC, DAY_2, "7001_2500.50_C_6222999900002222_BETA.pdf", pdf);
        folder.put(ACC, DAY_2.plusDays(1), "8001_9.99_D.pdf", pdf);
        bank = IcbcCmpFrontEnd.start(0, bankFolder, CIS);
    }

    @AfterAll
    static void stopBank() {
        bank.close();
    }

    @BeforeEach
    void seed() {
        // Each test gets a new database, and the login rows must be written after this call so
        // that they go into it.
        HostTestSupport.freshDatabase();
        loginWithAccount(BANK, LOGIN, ACC, Map.of("ip", "127.0.0.1", "exchangePort", String.valueOf(bank.getPort()), "userID", CIS));
    }

    @Test
    void detailReturnsTheBanksTransactionsOfTheAccountAndDates() {
        EBContext ctx = loginContext(BANK, LOGIN);
        // The context is per thread; destroying it in finally keeps it from reaching later tests
        // on the same thread.
        EBContext.setContext(ctx);
        DetailResponse response;
        try {
            EBHeader header = new EBHeader();
            header.setAccNo(ACC);
            header.setCustomId(HostTestSupport.tenant());
            header.setBizType("detail");
            DetailRequestBody body = new DetailRequestBody();
            // BASIC_ISO_DATE gives yyyyMMdd, e.g. 20240304 for DAY_1.
            body.setStartDate(DAY_1.format(DateTimeFormatter.BASIC_ISO_DATE));
            body.setEndDate(DAY_2.format(DateTimeFormatter.BASIC_ISO_DATE));
            DetailRequest request = new DetailRequest();
            request.setHeader(header);
            request.setBody(body);
            response = new DetailMethod().executeClientRequest(request, ctx);
        } finally {
            EBContext.destroy();
        }

        @SuppressWarnings("unchecked")
        List<DetailInfo> details = response.getBody().getDetails();
        // PAGE_SIZE debits on DAY_1 plus the one credit on DAY_2; the file on the following day is
        // not counted.
        assertEquals(IcbcCmpFrontEnd.PAGE_SIZE + 1, details.size());
        DetailInfo first = details.get(0);
        assertEquals(new BigDecimal("1.00"), first.getDebitAmount());
        assertEquals(new BigDecimal("0.00"), first.getCreditAmount());
        assertEquals("6222999900001111", first.getOppAccNo());
        assertEquals("ACME", first.getOppAccName());
        assertEquals(DAY_1, first.getTransDate());
        assertEquals("CNY", first.getCurrency());
        // Index PAGE_SIZE is the last entry, so the DAY_2 credit is expected to come after every
        // DAY_1 debit.
        DetailInfo received = details.get(IcbcCmpFrontEnd.PAGE_SIZE);
        assertEquals(new BigDecimal("2500.50"), received.getCreditAmount());
        assertEquals("BETA", received.getOppAccName());
        assertEquals(DAY_2, received.getTransDate());
        assertEquals(List.of(DAY_1, DAY_2), details.stream().map(DetailInfo::getTransDate).distinct().collect(Collectors.toList()));
    }
}
