/*
 * Turns a bank's OFD statement file into a JSON record and a zip archive.
 * handOFDReconciliationFile drives the whole flow, and the order of its steps matters. It first
 * calls parseOFDStructuredData, which opens the OFD as a zip, reads the XML attachments under
 * Doc_0/Attachs/ and builds a Reconciliation with per-record details plus credit and debit counts
 * and sums. It then serializes that object with createJsonFile, moves the OFD and JSON into a
 * folder named after the OFD, and packs the folder through zip, toZip and the recursive compress.
 * Last, it deletes the leftover files. readJsonFile only reads a JSON file back and logs the
 * parsed object.
 */
package kd.ebg.receipt.common.utils.reconciliation;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.utils.FileCommonUtils;

import org.apache.commons.io.FileUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class OFDReconciliationUtils {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(OFDReconciliationUtils.class);

    /**
     * 读取OFD中的结构化内容，解析为对账单对象
     */
    public Reconciliation parseOFDStructuredData(String patchPath){
        List<ReconciliationRecord> reconciliationRecords = new ArrayList<>(16);
        Reconciliation reconciliation = new Reconciliation();
        // These counters and sums are declared outside the entry loop, so they accumulate across
        // every attachment entry, not per entry.
        int creditCount = 0;
        int debitCount = 0;
        BigDecimal creditCountAmount = BigDecimal.ZERO;
        BigDecimal debitCountAmount = BigDecimal.ZERO;
        // Only IOException is caught below; on that, the object is returned with whatever was
        // filled in so far, and the caller's details check decides whether to go on.
        try (ZipFile zipFile = new ZipFile(patchPath)){
            logger.info("开始解析OFD文件：{}",patchPath);
            Enumeration<? extends ZipEntry> e = zipFile.getEntries();
            while(e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                // Directory entries and the Attachments.xml index are skipped; only data
                // attachments are parsed.
                if (entry.isDirectory()||entry.getName().endsWith("Attachments.xml")){
                    continue;
                }
                // Entries outside Doc_0/Attachs/ are ignored entirely.
                if (entry.getName().startsWith("Doc_0/Attachs/")){
                    String entryName = entry.getName();
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry),
                            "UTF-8"))){
                        String line;
                        StringBuilder xml = new StringBuilder();

                        // readLine drops line breaks, so the XML is rebuilt as one line with no
                        // separators between lines.
                        while ((line = br.readLine()) != null) {
                            xml.append(line);
                        }
                        // 解析xml
                        Document document = JDomUtils.str2DocGBK(xml.toString().replace("encoding=\"UTF-8\"", "encoding=\"gbk\""));
                        Element rootElement = document.getRootElement();
                        // Top-level children are looked up in the root's "bker" namespace. Each
                        // detail element below uses its own namespace instead.
                        Namespace bker = rootElement.getNamespace("bker");
                        List<Element> information = rootElement.getChildren("InformationOfReconcileDetailsTuple",bker);
                        // 对账账号外层标签内容输出
                        String accNo = rootElement.getChild("CustomerSettlementBankAccount",bker).getTextTrim();
                        // 统计总记录数
                        int count = information.size();
                        // Every detail child must have all the tags read below; any absent one
                        // stops the parse with a NullPointerException.
                        for (Element element : information) {
                            Namespace inforBker = element.getNamespace();
                            // 记账日期
                            String transDate = element.getChild("DateOfBookkeeping", inforBker).getTextTrim();
                            // 交易备注
                            String remark = element.getChild("NotesOfBankElectronicReceipt", inforBker)
                                    .getTextTrim();
                            // 收付标识
                            String cdFlag = element.getChild("IdentificationOfCreditOrDebit",inforBker).getTextTrim();
                            // 交易金额
                            String transactionAmount = element.getChild("TransactionAmount", inforBker)
                                    .getTextTrim();
                            // 账户余额
                            String accountBalance = element.getChild("AccountBalance", inforBker)
                                    .getTextTrim();
                            // 币种单位
                            String currency = element.getChild("AccountBalance", inforBker)
                                    .getAttributeValue("unitRef");
                            // 对方账号
                            String accountOfCounterparty = element.getChild("AccountOfCounterparty", inforBker)
                                    .getTextTrim();
                            // 对方户名
                            String nameOfCounterparty = element.getChild("NameOfCounterparty", inforBker)
                                    .getTextTrim();
                            // 交易时间
                            String timeOfBookkeeping = element.getChild("TimeOfBookkeeping", inforBker)
                                    .getTextTrim();
                            // 流水号
                            String journalAccountOfBookkeeping = element.getChild("JournalAccountOfBookkeeping", inforBker)
                                    .getTextTrim();
                            // 凭证号
                            String numberOfSourceDocument = element.getChild("NumberOfSourceDocument", inforBker)
                                    .getTextTrim();
                            // 交易业务
                            String typesOfBusinessProducts = element.getChild("TypesOfBusinessProducts", inforBker)
                                    .getTextTrim();
                            // 凭证类型
                            String typeOfSourceDocument = element.getChild("TypeOfSourceDocument", inforBker)
                                    .getTextTrim();
                            // 收付标识
                            String identificationOfCreditOrDebit = element.getChild("IdentificationOfCreditOrDebit", inforBker)
                                    .getTextTrim();
                            // 账户余额借贷方向
                            String debitOrCreditOfBalance = element.getChild("DebitOrCreditOfBalance", inforBker)
                                    .getTextTrim();
                            // 交易码
                            String transactionCode = element.getChild("TransactionCode", inforBker)
                                    .getTextTrim();
                            // 柜员号
                            String bookkeeper = element.getChild("Bookkeeper", inforBker)
                                    .getTextTrim();
                            // 业务摘要
                            String otherAccountingInformation = element.getChild("OtherAccountingInformation", inforBker)
                                    .getTextTrim();
                            // 电子回执单号
                            String numberOfBankElectronicReceipt = element.getChild("NumberOfBankElectronicReceipt", inforBker)
                                    .getTextTrim();

                            ReconciliationRecord detail = new ReconciliationRecord();
                            // 对方帐号
                            detail.setOppAccNo(accountOfCounterparty);
                            // 对方户名
                            detail.setOppAccName(nameOfCounterparty);
                            // 对账单账号
                            detail.setAccNo(accNo);
                            // 币种单位
                            detail.setCurrency(currency);

                            // A record with an empty amount is still kept and counted, with an
                            // amount of zero.
                            BigDecimal transBigAmount=BigDecimal.ZERO;
                            if(!StringUtils.isEmpty(transactionAmount)){
                                // Amounts are rounded half up to two decimals, so "12.345" becomes
                                // 12.35. A non-numeric string throws NumberFormatException, which
                                // is not caught here.
                                transBigAmount = new BigDecimal(transactionAmount).setScale(2,BigDecimal.ROUND_HALF_UP);
                            }else{
                                logger.info("{}-流水号为：{}-记录中没有交易金额-ofd文件内容：\n{}",detail.getAccNo(),journalAccountOfBookkeeping,xml.toString());
                            }
                            // 交易金额
                            detail.setTransactionAmount(transBigAmount);

                            // 交易日期
                            detail.setTransDate(transDate);
                            // 交易时间
                            detail.setTransTime(transDate+" "+timeOfBookkeeping);
                            // 交易业务
                            detail.setTypesOfBusinessProducts(typesOfBusinessProducts);
                            // 凭证类型
                            detail.setTypeOfSourceDocument(typeOfSourceDocument);
                            // 凭证号
                            detail.setNumberOfSourceDocument(numberOfSourceDocument);
                            // 交易流水号
                            detail.setJournalAccountOfBookkeeping(journalAccountOfBookkeeping);
                            // 收付标识
                            detail.setIdentificationOfCreditOrDebit(identificationOfCreditOrDebit);
                            // 账户余额借贷方向
                            detail.setDebitOrCreditOfBalance(debitOrCreditOfBalance);
                            // 账户余额
                            detail.setAccountBalance(accountBalance);
                            // 交易码
                            detail.setTransactionCode(transactionCode);
                            // 柜员号
                            detail.setBookkeeper(bookkeeper);
                            // 业务摘要
                            detail.setOtherAccountingInformation(otherAccountingInformation);
                            // 电子回执单号
                            detail.setNumberOfBankElectronicReceipt(numberOfBankElectronicReceipt);
                            // Only the flag "0" counts as debit; any other value, including an
                            // empty one, counts as credit. For example, the flags "0", "1" and ""
                            // give one debit and two credits.
                            if (Objects.equals(cdFlag, "0")) {
                                debitCount++;
                                // Each running sum is re-scaled to two decimals after every
                                // addition.
                                debitCountAmount = debitCountAmount.add(transBigAmount).setScale(2,BigDecimal.ROUND_HALF_UP);
                            } else {
                                creditCount++;
                                creditCountAmount = creditCountAmount.add(transBigAmount).setScale(2,BigDecimal.ROUND_HALF_UP);
                            }

                            // Missing counterparty data is only logged; the record is still added.
                            if(StringUtils.isEmpty(detail.getOppAccNo())||StringUtils.isEmpty(detail.getOppAccName())){
                                logger.info("银行ofd文件中不包含对方账户信息-账户：{}-文件名：{}-ofd文件内容：\n{}",detail.getAccNo(),entryName,xml.toString());
                            }
                            detail.setNote(remark);
                            // The record list is shared across all attachment entries, so records
                            // from several attachments end up in one list.
                            reconciliationRecords.add(detail);
                        }
                        logger.info("光大银行OFD回写回单记录---{}", JSONObject.toJSONString(reconciliationRecords));
                        logger.info("总笔数：{} 贷方笔数：{} 借方笔数：{} 贷方金额：{} 借方金额：{}", count, creditCount,
                                debitCount, creditCountAmount.toPlainString(),
                                debitCountAmount.toPlainString());
                        // 放入 reconciliation 对象
                        reconciliation.setAccNo(accNo);
                        reconciliation.setCreditCount(creditCount);
                        reconciliation.setDebitCount(debitCount);
                        reconciliation.setCreditCountAmount(creditCountAmount);
                        reconciliation.setDebitCountAmount(debitCountAmount);
                        // The total is credit plus debit count, which equals the number of records
                        // added, since each record increments exactly one of them.
                        reconciliation.setTotal(creditCount+debitCount);
                        reconciliation.setDetails(reconciliationRecords);
                    }


                }
            }
        } catch (IOException exception) {
            logger.info("OFD解析报错,error:{}",exception.getMessage());
            logger.error("OFD解析报错,error",exception);
        }
        return reconciliation;
    }

    /**
     * 将业务字符串数据写入到 json
     * @param jsonString 业务对象的字符串
     * @return 写入成功返回true，发生异常返回false
     */
    public static boolean createJsonFile(String jsonString, String filePath, String fileName) {
        // Any exception, from path lookup through writing, is logged and turns the result into
        // false; nothing is thrown to the caller.
        boolean flag = true;
        String fullPath = filePath + File.separator + fileName;
        try {
            File file = FileCommonUtils.getFileByPath(fullPath);
            // 判断文件夹是否存在，不存在则创建
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // An existing file of the same name is replaced, not appended to.
            if (file.exists()) {
                // 文件存在，则先删除
                boolean isDelete = file.delete();
                logger.info("文件名：{}-是否删除：{}", file.getName(), isDelete);
            }
            // 创建文件
            boolean isCreate = file.createNewFile();
            logger.info("文件名：{}-是否创建：{}", file.getName(), isCreate);
            // 往文件里面写东西
            jsonString = JsonFormatTool.formatJson(jsonString);
            // The JSON is written as UTF-8 regardless of the platform's default charset.
            try (Writer write = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                write.write(jsonString);
                write.flush();
            }
        } catch (Exception e) {
            flag = false;
            logger.error("createJsonFile-异常：",e);
        }
        return flag;
    }

    /**
     * 读取指定文件的json文件内容
     * @param filePath 绝对路径+文件名
     */
    public static void readJsonFile(String filePath) {
        // The parsed object is only logged and then discarded; read or parse failures are logged,
        // not thrown.
        File file = FileCommonUtils.getFileByPath(filePath);
        try {
            String jsonString = FileUtils.readFileToString(file, "UTF-8");
            logger.info("读取到的json文件内容:{}", jsonString);
            Reconciliation reconciliation = JSONObject.parseObject(jsonString, Reconciliation.class);
            logger.info("转换对象成功:{}", reconciliation.toString());
        } catch (Exception e) {
            logger.error("文件：" + filePath + "读取失败", e);
        }
    }

    /**
     * 创建zip包
     * @param filePath 要打包的文件或文件夹路径
     * @param zipFilePath 生成的zip的文件路径
     */
    public static void zip(String filePath, String zipFilePath){
        logger.info("文件路径："+filePath + "zip文件路径："+zipFilePath);
        // Errors are logged and rethrown, so a caller can tell if the zip failed; an empty
        // or partial zip may still be left behind.
        try (FileOutputStream fos1 = new FileOutputStream(FileCommonUtils.getFileByPath(zipFilePath))) {
            // KeepDirStructure is false, so the contents of a folder are written flat at the root
            // of the zip.
            toZip(filePath, fos1, false);
        } catch (Exception e) {
            logger.info("打包文件错误，错误文件路径：" + filePath + ", 错误原因:" + e.toString());
            // Failures are wrapped in RuntimeException, so handOFDReconciliationFile aborts before
            // its delete steps.
            throw new RuntimeException(e);
        }
    }


    /**
     * @Description: zip打包
     * @param srcDir 指目: 所要压缩的源文件路劲(可以是文件夹也可以是文件)
     * @param out 压缩文件输出流的路径
     * @param KeepDirStructure 是否保留原来的目录结构<br>
     *            true:保留目录结构;<br>
     *            false:所有文件跑到压缩包根目录下(注意：不保留目录结构可能会出现同名文件,会压缩失败);<br>
     */
    public static void toZip(String srcDir, OutputStream out, boolean KeepDirStructure) throws RuntimeException {


        // Closing the ZipOutputStream also closes the stream passed in, which the caller's try
        // block then closes again.
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            //进行编码转换
            File sourceFile = FileCommonUtils.getFileByPath(srcDir);
            String fileName = new String(sourceFile.getName().getBytes("UTF-8"), "UTF-8");
            // A missing source is only logged; the output still receives a valid but empty zip.
            if (sourceFile.exists() == false) {
                logger.info("文件不存在，The file is not exists.");
            } else {
                compress(sourceFile, zos, fileName, KeepDirStructure);
            }
        } catch (Exception e) {
            throw new RuntimeException("zip error from ZipUtils", e);
        }
    }

    /** 递归压缩方法 */
    private static void compress(File sourceFile, ZipOutputStream zos,
                                 String name, boolean keepDirStructure) throws Exception {
        // Recurses depth-first. A file becomes one entry under the given name, and a directory
        // passes a built name down for each child.
        byte[] buf = new byte[2048];
        // Entry names are written in UTF-8, so non-ASCII file names keep their characters.
        zos.setEncoding("UTF-8");
        if (sourceFile.isFile()) {
            // 压缩单个文件
            zos.putNextEntry(new ZipEntry(name));
            int len;
            try (FileInputStream in = new FileInputStream(sourceFile)){
                while ((len = in.read(buf)) != -1) {
                    zos.write(buf, 0, len);
                }
            }
        } else {
            File[] listFiles = sourceFile.listFiles();
            // listFiles returns null for unreadable folders; both null and empty are treated as an
            // empty folder.
            if (listFiles == null || listFiles.length == 0) {
                // 需要保留原来的文件结构时,需要对空文件夹进行处理
                if (keepDirStructure) {
                    // 空文件夹的处理
                    zos.putNextEntry(new ZipEntry(name + "/"));
                    // 没有文件，不需要文件的copy
                }
            } else {
                //进行编码转换
                for (File file : listFiles) {
                    String newName = "";
                    String fileName = new String(file.getName().getBytes("UTF-8"), "UTF-8");
                    // For folder a holding x.json and sub/b.ofd, true gives the entries "a/x.json"
                    // and "a/sub/b.ofd", while false gives "x.json" and "b.ofd". With false, two
                    // files of the same name in different subfolders collide in the zip.
                    if (keepDirStructure) {
                        // 保留原来的文件结构
                        // 需要注意的是文件夹名后面也需要"/"
                        newName = name + "/" + fileName;
                    } else {
                        newName = fileName;
                    }
                    compress(file, zos, newName, keepDirStructure);
                }
            }
        }
    }

    /**
     * 处理OFD文件，将其转为json string，并且生成zip文件
     *
     * @param ofdFileName ofd文件名
     * @param accNo ofd文件的账号
     * @param transDate ofd文件的交易日期
     * @return String zip文件名
     */
    public static String handOFDReconciliationFile(String ofdFileName, String accNo, LocalDate transDate) {
        // An instance is created only because parseOFDStructuredData is an instance method.
        OFDReconciliationUtils ofdConvertUtils = new OFDReconciliationUtils();
        // 交易日期的字符串
        String transDateStr = LocalDateUtil.formatDate(transDate);
        // json文件名
        String jsonFileName = new StringBuilder(accNo).append('_').append(transDateStr).append(ID.genStringId()).append("_Reconciliation.json").toString();
        // 银行版本id
        String bankVersion = EBContext.getContext().getBankVersionID();
        // 路径
        String bakFilePath = FileStorageUtil.getReconciliationFileBakPathByAccNoAndDate(bankVersion, accNo, transDateStr);
        String ofdFilePath = bakFilePath + File.separator + ofdFileName;

        // 解析ofd文件
        Reconciliation reconciliation = ofdConvertUtils.parseOFDStructuredData(ofdFilePath);
        reconciliation.setCustomNo(EBContext.getContext().getCustomID());
        // An OFD with no parsed records stops the flow with ReceiptException before any file is
        // written or moved.
        if(reconciliation.getDetails().isEmpty()){
            throw new ReceiptException(ResManager.loadKDString("无对账单记录", "OFDReconciliationUtils_3", "ebg-receipt-common", new Object[0]));
        }

        // 将业务字符串数据写入到 json
        String jsonStr = JSONObject.toJSONString(reconciliation);
        // The boolean result is ignored, so the flow continues to the move steps even if the JSON
        // could not be written.
        OFDReconciliationUtils.createJsonFile(jsonStr, bakFilePath, jsonFileName);
        // 将ofd文件和json文件移入同名文件夹后一起压缩，并且删除
        String ofdName = ofdFileName.replace(".ofd", "");
        String saveFilePath = bakFilePath + File.separator + ofdName;
        File saveFile = FileCommonUtils.getFileByPath(saveFilePath);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }
        // 将原始的OFD文件移动到新建的文件夹
        File ofdFile = FileCommonUtils.getFileByPath(ofdFilePath);
        // The OFD and JSON must be moved into the folder before zipping, because only that
        // folder's contents go into the archive.
        FileCommonUtils.moveFile(ofdFile,saveFilePath, ofdFileName);
        // 解析生成的json文件也移动到文件夹
        File jsonFile = FileCommonUtils.getFileByPath(bakFilePath + File.separator + jsonFileName);
        FileCommonUtils.moveFile(jsonFile,saveFilePath, jsonFileName);
        // 压缩该文件夹
        String zipName = accNo+'_'+transDateStr+ofdName+"_Reconciliation.zip";
        String zipPath = bakFilePath + File.separator +zipName;
        // Because zip flattens the folder, the archive holds the OFD and JSON at its root.
        OFDReconciliationUtils.zip(saveFilePath, zipPath);

        // 删除无用的文件
        boolean isDelete = ofdFile.delete();
        logger.info("文件名：{}-是否删除：{}", ofdFile.getName(), isDelete);
        isDelete = jsonFile.delete();
        logger.info("文件名：{}-是否删除：{}", jsonFile.getName(), isDelete);
        // 删除文件夹下的所有文件
        File zipFile = FileCommonUtils.getFileByPath(saveFilePath);
        // Only the folder's direct files are deleted; the emptied folder itself is left in place.
        if (zipFile.exists()) {
            File[] files = zipFile.listFiles();
            for (File file : files) {
                isDelete = file.delete();
                logger.info("文件名：{}-是否删除：{}", file.getName(), isDelete);
            }
        }
        // Only the zip's file name is returned; the file itself lies in the backup folder computed
        // above.
        return zipName;
    }
}
