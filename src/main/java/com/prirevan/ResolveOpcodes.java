/*
 * Rewrites the generated block of a Protocol.lua file from the numbered entries of an opcodes.lua
 * file. resolve first reads the opCodes table into opcodeNums, seeded in the static block. It then
 * turns each matching "opCodes." line into a "Protocol." line, and plusNumchar replaces "NAME + n"
 * with the looked-up sum. Finally it keeps the proto file's text up to the "generate start" line
 * and from the "generate end" line onwards, puts the new lines between them and overwrites the
 * file.
 */
package com.prirevan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理协议
 * 
 */
public class ResolveOpcodes {
	/**
	 * Keys carry the "opCodes." prefix, as in "opCodes.BASE_MSG_BEGIN"; plusNumchar reads them
	 * back with the prefix it finds in the line.
	 */
	public static Map<String, Integer> opcodeNums = new HashMap<String, Integer>();
	public static String serverStr = "opCodes.";
	public static String clientStr = "Protocol.";
	/**
	 * Holds every sum plusNumchar has produced and is never cleared, so a repeated number throws
	 * even across calls to resolve.
	 */
	public static List<Integer> list = new ArrayList<Integer>();
	static {
		// These seeds let sums resolve before cacheOpcodeNum adds, or overwrites, entries.
		opcodeNums.put(serverStr + "BASE_MSG_BEGIN", 500);
		opcodeNums.put(serverStr + "CMSG_REGION_NOTICE", 9);
		opcodeNums.put(serverStr + "MB_MSG_BEGIN", 1500);
		opcodeNums.put(serverStr + "MAP_MSG_BEGIN", 3000);
		opcodeNums.put(serverStr + "GAME_MSG_COUNT", 10000);
	}

