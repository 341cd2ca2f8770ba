/*
 * Reads the bank's replies. parse checks the return code of an XML response and turns its Result
 * element into a flat map. fileDownloadAndParse checks the SFTP setting and calls ftpDownload,
 * which looks for the file with findFile and downloads it into a local backup folder. It then
 * calls parseFileContent, which reads the file as GBK, maps each line to a DetailInfo and deletes
 * the file afterwards. Failures on both paths surface as ReceiptException.
 */
package kd.ebg.receipt.banks.ynhtb.dc.service.receipt.utils;

import com.google.common.collect.Maps;
import com.jcraft.jsch.ChannelSftp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.core.utils.ErrorMsgUtil;
import kd.ebg.receipt.common.core.utils.StringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.bank.BankFtpProperties;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;
import kd.ebg.receipt.common.framework.receipt.util.EBConfigBuilder;
import kd.ebg.receipt.common.framework.receipt.util.FileStorageUtil;
import kd.ebg.receipt.common.framework.receipt.util.JDomExtUtils;
import kd.ebg.receipt.common.framework.receipt.util.SFTPUtils;
import kd.ebg.receipt.common.model.DetailInfo;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.FileCommonUtils;

import org.jdom.Element;

public class ResponseParser {
	private static EBGLogger logger = EBGLogger.getInstance().getLogger(ResponseParser.class);
	@SuppressWarnings("unchecked")
	public static Map<String,String> parse(String response){
		if(StringUtils.isEmpty(response)){
			throw new ReceiptException(ResManager.loadKDString("响应报文为空", "ResponseParser_0",
					"ebg-receipt-banks-ynhtb-dc", new Object[0]));
		}
		Map<String,String> map = Maps.newHashMapWithExpectedSize(16);
		// The response is decoded as GBK, whereas RequestPacker serialises requests as UTF-8.
		Element root = JDomExtUtils.str2DocGBK(response).getRootElement();
		Element rspData = JDomExtUtils.getChildElement(root, "RspData");
		Element reshead;
		// RspHead is accepted either directly under the root or inside RspData.
		if(rspData == null) {
			reshead = JDomExtUtils.getChildElement(root, "RspHead");
		}else {
			reshead = JDomExtUtils.getChildElement(rspData, "RspHead");
		}

		String rspCode = JDomExtUtils.getChildElement(reshead, "RspCode").getTextTrim();
		String rspMsg = JDomExtUtils.getChildElement(reshead, "RspMsg").getTextTrim();
		// Only 000000 counts as success; any other code is raised as ReceiptException together
		// with RspMsg.
		if(!"000000".equals(rspCode)){
			String msg = String.format(ResManager.loadKDString("调用红塔银行接口接收到银行返回的错误报文，返回码[%1$s]:%2$s", "ResponseParser_11",
					"ebg-receipt-banks-ynhtb-dc", new Object[0]), rspCode,rspMsg);
			throw new ReceiptException(msg);
		}
		Element result = JDomExtUtils.getChildElement(rspData, "Result");
		List<Element> lists = result.getChildren();
		for(Element element:lists) {
			map.put(element.getName(), element.getTextTrim());
		}
		return map;
	}

	/**
	 * 下载并且解析明细文件
	 */
	public static List<DetailInfo> fileDownloadAndParse(DownloadListTask dlt, String file_name) {
		List<DetailInfo> detailInfoList = new ArrayList<>(16);
		BankFtpProperties bfp = EBConfigBuilder.getInstance().buildConfig(BankFtpProperties.class, dlt.getBankLoginId());
		String receiptAchieveWay = bfp.getReceiptAchieveWay();
		// Only the value sftp is accepted; any other configured acquisition way stops here with a
		// message asking the user to choose remote sftp.
		if(!receiptAchieveWay.equals("sftp")) {
			throw new ReceiptException(ResManager.loadKDString("红塔银行仅支持通过sftp的方式获取文件，请在[配置项]-[银行配置]-[回单获取方式]选择\"远程sftp获取\"", "ResponseParser_4",
					"ebg-receipt-banks-ynhtb-dc", new Object[0]));
		}
		String ftpPath = bfp.getFtpPath();
		String tempPath = FileStorageUtil.getFileBakPath("YNHTB_DC");
		// The local File is resolved up front so that parseFileContent reads tempPath plus
		// file_name, the same folder and name handed to the download.
		File sourceFile = FileCommonUtils.getFileByPath(tempPath + File.separator + file_name);
		// An empty configured path falls back to the SFTP root /.
		ftpPath = EBGStringUtils.isEmpty(ftpPath) ? "/" : ftpPath;
		boolean downloadFlag = ftpDownload(ftpPath, file_name, tempPath);
		if (downloadFlag) {
			detailInfoList = parseFileContent(sourceFile);
		} else {
			throw new ReceiptException(String.format(ResManager.loadKDString("下载查询明细文件%s失败", "ResponseParser_13",
					"ebg-receipt-banks-ynhtb-dc", new Object[0]), file_name));
		}
		return detailInfoList;
	}

