/*
 * Posts a string, encoded as GBK, to a URL with HttpURLConnection and returns the response body
 * decoded as GBK. Each line read is appended with "\n", so CR LF endings become LF and the result
 * ends in a newline. Any failure, including the IOException HttpURLConnection raises on error
 * status codes, is wrapped in a ReceiptException.
 */
package kd.ebg.receipt.banks.cabc.dc.service.receipt.utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.ebg.receipt.common.framework.receipt.exception.ReceiptException;

public class HttpUtils {
    /**
     * http请求
     * @param data
     * @param URL1
     * @return
     */
    public static String sendMessage(String data, String URL1){
        StringBuilder sb = new StringBuilder();
        try {
            URL url = new URL(URL1);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // 设置参数
            connection.setRequestMethod("POST"); // 设置提交方式
            connection.setDoInput(true);  // 设置是否从connection读入
            connection.setDoOutput(true); // 设置是否向connection输出, 如果是POST请求,参数要放在 http 正文内, 因此需要设为true
            try (OutputStream outputStream = connection.getOutputStream()) {
                // This wrapper is never closed itself, so the explicit flush below is what pushes
                // the buffered body into the connection before the response is requested.
                BufferedOutputStream bufferedOutput = new BufferedOutputStream(outputStream);
                bufferedOutput.write(data.getBytes("GBK"));
                bufferedOutput.flush();
                // 请求正文写完后再获取返回的输入流
                try (InputStream inputStream = connection.getInputStream()) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "GBK"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                }
            }
        } catch (Exception e) {
            throw new ReceiptException(e);
        }
        return sb.toString();
    }
}