	public static void main(String[] args) throws Exception {
		String opcodePath = null;
		String protoPath = null;
		// Stopping at i + 1 keeps args[i + 1] in range; a trailing flag with no value is ignored,
		// and a repeated flag keeps its last value.
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("-opcode"))
				opcodePath = args[i + 1];
			if (args[i].equals("-proto"))
				protoPath = args[i + 1];

		}
		if (opcodePath == null || !opcodePath.endsWith("opcodes.lua")) {
			System.out.println("opcodes.lua的文件地址不对");
			return;
		}
		if (protoPath == null || !protoPath.endsWith("Protocol.lua")) {
			System.out.println("Protocol.lua文件地址不对");
			return;
		}
		resolve(opcodePath, protoPath);
		System.out.println("执行结束");
		System.out.println("opcodePath:" + opcodePath);
		System.out.println("protoPath:" + protoPath);
	}

	public static void resolve(String filepath, String protoPath)
			throws Exception {
		File opcodeFile = new File(filepath);
		BufferedReader opcodeReader = new BufferedReader(new InputStreamReader(
				new FileInputStream(opcodeFile), "UTF-8"));
		String line = null;
		StringBuffer body = new StringBuffer();

		boolean resolveOpcodeStart = false;
		boolean resolveOpcodeEnd = false;

		while ((line = opcodeReader.readLine()) != null) {
			try {
				line = line.trim();
				// The table's opening line is skipped by continue; after it, each line with "=" is
				// cached until a line containing "}" ends the table.
				if (line.contains("opCodes = {")) {
					resolveOpcodeStart = true;
					continue;
				}
				if (resolveOpcodeStart && !resolveOpcodeEnd && !line.isEmpty()) {
					if (line.contains("="))
						cacheOpcodeNum(line);
					if (line.contains("}"))
						resolveOpcodeEnd = true;
				}
				// Only lines that start with "opCodes." go on to the output.
				if (!line.startsWith(serverStr)) {
					continue;
				}
				line = line.substring(serverStr.length());
				// The remainder must contain "2c" or "c2" in any letter case, or the line is
				// dropped.
				if (!line.toLowerCase().contains("2c")
						&& !line.toLowerCase().contains("c2")) {
					continue;
				}
				// Example: "opCodes.CMSG_X = opCodes.BASE_MSG_BEGIN + 3" becomes "Protocol.CMSG_X
				// = 503\t", since the seed is 500.
				body.append(clientStr + plusNumchar(line)).append("\n");
			} catch (Exception e) {
				System.out.println(line);
				opcodeReader.close();
				throw e;
			}
		}
		opcodeReader.close();
		File protoFile = new File(protoPath);

		BufferedReader protoReader = new BufferedReader(new InputStreamReader(
				new FileInputStream(protoFile), "UTF-8"));
		/**
		 * 保存头部
		 */
		StringBuffer head = new StringBuffer();
		/**
		 * 保存尾部
		 */
		StringBuffer tail = new StringBuffer();
		/**
		 * 是否开启尾部拼接
		 */
		boolean tailStart = false;
		/**
		 * 是否结束头部拼接
		 */
		boolean headEnd = false;
		/**
		 * 首先拼接头部
		 */
		while ((line = protoReader.readLine()) != null) {
			// The end check runs before the head append, so the "generate end" line goes only to
			// tail, after a blank line. If no line contains "generate start", head keeps the whole
			// file.
			if (line.contains("generate end")) {
				tail.append("\n");
				tailStart = true;
			}
			if (!headEnd) {
				head.append(line).append("\n");
			}
			if (line.contains("generate start")) {
				head.append("\n");
				headEnd = true;
			}
			if (tailStart) {
				tail.append(line).append("\n");
			}
		}
		protoReader.close();
		/**
		 * 输出Protocol.lua文件
		 */
		FileOutputStream fos = new FileOutputStream(protoFile);
		StringBuffer sb = new StringBuffer();
		sb.append(head.toString());
		sb.append(body.toString());
		sb.append(tail.toString());
		fos.write(sb.toString().getBytes("UTF-8"));
		fos.close();

	}

	/**
	 * 缓存协议对应到的数字
	 * 
	 * @param line
	 */
	public static void cacheOpcodeNum(String line) {
		String[] parts = line.split("=");
		String desc = null;
		int num = 0;
		// Every '{' is removed from the key but inner spaces stay, so the key is the trimmed left
		// side without braces.
		char[] keyChars = parts[0].trim().toCharArray();
		char[] keyBuilder = new char[0];
		for (int i = 0; i < keyChars.length; i++) {
			if (keyChars[i] != '{') {
				keyBuilder = Arrays.copyOf(keyBuilder, keyBuilder.length + 1);
				keyBuilder[keyBuilder.length - 1] = keyChars[i];
			}
		}
		desc = serverStr + new String(keyBuilder);
		char[] valueChars = parts[1].trim().toCharArray();
		char[] digits = new char[0];
		// The first run of digits on the right side is taken, so "12, -- 3" stores 12. With no digit
		// at all, parseInt throws.
		for (int i = 0; i < valueChars.length; i++) {
			if (isNumber(valueChars[i])) {
				digits = Arrays.copyOf(digits, digits.length + 1);
				digits[digits.length - 1] = valueChars[i];
			} else if (digits.length > 0) {
				break;
			}
		}
		num = Integer.parseInt(new String(digits));
		opcodeNums.put(desc, num);
	}

	/**
	 * Takes the leading digits of the trimmed string, so "12ab" gives 12; a string that starts
	 * with a non-digit throws NumberFormatException.
	 */
	public int getDefaultNum(String str) {
		char[] chars = str.trim().toCharArray();
		char[] digits = new char[0];
		for (char c : chars) {
			if (!isNumber(c)) {
				break;
			}
			digits = Arrays.copyOf(digits, digits.length + 1);
			digits[digits.length - 1] = c;
		}
		return Integer.parseInt(new String(digits));

	}

	/**
	 * Returns the characters before the first space, so "CMSG_X = 5" gives "CMSG_X".
	 */
	public static String getProtocoDes(String str) {
		char[] chars = str.toCharArray();
		char[] name = new char[0];
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != ' ') {
				name = Arrays.copyOf(name, name.length + 1);
				name[name.length - 1] = chars[i];
			} else {
				break;
			}
		}
		return new String(name);
	}

	/**
	 * 解析opcodes.lua
	 * 
	 * @param str
	 * @return
	 */
	public static String plusNumchar(String str) throws Exception {
		String result = str;
		if (result.contains("+")) {
			int index = result.indexOf("+");
			char[] chars = result.toCharArray();

			/**
			 * 记录算式开始和结束位置
			 */
			int startIndex = -1;
			int endIndex = -1;

			String start = "";
			String tail = "";
			boolean isTail = false;
			// The scan runs backwards from "+", skipping spaces until the name starts and stopping
			// at the next space, so the name is collected in reverse.
			for (int i = index - 1; i >= 0; i--) {
				char c = chars[i];
				if (c == ' ') {
					if (isTail)
						break;
					continue;
				}
				isTail = true;
				start += c;
				startIndex = i;
			}
			// Spaces after "+" are skipped and digits are read until the first other character, so
			// "+ 1 2," reads 12.
			for (int i = index + 1; i < chars.length; i++) {
				char c = chars[i];
				if (c == ' ') {
					continue;
				}
				if (!isNumber(c))
					break;
				tail += c;
				endIndex = i + 1;
			}
			// With no name before "+" or no digits after it, the line stays unchanged and nothing
			// is recorded in list.
			if (startIndex == -1 || endIndex == -1) {
				return str;
			}
			String tmp = result.substring(startIndex, endIndex);
			// A name not present in opcodeNums makes the unboxing throw a NullPointerException. resolve
			// prints the line and rethrows it.
			int resultNum = opcodeNums.get(reversal(start))
					+ Integer.parseInt(tail);
			if (list.contains(resultNum)) {
				throw new Exception("[相同的协议号:" + tmp + "] [" + str + "]");
			}
			list.add(resultNum);
			// replace substitutes every occurrence of the expression, and a tab follows the
			// number.
			result = result.replace(tmp, resultNum + "\t");
			return result;

		}
		return result;
	}

	/**
	 * Undoes the backward collection in plusNumchar, so "CBA" becomes "ABC".
	 */
	public static String reversal(String str) {
		char[] c = str.toCharArray();
		int len = c.length;
		char[] r = new char[len];
		for (int i = 0; i < len; i++) {
			r[len - i - 1] = c[i];
		}
		return new String(r);
	}

	/**
	 * Accepts only the ASCII digits '0' to '9'.
	 */
	public static boolean isNumber(char c) {
		if (c >= '0' && c <= '9') {
			return true;
		}
		return false;
	}
}
