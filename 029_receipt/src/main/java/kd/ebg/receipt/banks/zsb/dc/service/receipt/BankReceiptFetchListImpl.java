/*
 * Builds the list of electronic receipt files for one download task through the bank's
 * host-to-host XML interface. doBiz loads the task, then pages through a transaction-detail query
 * to collect detail file names. It reads those files, either over SFTP or by downloading them
 * through BankReceiptApiUtil into a local backup folder, and pulls a serial number out of each
 * data row. It then sends one receipt query per serial number to get a receipt file name. Every
 * request is a GBK XML message behind a fixed-width length prefix, and each response has its text
 * before the first '<' cut off before parsing.
 */
package kd.ebg.receipt.banks.zsb.dc.service.receipt;

import com.jcraft.jsch.ChannelSftp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.banks.zsb.dc.service.receipt.api.ZsbBankReceiptRequestImpl;
import kd.ebg.receipt.business.receipt.atom.AbstractBankReceiptHandleImpl;
import kd.ebg.receipt.business.receipt.atom.IBankReceipt;
import kd.ebg.receipt.business.receipt.atom.IBankReceiptHandle;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptRequest;
import kd.ebg.receipt.business.receipt.bank.frontProxy.BankReceiptResponseEB;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleRequest;
import kd.ebg.receipt.business.receipt.bank.task.BankReceiptHandleResponseEB;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.business.receipt.utils.BankReceiptApiUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.Sequence;
import kd.ebg.receipt.common.framework.context.EBContext;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.JDomUtils;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.framework.services.receipt.DownloadListDetailService;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.framework.utils.LocalDateUtil;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Acts as a task-handle step. match decides whether a task is handled, and doBiz returns one
 * DownloadListDetail per receipt file the bank names for the task's account and transaction date.
 */
