/*
 * Talks to the bank over plain TCP in two modes: sendRequest writes a GBK text request and gathers
 * the text reply, and sendDownloadRequest writes a fixed-width download command and reads back a
 * six-byte transaction code and a six-byte response code. Each call opens a new socket with a
 * 180-second read timeout, then closes its streams and socket in reverse order, attaching any
 * close failure to the original error as suppressed. writeFileName, fillToken and readBytes
 * provide the length-prefixed framing and exact-length reads used by the download path.
 */
package kd.ebg.receipt.banks.cbhb.dc.service.receipt.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import kd.ebg.receipt.common.core.utils.ErrorMsgUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

public class SocketUtils {
	private static EBGLogger log = EBGLogger.getInstance().getLogger(SocketUtils.class);

	/**
	 * Returns one string made of every line the server sends until it closes its side, with line
	 * breaks dropped as lines are joined. Any exception, a read timeout included, is logged and
	 * rethrown as a ReceiptException carrying ErrorMsgUtil's link error text.
	 */
	public static String sendRequest(String request, String host,int port) {
		StringBuilder response = new StringBuilder();
		try {
			Socket skt = new Socket(host, port);
            try {
                // 180000 ms is three minutes; a server that neither sends data nor closes within
                // that time makes the blocked read throw a timeout.
                skt.setSoTimeout(180000);
                log.info("建立连接成功：ip："+host+"端口："+port);
                OutputStream os = skt.getOutputStream();

                try {
                    // The request is written in GBK, as replies are decoded.
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "GBK"));

                    try {
                        log.info("获取输出流成功");
                        pw.write(request);
                        // The flush pushes the buffered GBK text onto the socket before the read
                        // starts; without it the request could stay in the writer while the read
                        // blocks.
                        pw.flush();
                        log.info("发送了" + request.length() + "字节");
						InputStream is = skt.getInputStream();

                        try {
                            BufferedReader br = new BufferedReader(new InputStreamReader(is, "GBK"));

							try {
                                log.info("获取输入流成功");
                                String info = null;

                                while((info = br.readLine()) != null) {
                                    log.info("读取到:" + info.length() + "字节:" + info);
                                    response.append(info);
                                }
							} catch (Throwable readError) {
								try {
									br.close();
                                } catch (Throwable closeError) {
									readError.addSuppressed(closeError);
                                }

                                throw readError;
                            }

                            // Each resource is closed here on the normal path, and each catch
                            // closes its own resource before rethrowing, so a failure at any level
                            // still closes what was opened.
                            br.close();
                        } catch (Throwable inputError) {
                            try {
                                is.close();
                            } catch (Throwable closeError) {
                                inputError.addSuppressed(closeError);
                            }

                            throw inputError;
                        }

                        is.close();
                    } catch (Throwable writerError) {
                        try {
							pw.close();
                        } catch (Throwable closeError) {
							writerError.addSuppressed(closeError);
                        }

                        throw writerError;
                    }

                    pw.close();
                } catch (Throwable outputError) {
                    try {
						os.close();
                    } catch (Throwable closeError) {
						outputError.addSuppressed(closeError);
                    }

                    throw outputError;
                }

                os.close();
            } catch (Throwable socketError) {
                try {
					skt.close();
                } catch (Throwable closeError) {
					socketError.addSuppressed(closeError);
                }

                throw socketError;
            }