	/**
	 * ftp download
	 *
	 * @param ftpPath      ftp路径
	 * @param orgFileName  要下载的文件名
	 * @param destFolder   存放的目录
	 */
	private static boolean ftpDownload(String ftpPath, String orgFileName, String destFolder) {
		ChannelSftp sftp = null;
		boolean downloadFlag = false;
		try {
			// A connection is obtained from SFTPUtils when isAbort reports the current channel as
			// unusable.
			if (SFTPUtils.getInstance().isAbort(sftp)) {
				sftp = SFTPUtils.getInstance().getSftp();
			}
			boolean fileExistFlag = findFile(sftp, ftpPath, orgFileName);
			// If the file is not yet listed, the method waits five seconds once and then attempts
			// the download without checking again.
			if (!fileExistFlag) {
				Thread.sleep(5000);
			}
			downloadFlag = SFTPUtils.getInstance().downloadSingleFile(ftpPath, orgFileName, destFolder, sftp);
		} catch (Exception e) {
			String msg = ErrorMsgUtil.getSFTPErrorMSG(orgFileName, e.getMessage());
			throw new ReceiptException(msg, e);
		} finally {
			// The channel is closed on success and failure alike, so each call works on its own
			// connection.
			SFTPUtils.getInstance().close(sftp);
		}
		return downloadFlag;
	}

	/**
	 * Check whether the file to be downloaded is in the ftp file directory
	 */
	private static boolean findFile(ChannelSftp sftp, String ftpPath, String orgFileName) {
		try {
			Vector vector = sftp.ls(ftpPath);
			// An empty listing, a listing error or an absent name all yield false; matching uses
			// the exact, case-sensitive file name.
			if (Objects.nonNull(vector) && vector.size() > 0) {
				for (Object o : vector) {
					ChannelSftp.LsEntry lsEntry = (ChannelSftp.LsEntry) o;
					String fileName = lsEntry.getFilename();
					if (fileName.equals(orgFileName)) {
						return true;
					}
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * 解析文件内容放到List中
	 */
	private static List<DetailInfo> parseFileContent(File file) {
		List<DetailInfo> detailInfoList = new ArrayList<>(16);
		String temp = "";
		if (file.exists()) {
			try (InputStream myin = new FileInputStream(file);
				 BufferedReader myinread = new BufferedReader(new InputStreamReader(myin,"GBK"))
			) {
				DetailInfo detailInfo;
				String[] values;
				while ((temp = myinread.readLine()) != null) {
					// Fields are split on the two-character sequence |!, with the pipe escaped for
					// the regex. In a twelve-field line, values[0] becomes the account, [1] the
					// date, [3] the amount, [8] the DcFlag, [9] the serial number and [11], the
					// last field, the DtlSeqNo.
					values = temp.split("\\|!");
					String acctNo = values[0];
					String tranDate  = values[1];
					// A line with fewer than ten fields throws ArrayIndexOutOfBoundsException,
					// which the catch turns into ReceiptException.
					String seqNo	  = values[9];
					String dcFlag   = values[8];
					String tranAmt    = values[3];
					String dtlSeqNo = values[values.length -1];
					detailInfo = new DetailInfo();
					detailInfo.setAccNo(acctNo);
					// The date must read yyyy-MM-dd and the serial number must fit an int; if
					// either fails, the whole file is rejected.
					detailInfo.setTransDate(LocalDate.parse(tranDate, DateTimeFormatter.ofPattern("yyyy-MM-dd")));
					detailInfo.setSerialNo(Integer.parseInt(seqNo));
					// The amount always goes into the debit amount; the flag from values[8] is
					// kept separately on kdFlag.
					detailInfo.setDebitAmount(new BigDecimal(tranAmt));
					detailInfo.setKdFlag(dcFlag);
					detailInfo.setReversed1(dtlSeqNo);
					detailInfoList.add(detailInfo);
				}
			} catch (Exception e) {
				throw new ReceiptException(String.format(ResManager.loadKDString("读取明细概要文件%s异常", "ResponseParser_14",
						"ebg-receipt-banks-ynhtb-dc", new Object[0]), file), e);
			}finally {
				// The downloaded file is deleted whether or not parsing succeeded, so a retry has
				// to download it again.
				boolean isDelete = file.delete();
				if (isDelete && !file.exists()) {
					logger.info("明细概要文件" + file + "删除成功");
				}
			}

		} else {
			throw new ReceiptException(String.format(ResManager.loadKDString("明细概要文件%s不存在。请和银行确认推送路径，或者银行是否推送文件", "ResponseParser_15",
					"ebg-receipt-banks-ynhtb-dc", new Object[0]), file));
		}
		return detailInfoList;
	}

}
