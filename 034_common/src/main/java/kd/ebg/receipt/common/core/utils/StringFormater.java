/*
 * Fits a string to an exact byte length in the given charset. When the string is too long, whole
 * code points are cut from its end; when it is too short, it is padded on the chosen side.
 */
package kd.ebg.receipt.common.core.utils;

import java.io.UnsupportedEncodingException;

public class StringFormater {

	/**
	 * 功能描述: 按字节长度截取或补齐字符串
	 * @param str 原字符串, null 视为空串
	 * @param length 目标字节长度
	 * @param padLeft 在左边添加字符
	 * @param pad 添加的字符
	 * @param charSetName 字符编码
	 * @return 截取或补齐后的字符串
	 * @throws UnsupportedEncodingException
	 */
	public static String formatLen(String str,int length,boolean padLeft,char pad,String charSetName) throws UnsupportedEncodingException{
		String newStr;
		if(str==null){
			str="";
		}	
		byte[] oldBytes = str.getBytes(charSetName);
        final int oldLength = oldBytes.length;
        if (oldLength == length)	{
            newStr = str;
        } else if (oldLength > length) {
            final byte[] bytes = new byte[length];
            int end = str.length();
            // Drops one code point at a time from the end, so a multi-byte character is never
            // split. In UTF-8, "中文ab" is 8 bytes; with length 5 it shrinks to "中文a" (7), then "中文"
            // (6), then "中" (3).
            while (str.substring(0, end).getBytes(charSetName).length > bytes.length) {
                end = str.offsetByCodePoints(end, -1);
            }
            // The cut string may fall below the target, so the recursive call pads it: "中" with
            // pad '0' and padLeft true becomes "00中".
            newStr = formatLen(str.substring(0, end), length, padLeft, pad, charSetName);
        } else {        	    	
            StringBuilder buffer = new StringBuilder();
            // One pad character is added per missing byte.
            final int size = length - oldLength;            
            for (int i = 0; i < size; i++) {
                buffer.append(pad);
            }
            if(padLeft){
            	newStr = new String(buffer.append(str));
            }else{
            	newStr = str + new String(buffer);
            }
        }
		return newStr;
	}
	
}
