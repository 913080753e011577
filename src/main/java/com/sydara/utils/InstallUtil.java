/*
 * Runnable that waits half a second and then picks a jar from Settings.PROJECT_PATH: the last name
 * containing ".jar" in listFiles order, or "updateCore.jar" if none matches. It launches that jar
 * with the bundled javaw, and in the finally block always kills the processes on port 8088 through
 * KillServerUtil, passing "0" as the process id to spare.
 */
package com.sydara.utils;

import java.io.File;

public class InstallUtil implements Runnable {
	public InstallUtil() {

	}

	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		String exeName = "updateCore.jar";
		try {
			File file = new File(Settings.PROJECT_PATH);
			File[] files = file.listFiles();
			for (File f : files) {
				if(f.getName().contains(".jar")){
					exeName = f.getName();
				}
			}
			
			Runtime.getRuntime().exec("jre7\\bin\\javaw -Dfile.encoding=UTF-8 -jar "+exeName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			KillServerUtil.killPort(new String[]{"8088"}, "0");
		}
		
	}

	
	
	
	
}