            skt.close();
		} catch (Exception ex) {
            log.error(ex.getMessage(), ex.fillInStackTrace());
            String msg = ErrorMsgUtil.getLinkErrorMSG(ex.getMessage());
            throw new ReceiptException(msg, ex);
		}

	    return response.toString();
    }

	 /**
	  * Unlike sendRequest, any failure here is only logged and the method returns an empty string
	  * instead of throwing.
	  */
	 public static String sendDownloadRequest(String fileName, String host,int port) {
         String result = "";

         try {
             Socket skt = new Socket(host, port);

             try {
                 skt.setSoTimeout(180000);
                 log.info("建立连接...");
                 OutputStream out = skt.getOutputStream();

                try {
                    // The command is FILED3, then a four-digit length, then the file name, all
                    // encoded with the platform default charset.
                    out.write("FILED3".getBytes());
                    writeFileName(out,fileName);
                    out.flush();
                    System.out.println("request: " + fileName);
                    DataInputStream in = new DataInputStream(skt.getInputStream());

                    try {
                        // readBytes blocks until each six-byte field is complete; only the
                        // response code becomes the result.
                        String transCode = new String(readBytes(in, 6));
                        String rspCode = new String(readBytes(in,6));
						result = rspCode;
                        log.info("transCode: " +  transCode);
                        log.info("rspCode: " +  rspCode);
                    } catch (Throwable readError) {
                        try {
                            in.close();
                        } catch (Throwable closeError) {
                            readError.addSuppressed(closeError);
                        }

                        throw readError;
                    }

                    in.close();
                } catch (Throwable outputError) {
                    try {
                        out.close();
                    } catch (Throwable closeError) {
                        outputError.addSuppressed(closeError);
                    }

                    throw outputError;
                }

                 out.close();
             } catch (Throwable socketError) {
                 try {
                     skt.close();
                 } catch (Throwable closeError) {
                     socketError.addSuppressed(closeError);
                 }

                 throw socketError;
             }

             skt.close();
         } catch (Exception e) {
             log.info("Error. " + e);
         }

         return result;
    }

     public static void writeFileName(OutputStream os, String fileName) throws IOException {
         // Sends a zero-padded four-digit length and then the name; a 9-character name, for
         // example, gives 0009. The length counts characters of fileName.
         String fileNameLength = String.valueOf(fileName.length());
         String fileNameLenStr = fillToken(fileNameLength, "0", -4);
         os.write(fileNameLenStr.getBytes());
         os.write(fileName.getBytes());
     }

     /**
      * Pads entity to abs(length) characters with the first character of token, on the left when
      * length is negative and on the right when it is positive. For entity "12" and token "0",
      * length -4 gives a size of 2 and returns "0012", while length 4 returns "1200". An entity
      * longer than abs(length) comes back whole, and a null or empty token falls back to "0".
      */
     public static String fillToken(String entity, String token, int length) {
         StringBuilder result = new StringBuilder();
         String mtoken;
         if (token != null && !token.equals("")) {
             mtoken = token;
         } else {
             mtoken = "0";
         }

         if (mtoken.length() > 1) {
             mtoken = mtoken.substring(0, 1);
         }

         String mentity;
         if (entity != null && entity.length() > 0) {
             mentity = entity;
         } else {
             mentity = "";
         }

         StringBuilder tmpStr = new StringBuilder();
         int size = Math.abs(length) - mentity.length();
         int i;
         if (size < 0) {
             i = 0;
         } else {
             i = size;
         }

         for(int j = 0; j < i; ++j) {
             tmpStr.append(mtoken);
         }

         // A length of zero also lands here but adds no padding, because size is then zero or
         // less.
         if (length > 0) {
             result.append(mentity).append(tmpStr);
         } else {
             result.append(tmpStr).append(mentity);
         }

         return result.toString();
     }

     /**
      * Reuses one buffer of the given length, reading into its start each time and copying what
      * arrived into bo, so the result holds exactly length bytes in arrival order.
      */
     public static byte[] readBytes(InputStream in, int length) throws IOException {
         ByteArrayOutputStream bo = new ByteArrayOutputStream();
         byte[] buffer = new byte[length];
         // Reads repeatedly until length bytes arrive; end of stream before that is an error.
         int total = 0;
         while (total < length) {
             int cur = in.read(buffer, 0, length - total);
             if (cur < 0) {
                 throw new EOFException("expected " + length + " bytes, got " + total);
             }
             bo.write(buffer, 0, cur);
             total += cur;
         }
         return bo.toByteArray();
    }
}