public class BankReceiptFetchListImpl extends AbstractBankReceiptHandleImpl implements IBankReceiptHandle {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BankReceiptFetchListImpl.class);
	/**
	 * Filled from the Spring context by init. Both fields are null until init has run, so doBiz
	 * calls init before it touches the task service.
	 */
	public DownloadListDetailService downloadListDetailService;
	public DownloadTaskService downloadTaskService;

	public void init(BankReceiptHandleRequest request) {
		downloadListDetailService = SpringContextUtil.getBean(DownloadListDetailService.class);
		downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
	}

	/**
	 * Accepts only non-null requests whose task status equals TaskStatus.PROCESSING. A null
	 * request or a null status is rejected before any comparison.
	 */
	@Override
	public boolean match(BankReceiptHandleRequest request) {
        // 只处理状态为处理中的任务
        if (request == null)
            return false;
        Integer status = request.getTaskStatus();
        if (status == null)
            return false;

        if (status != TaskStatus.PROCESSING.getId())
            return false;

		return true;
	}

	/**
	 * The steps run in a fixed order: detail file names, then serial numbers read from those
	 * files, then receipt file names for those numbers. Each step needs the output of the one
	 * before it.
	 */
	@Override
	public BankReceiptHandleResponseEB doBiz(BankReceiptHandleRequest bankReceiptHandleRequest) {
		init(bankReceiptHandleRequest);
		long taskId = bankReceiptHandleRequest.getTaskId();
		DownloadListTask task = downloadTaskService.findById(taskId);
		List<DownloadListDetail> result = new ArrayList<>(16);
		String accNo = task.getAccNo();
		LocalDate transDate = task.getTransDate();
		String bankLogin = EBContext.getContext().getBankLoginID();
		// Any failure inside this block is logged and rethrown as a single "获取回单列表失败"
		// ReceiptException with the original exception as its cause. That includes the empty-list
		// exceptions thrown here.
		try {
			BankFtpProperties ftpProperties = EBConfigBuilder.getInstance()
                    .buildConfig(BankFtpProperties.class, bankLogin);

            logger.info("获取电子回单请求信息：\n accNo = " + accNo + " and transDate = " + transDate + "\n");
            logger.info("获取交易明细");
			// Starts paging at page 1 with an empty totalfilename. Later pages receive the
			// totalfilename returned by the bank.
			List<String> detailFileNames = getDetails(accNo, transDate, 1, "");
            logger.info("交易明细文件名：" + detailFileNames.toString());
            if (detailFileNames.size() == 0) {
                throw new ReceiptException(ResManager.loadKDString("本次任务获取的交易明细文件列表为空",
                        "BankReceiptFetchListImpl_0", "ebg-receipt-banks-zsb-dc", new Object[]{}));
			}
            logger.info("获取回单号");
            // ftpProperties decides how the detail files are fetched: "sftp" or "bank_login".
            List<String> receiptNos = getReceiptNo(detailFileNames, ftpProperties, accNo, transDate);
			// 通过回单号获取回单
            logger.info("获取回单");
            List<String> receiptNames = getReceipts(accNo, transDate, receiptNos);
			String date = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            if (receiptNames == null || receiptNames.size() == 0) {
                throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空",
                        "BankReceiptFetchListImpl_1", "ebg-receipt-banks-zsb-dc", new Object[]{}));
			}
			for (String receiptName : receiptNames) {
				DownloadListDetail downloadListDetail = new DownloadListDetail();
				downloadListDetail.setFileLink(receiptName);
				// The stored name is accNo-yyyyMMdd-receiptFileName, while the link keeps the bare
				// receipt file name the bank returned.
				downloadListDetail.setFileName(accNo + "-" + date + "-" + receiptName);
				result.add(downloadListDetail);
			}
		} catch (Exception e) {
            logger.error(e.getMessage());
            throw new ReceiptException(ResManager.loadKDString("获取回单列表失败", "BankReceiptFetchListImpl_2",
					"ebg-receipt-banks-zsb-dc", new Object[] {}), e);
		}
        if (result.size() == 0) {
            throw new ReceiptException(ResManager.loadKDString("本次任务获取的回单文件列表为空",
                    "BankReceiptFetchListImpl_1", "ebg-receipt-banks-zsb-dc", new Object[]{}));
        }
		return BankReceiptHandleResponseEB.success(result);// 成功
	}

	/**
	 * Returns serial numbers in file order and then line order. For each detail file, the first
	 * line is taken as a '|'-separated header. The header column that starts with "serial_no"
	 * gives the index read from every later line. If no header column matches, index 0 is used.
	 */
	private List<String> getReceiptNo(List<String> detailFileNames, BankFtpProperties ftpProperties, String accNo,
			LocalDate transDate) {
        List<String> receiptNos = new ArrayList<>(16);
        String bakFilePath = FileStorageUtil.getFileBakPathByAccNoAndDate("ZSB_DC",
				accNo, LocalDateUtil.formatDate(transDate));
		// A new SFTP channel variable is created for each file and closed in the finally block, so
		// no connection outlives one file.
		for (String fileName : detailFileNames) {
            List<String> detailLines = new ArrayList<>(16);
			ChannelSftp sftp = null;
            try {
				// With any achieve way other than "sftp" or "bank_login", detailLines stays empty
				// and the get(0) below throws.
				if (ftpProperties.getReceiptAchieveWay().equals("sftp")) {
					if (SFTPUtils.getInstance().isAbort(sftp)) {
						sftp = SFTPUtils.getInstance().getSftp();
					}
					if (sftp == null) {
                        throw new ReceiptException(ResManager.loadKDString("SFTP连接失败",
                                "BankReceiptFetchListImpl_3", "ebg-receipt-banks-zsb-dc", new Object[]{}));
					} else {
						String ftpPath = ftpProperties.getFtpPath();
						ftpPath = EBGStringUtils.isEmpty(ftpPath) ? "/" : ftpPath;
						logger.info("浙商银行-sftp目录：{}", ftpPath);
						Vector<ChannelSftp.LsEntry> ftpFiles = sftp.ls(ftpPath);
                        logger.info("浙商银行-sftp目录:{}-下文件数：{}-当前时间：{}-待查找的文件名：{}", ftpPath, ftpFiles.size(),
                                LocalDateTime.now(), fileName);
						if (ftpFiles != null && ftpFiles.size() > 0) {
							for (ChannelSftp.LsEntry lsEntry : ftpFiles) {
								// Matching by substring means any entry whose name contains
								// fileName is read. The lines of all matching entries are added to
								// the same list, in listing order.
								if (Objects.equals(lsEntry.getFilename(), fileName) || lsEntry
										.getFilename().contains(fileName)) {
									sftp.cd(ftpPath);
                                    logger.info("浙商银行-切换到sftp目录:{}-下文件名：{}", ftpPath, lsEntry.getFilename());
                                    // The bank files are read as GBK text, line by line.
                                    InputStream retrieveFileStream = sftp.get(lsEntry.getFilename());
                                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
											retrieveFileStream, "GBK"));
									String tempString;
									while ((tempString = bufferedReader.readLine()) != null) {
										detailLines.add(tempString);
									}
								}
							}
						}
					}
				} else if (ftpProperties.getReceiptAchieveWay().equals("bank_login")) {
					// 通过反查列表获取文件名
                    List<String> filenames = getFilenames(fileName, accNo, transDate);
                    for (String filename : filenames) {
						// 通过反查后的文件名下载文件
						boolean flag = downloadByFileName(filename, accNo, transDate);
						if (flag) {
                            // Reads the downloaded copy from the backup folder for this account
                            // and date. A missing file is treated the same as a failed download.
                            File file = FileCommonUtils.getFileByPath(bakFilePath + File.separator + fileName);
                            if (file.exists()) {
                                try (InputStream retrieveFileStream = new FileInputStream(file);
                                     BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                                             retrieveFileStream, "GBK"));) {
                                    String tempString;
                                    while ((tempString = bufferedReader.readLine()) != null) {
                                        detailLines.add(tempString);
                                    }
                                    // The local copy is deleted once its lines have been read. The
                                    // result of the delete is only logged.
                                    boolean isDelete = file.delete();
									logger.info("文件名：{}-删除：{}", file.getName(), isDelete);
								}
							} else {
                                throw new ReceiptException(ResManager.loadKDString("回单号文件下载失败",
                                        "BankReceiptFetchListImpl_4", "ebg-receipt-banks-zsb-dc", new Object[]{}));
                            }
                        } else {
                            throw new ReceiptException(ResManager.loadKDString("回单号文件下载失败",
                                    "BankReceiptFetchListImpl_4", "ebg-receipt-banks-zsb-dc", new Object[]{}));
                        }
                    }
				}
            } catch (Exception e) {
                // Each failure in fetching or reading, including the SFTP connection error above,
                // ends processing of all files with a ReceiptException.
                logger.error("浙商银行-SFTP异常", e);
                throw new ReceiptException(e);
            } finally {
                SFTPUtils.getInstance().close(sftp);
			}
			// 解析明细内容获取回单号
            logger.info("文件内容：" + detailLines);
            // Expects at least the header line. Example: header "acno|serial_no|amt" gives index
            // 1, so the row "6222|R001|10.00" adds "R001".
            String title = detailLines.get(0);
            String[] columns = title.split("\\|");
            int index = 0;
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].startsWith("serial_no")) {
                    index = i;
                    break;
                }
            }
            for (int i = 1; i < detailLines.size(); i++) {
                String detailLine = detailLines.get(i);
				columns = detailLine.split("\\|");
				receiptNos.add(columns[index]);
            }
        }
        return receiptNos;
    }

    /**
     * Builds a fresh BankReceiptApiUtil for each call, scoped to the task's account and date.
     */
    private List<String> getFilenames(String orgFileName, String accNo, LocalDate transDate) {
        BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
        return bankReceiptApiUtil.getFileByName(orgFileName);
	}

	private boolean downloadByFileName(String orgFileName, String accNo, LocalDate transDate) {
		BankReceiptApiUtil bankReceiptApiUtil = new BankReceiptApiUtil(accNo, transDate);
		return bankReceiptApiUtil.downloadReceiptFile(orgFileName);
	}

	/**
	 * Sends one receipt query (tr_code 200120) per serial number. The returned names keep the
	 * order of receiptNos. An empty or null list returns an empty list without contacting the
	 * bank.
	 */
	private List<String> getReceipts(String accNo, LocalDate transDate, List<String> receiptNos) {
		List<String> fileNames = new ArrayList<>(16);
		String date = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		if (receiptNos == null || receiptNos.size() == 0) {
			return fileNames;
		}
		for (String receiptNo : receiptNos) {
			String request = packReceiptRequest(accNo, date, receiptNo);
            logger.info("回单下载-请求报文：\n" + request);
            IBankReceipt zsbBankReceiptRequest = new ZsbBankReceiptRequestImpl();
			BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder().requestStr(request).accNo(accNo)
					.transDate(transDate).build();
			BankReceiptResponseEB receiptResponseEB = zsbBankReceiptRequest.doBiz(bankReceiptRequest);
			String response = receiptResponseEB.getData();
            logger.info("回单下载-响应报文：\n" + response);
            String fileName = parseReceiptResponse(response);
			fileNames.add(fileName);
		}
		return fileNames;
	}

	private String parseReceiptResponse(String response) {
		// Drops the length prefix so the text begins at the XML root.
		response = response.substring(response.indexOf("<"));
		Document document = JDomUtils.str2DocGBK(response);
		Element root = document.getRootElement();
		Element head = root.getChild("head");
		String succ_flag = head.getChildTextTrim("succ_flag");
		String ret_code = head.getChildTextTrim("ret_code");
		String ret_info = head.getChildTextTrim("ret_info");
		String ext_info = head.getChildTextTrim("ext_info");
		// Success requires succ_flag "0" and ret_code "0000" together. Any other pair throws with
		// all four head values in the message.
		if (!"0_0000".equals(succ_flag + "_" + ret_code)) {
            throw new ReceiptException(String.format(
                    ResManager.loadKDString("回单查询失败，原因：%1$s_%2$s,银行返回信息为：%3$s;银行返回附加信息为：%4$s",
                            "BankReceiptFetchListImpl_11", "ebg-receipt-banks-zsb-dc", new Object[]{}),
                    succ_flag, ret_code, ret_info, ext_info));
		}
		Element body = root.getChild("body");
		String fileLink = body.getChildTextTrim("file_name");
		return fileLink;
	}

	/**
	 * Queries one page of transaction details (tr_code 200112) and recurses for the next page
	 * until every record is counted. It returns the file name of each page in page order. A
	 * file_flag of "0" in the response means there is no file, and an empty list is returned.
	 */
	private List<String> getDetails(String accNo, LocalDate transDate, Integer pageNo, String totalFileName) {
		String date = transDate.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
		String request = packDetailRequest(accNo, date, pageNo, totalFileName);
        logger.info("交易明细获取-请求报文-{}-{}：page:{}-{}", accNo, transDate, pageNo, request);
		IBankReceipt zsbBankReceiptRequest = new ZsbBankReceiptRequestImpl();
		BankReceiptRequest bankReceiptRequest = BankReceiptRequest.builder().requestStr(request).accNo(accNo)
				.transDate(transDate).build();
		BankReceiptResponseEB receiptResponseEB = zsbBankReceiptRequest.doBiz(bankReceiptRequest);
		String response = receiptResponseEB.getData();
        logger.info("交易明细获取-响应报文-{}-{}：page:{}-{}", accNo, transDate, pageNo, response);
        response = response.substring(response.indexOf("<"));
        Document document = JDomUtils.str2DocGBK(response);
		Element root = document.getRootElement();
		Element head = root.getChild("head");
		String succ_flag = head.getChildTextTrim("succ_flag");
		String ret_code = head.getChildTextTrim("ret_code");
		String ret_info = head.getChildTextTrim("ret_info");
		String ext_info = head.getChildTextTrim("ext_info");
		String file_flag = head.getChildTextTrim("file_flag");
        List<String> fileNames = new ArrayList<>(16);
		if (!"0_0000".equals(succ_flag + "_" + ret_code)) {
			throw new ReceiptException(String.format(ResManager.loadKDString(
                    "交易明细查询失败，原因：%1$s_%2$s,银行返回信息为：%3$s;银行返回附加信息为：%4$s",
                    "BankReceiptFetchListImpl_10", "ebg-receipt-banks-zsb-dc", new Object[]{}), succ_flag, ret_code,
					ret_info, ext_info));
		}
		if ("0".equals(file_flag)) {
			return fileNames;
		}
		Element body = root.getChild("body");
		String totalfilename = body.getChildTextTrim("totalfilename");
		String recordNum = body.getChildTextTrim("record_num");
		String totalRecordNum = body.getChildTextTrim("total_record_num");
		String fileName = body.getChildTextTrim("file_name");
		fileNames.add(fileName);
		// 未取完全部记录时继续查询下一页
		if ((pageNo - 1) * 10 + Integer.parseInt(recordNum) != Integer.parseInt(totalRecordNum)) {
			// Passes the totalfilename from this page into the next request.
			List<String> result = getDetails(accNo, transDate, pageNo + 1, totalfilename);
			fileNames.addAll(result);
		}
		return fileNames;
	}

	/**
	 * The detail request covers a single day, because the start and end dates are both transDate.
	 * It uses currency code "01" and sets isReceipt to "1".
	 */
	private String packDetailRequest(String accNo, String transDate, Integer pageNo, String totalFileName) {
		Element root = buildHead("200112", "1");
		Element body = JDomUtils.addChild(root, "body");
		JDomUtils.addChild(body, "acno", accNo);
		JDomUtils.addChild(body, "cur_code", "01");
		JDomUtils.addChild(body, "start_date", transDate);
		JDomUtils.addChild(body, "end_date", transDate);
		JDomUtils.addChild(body, "pageno", pageNo + "");
		JDomUtils.addChild(body, "isReceipt", "1");
		JDomUtils.addChild(body, "totalfilename", totalFileName);
		String xmlStr = root2StringWithoutXMLDeclaration(root, "GBK");
		xmlStr = buildCommonMsg(xmlStr);
		return xmlStr;
	}

	/**
	 * Asks for the receipt of one transaction by its serial number on the given date.
	 */
	private String packReceiptRequest(String accNo, String transDate, String receiptNo) {
		Element root = buildHead("200120", "0");
		Element body = JDomUtils.addChild(root, "body");
		JDomUtils.addChild(body, "accno", accNo);
		JDomUtils.addChild(body, "date", transDate);
		JDomUtils.addChild(body, "query_type", "1");
		JDomUtils.addChild(body, "serial_no", receiptNo);
		String xmlStr = root2StringWithoutXMLDeclaration(root, "GBK");
		xmlStr = buildCommonMsg(xmlStr);
		return xmlStr;
	}

	/*
	 * 构建报文头结点，交易代码和标志位不同
	 */
	private static Element buildHead(String trCode, String fileFlag) {
		// Both request kinds share this head. cms_corp_no comes from the ZsbDcCommConfig bound to
		// the current bank login, and req_no is a newly generated sequence for each request.
		Element root = JDomUtils.createRoot("ap");
		Element head = JDomUtils.addChild(root, "head");
		JDomUtils.addChild(head, "tr_code", trCode);
		String bankLoginId = EBContext.getContext().getBankLoginID();
		JDomUtils.addChild(head, "cms_corp_no", EBConfigBuilder.getInstance()
				.buildConfig(ZsbDcCommConfig.class, bankLoginId).getCorpNo());
		JDomUtils.addChild(head, "user_no", "");
		JDomUtils.addChild(head, "org_code", "");
		JDomUtils.addChild(head, "serial_no", "");
		JDomUtils.addChild(head, "req_no", Sequence.genSequence() + "");
		// The date and time fields are both formatted from one Date instance, so they describe the
		// same moment.
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		JDomUtils.addChild(head, "tr_acdt", sdf.format(now));
		sdf = new SimpleDateFormat("HHmmss");
		JDomUtils.addChild(head, "tr_time", sdf.format(now));
		JDomUtils.addChild(head, "channel", "5");
		JDomUtils.addChild(head, "sign", "0");
		JDomUtils.addChild(head, "file_flag", fileFlag);
		JDomUtils.addChild(head, "reserved", "");
		return root;
	}

	/*
	 * XMLOutputter的output会写入编码到XML(不想要的)，此处通过outputString来构造一个不含编码的XML字符串
	 */
	private static String root2StringWithoutXMLDeclaration(Element root, String encoding) {
		// outputString on an Element writes only that element. setExpandEmptyElements writes empty
		// fields such as user_no as an open and close tag pair rather than a self-closing tag.
		XMLOutputter outputter = new XMLOutputter();
		outputter.setEncoding(encoding);
		outputter.setIndent("    ");
		outputter.setExpandEmptyElements(true);
		return outputter.outputString(root);
	}

	/**
	 * 构造报文字符串，此字符串为请求报文的body部分
	 */
	public static String buildCommonMsg(String xmlStr) {
		/* 获取报文头+报文体长度 */
		int length = getLength(xmlStr);
		// The length is the GBK byte count of the XML plus 2 for the "00" that follows. Example:
		// 300 bytes of XML gives "302", padded to 10 characters, then "00", then the XML. If the
		// byte count fails, the prefix value falls back to 2.
		StringBuilder buffer = new StringBuilder();
		/* 统一报文格式化 */
		String str = formatLen(Integer.toString(length + 2));
		buffer.append(str);
		buffer.append("00");
		buffer.append(xmlStr);
		return buffer.toString();
	}

	/**
	 * 获取报文头+报文体的长度
	 */
	private static int getLength(String msg) {
		try {
			// Counts bytes, not characters, because Chinese text takes more than one byte in GBK.
			return msg.getBytes("GBK").length;
		} catch (Exception e) {
            logger.info("获取报文头+报文体长度是出错，", e);
            return 0;
		}
	}

	private static String formatLen(String orgStr) {
		try {
			// Pads the length to a fixed 10-character field using spaces in GBK. An error gives an
			// empty prefix.
			return EBGStringUtils.formatLen(orgStr, 10, false, ' ', "GBK");
		} catch (Exception e) {
            logger.info("格式化字符串出错，", e);
            return "";
		}
	}

	public String getDeveloper() {
		return null;
	}

	public String getBizCode() {
		return "PAB_DC_BankReceiptFetchList";
	}

	public String getBizDesc() {
		return ResManager.loadKDString(
				"获取浙商银行直连版回单文件列表", "BankReceiptFetchListImpl_9",
				"ebg-receipt-banks-zsb-dc", new Object[] {});
	}

	/**
	 * Returns true unconditionally.
	 */
	public boolean isBreak() {
		return true;
	}
}
