/*
 * Force-kills the processes found on given ports, sparing one process id. killPort parses the
 * ports into a set and stores the id to spare. start runs lsof for each port, read keeps the first
 * numeric token of each output line, and kill collects those as integers. killWithPid then issues
 * one kill -9 for all of them except the spared id.
 */
package com.sydara.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class KillServerUtil {
	
	/**
	 * This value is static, so all instances share it. It stays 0 unless killPort receives a
	 * numeric pidStr, so killPort must run before start or kill for the exclusion to apply.
	 */
	public static int ownPid = 0;
	public static void killPort(String[] portArr,String pidStr) {
		if (StringUtils.isNumeric(pidStr)) {
			ownPid = Integer.parseInt(pidStr);
		}
		Set<Integer> ports = new HashSet<Integer>();
		for (String portStr : portArr) {
			try {
				int port = Integer.parseInt(portStr);
				ports.add(port);
			} catch (Exception e) {
				System.out.println("错误的端口号，请输入一个或者多个端口，以英文逗号隔开");
			}
		}
		KillServerUtil kill = new KillServerUtil();
		System.out.println("need kill " + ports.size() + " num");
		for (Integer port : ports) {
			kill.start(port);
		}
	}
	
	public void start(int port) {
		Runtime runtime = Runtime.getRuntime();
		try {
			Process p = runtime.exec("lsof -i:" + port);
			InputStream inputStream = p.getInputStream();
			List<String> read = read(inputStream, "UTF-8");
			// An empty lsof result ends the whole JVM after six seconds, so any ports still left
			// in killPort's loop are never checked.
			if (read.size() == 0) {
				System.out.println("找不到该端口的进程");
				try {
					Thread.sleep(6000);
					System.exit(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				for (String string : read) {
					System.out.println(string);
				}
				System.out.println("找到" + read.size() + "个进程，正在准备清理");
				kill(read);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first all-digit token, or an empty string if there is none. For example, "java
	 * 4242 user" yields "4242", while a header line with no numeric token yields "", which read
	 * drops.
	 */
	private String validPid(String str) {
		String[] split = str.split(" ");
		String find = "";
		for (String string : split) {
			if (!StringUtils.isEmpty(string)) {
				if (StringUtils.isNumeric(string)) {
					find = string;
					break;
				}
			}
		}
		return find;
	}
	
	public void kill(List<String> data) {
		Set<Integer> pids = new HashSet<Integer>();
		for (String line : data) {
			int pid = 0;
			try {
				// When parsing fails, pid stays 0 and is still added to the set.
				pid = Integer.parseInt(line);
			} catch (NumberFormatException e) {
				System.out.println("获取的进程号错误:" + line);
			}
			pids.add(pid);
		}
		killWithPid(pids);
	}

	public void killWithPid(Set<Integer> pidSet) {
		String pids = "";
		for (Integer pid : pidSet) {
			
			// Worked example: with pids {4242, 555} and ownPid 555, the command becomes "kill -9
			// 4242". With ownPid 0, any 0 entries are skipped instead.
			if(ownPid == pid)continue;
			
			pids = pids + " " + pid;
		}
		try {
			System.out.println("kill -9 " + pids);
			Runtime.getRuntime().exec("kill -9 " + pids);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private List<String> read(InputStream in, String charset) throws IOException {
		List<String> data = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
		String line = null;
		while ((line = reader.readLine()) != null) {
			String pid = validPid(line);
			if (!pid.equals("")) {
				data.add(pid);
			}
		}
		reader.close();
		return data;
	}

	public String readTxt(InputStream in, String charset) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
		StringBuffer sb = new StringBuffer();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();
		return sb.toString();
	}
	
	/**
	 * Reads this JVM's own pid from the "pid@host" runtime name, so port 1234 is cleared without
	 * killing the caller.
	 */
	public static void main(String[] args) {
		
		String name = ManagementFactory.getRuntimeMXBean().getName();  
        String pid = name.split("@")[0];  
		
		KillServerUtil.killPort(new String[]{"1234"},pid);
	}
	
}
