/*
 * Downloads a list of resource packages over HTTP into a folder named after the version, then asks
 * the server for a newer version and repeats until the reported version stops changing. run walks
 * the file list, skips files already held locally but still counts their sizes, and calls
 * URLdownload for the rest. URLdownload adds each file's length to the static downLoadSizeMap
 * under downloadingKey, which run must set first. Progress, stop and success flags are shared
 * through Settings, and after the loop run deletes the updated folders or records them in SQLite.
 */
package com.sydara.update.utils;

import com.sydara.pojo.DownloadRecord;
import com.sydara.utils.HelperUtil;
import com.sydara.utils.HttpRequestUtil;
import com.sydara.utils.Settings;
import com.sydara.utils.SqliteUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * @Description:多线程下载资源包
*/
public class DownloadUtil implements Runnable{
	/**
	 * Relative package paths to fetch; run replaces this list whenever the server reports a newer
	 * version.
	 */
	public List<String> downloadFileList;
	/**
	 * Packages already on disk, mapped to their sizes; a path found here is not downloaded, and
	 * its size counts toward progress instead.
	 */
	public Map<String, Long> localLessonMap;
	public String downloadUrl;
	public String savePath;
	public String version;
	public String uid;
	public int updateStatus;
	// 下载的文件大小，主要是为了计算进度
	public static Map<String, Long> downLoadSizeMap=null;
	// 用下载的文件名来表示大小的key
	public static String downloadingKey = "";

	public DownloadUtil(List<String> downloadFileList,
			Map<String, Long> localLessonMap, String downloadUrl,
			String savePath, String version, String uid, int updateStatus) {
		this.downloadFileList = downloadFileList;
		this.localLessonMap = localLessonMap;
		this.downloadUrl = downloadUrl;
		this.savePath = savePath;
		this.version = version;
		this.uid = uid;
		this.updateStatus = updateStatus;
	}

	@Override
	public void run() {
		boolean flag = true;
		// Recreated on each run so sizes from an earlier run are dropped; URLdownload also writes
		// into it, so it must exist before the first download.
		downLoadSizeMap = new HashMap<String, Long>();
		downloadLoop: while (flag) {
			for (String downLoadFile : downloadFileList) {
				// One tick per listed file, whether it is downloaded or skipped.
				Settings.PROGRESSNUM++;
				// 获取文件名
				String newfileName = new File(downLoadFile).getName();
				// Keeps the name up to and including its last dash, so "lesson3-2.zip" gives
				// "lesson3-" and parts of one package share a size entry; a name without a dash
				// gives "" because -1 + 1 is 0.
				downloadingKey = newfileName.substring(0,
						newfileName.lastIndexOf("-") + 1);
				if (!localLessonMap.containsKey(downLoadFile)) {
					
					// A res.zip package marks the run as an install, which selects the SQLite
					// branch after the loop.
					if (newfileName.contains("res.zip")) {
						Settings.ISINSTALL = 1;
					}
					Settings.DOWNLOAD_FLAG = URLdownload(downloadUrl + downLoadFile,
							newfileName, savePath + version);
					// 下载失败或被停止时结束全部下载
					if (!Settings.DOWNLOAD_FLAG || Settings.STOP_DOWNLOAD_THREAD) {
						// Leaves both loops, so no version is stored and no newer version is
						// requested.
						break downloadLoop;
					}
				} else {
					if (downLoadSizeMap.containsKey(downloadingKey)) {
						downLoadSizeMap.put(
								downloadingKey,
								downLoadSizeMap.get(downloadingKey)
										+ localLessonMap.get(downLoadFile));
					} else {
						downLoadSizeMap.put(downloadingKey,
								localLessonMap.get(downLoadFile));
					}
				}
				// Appended once per file, downloaded or not, so the same folder can appear many
				// times.
				Settings.UPDATE_DIR_LIST.add(savePath + version);
			}
			if (!StringUtils.isEmpty(version)) {
				if (Settings.DOWNLOAD_FLAG) {
					// Single quotes are doubled so the version fits inside the SQL string literal.
					String sql = "update client_version set local_version = '"
							+ version.replace("'", "''") + "'";
					SqliteUtil.update(sql, "data_record.db");

					Map<String, String> params = new HashMap<String, String>();
					params.put("uid", uid);
					params.put("appid", "1006");
					params.put("type", "2");
					params.put("bookId", "0");
					params.put("levelId", "0");
					params.put("version", version);

					String resInfo = HttpRequestUtil
							.httpPostReq(
									"http://api.example/teacher/getDownloadContent",
									params);
					// Null when the reply lacks the expected keys; the next line then falls back
					// to the current version, which ends the loop.
					JSONObject versionObj = HelperUtils.resToJsonObj(resInfo);
					JSONObject resultObj = versionObj == null ? null : versionObj.optJSONObject("result");
					String newVersion = resultObj == null ? version : resultObj.getString("version");
					
					if (version.equals(newVersion)) {
						flag = false;
						break;
					} else {
						version = newVersion;
						
						JSONArray downloadFileListJson = resultObj.getJSONArray("downloadFileList");
						downloadFileList = new ArrayList<String>();
						
						Map<String,Long> localHaveLevel=HelperUtil.getLocalLevel("/");
						// Keeps only levels already present locally plus anything whose name
						// contains "res".
						for (Object zipName : downloadFileListJson) {
							String file_name = String.valueOf(zipName);
							file_name = new File(file_name).getName();
							// 判断是不是本地没有的level包
							if (localHaveLevel.containsKey(file_name) || file_name.contains("res")) {
								downloadFileList.add(String.valueOf(zipName));
							} else {
								// Skipped packages still advance progress, so the count matches
								// the server's list.
								Settings.PROGRESSNUM++;
							}
						}
						
					}
				} else {
					flag = false;
				}
			} else {
				flag = false;
			}
		}
		// The cleanup and record steps run only when the user has not stopped the download.
		if (!Settings.STOP_DOWNLOAD_THREAD) {

			// 标记安装包更新情况
			if (Settings.ISINSTALL == 0 && Settings.DOWNLOAD_FLAG) {
				// 删除被更新的资源文件夹
				for (String dirPath : Settings.UPDATE_DIR_LIST) {
					// Folders named "res" are kept; every other updated folder has its data moved
					// aside and is then deleted.
					if (!(new File(dirPath).getName().equals("res"))) {
						try {
							// A failed move is only printed, and the folder is still deleted on
							// the next line.
							HelperUtil.moveDataFile2Reject(dirPath, savePath);
						} catch (Exception e) {
							e.printStackTrace();
						}
						HelperUtil.deleteFile(dirPath);
					}
				}
			} else if (Settings.ISINSTALL == 1 && Settings.DOWNLOAD_FLAG) {
				// 记录临时文件夹路径
				String sql = "insert into client_version_temp(dir_path) values";
				String insertSql = sql;
				int rowNum = 0;
				for (String dirPath : Settings.UPDATE_DIR_LIST) {
					rowNum++;
					sql += "('" + dirPath.replace("'", "''") + "')," ;
					// Flushes once 51 rows are queued; the substring swaps the trailing comma for
					// a semicolon.
					if (rowNum > 50) {
						sql = sql.substring(0, sql.length()-1)+";";
						SqliteUtil.update(sql, "data_record.db");
						rowNum = 0;
						sql = insertSql;
					}
				}
				// Writes whatever rows remain after the last full batch.
				if (rowNum > 0) {
					sql = sql.substring(0, sql.length()-1)+";";
					SqliteUtil.update(sql, "data_record.db");
				}
			}
			if (!Settings.DOWNLOAD_LEVEL.equals("") && Settings.DOWNLOAD_FLAG
					&& !Settings.STOP_DOWNLOAD_THREAD) {
				DownloadRecord dr = new DownloadRecord();
				dr.delDownloadRecord(Settings.DOWNLOAD_LEVEL,uid);
			}
			// Final tick after cleanup, beyond the per-file ticks.
			Settings.PROGRESSNUM++;
		}
	}

	/**
	 * Streams one URL into savePath/fileName and returns false on any exception, such as a connect
	 * failure, a timeout or a file error; it returns true when the stream ends or the stop flag is
	 * set, so run checks the stop flag itself.
	 */
	public boolean URLdownload(String URLDownLoad,
			String fileName, String savePath) {
		File file = new File(savePath);
		if(!file.exists()){
			file.mkdirs();  
		}
		boolean flag = true;
		// 得到输入流
		InputStream inputStream = null;
		// 创建文件
		FileOutputStream fos = null;
		// A single worker thread runs each read so that every read can be bounded by a timeout on
		// the caller's side.
		ExecutorService exec = Executors.newFixedThreadPool(1);
		try {
			URL url = new URL(URLDownLoad);
			// 打开链接
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(3 * 1000);
			// 读取阻塞时,关闭输入流要等读取结束: 设置读取超时
			conn.setReadTimeout(5 * 1000);
			conn.setRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			// 获取文件大小
			long downloadSize = conn.getContentLengthLong();
			
			if (downLoadSizeMap.containsKey(downloadingKey)) {
				downLoadSizeMap.put(downloadingKey, downLoadSizeMap.get(downloadingKey)
								+ downloadSize);
			} else {
				downLoadSizeMap.put(downloadingKey, downloadSize);
			}
			File newfile = new File(savePath + "/" + fileName);
			fos = new FileOutputStream(newfile);
			// 设置每次读取1024字节
			byte[] buffer = new byte[1024];
			// 实际读取的返回值
			int size = 0;
			// 获取数据
			inputStream = conn.getInputStream();
			final InputStream is = inputStream;
			// Each read fills the shared buffer from the start, and the loop writes only the bytes
			// it returned.
			Callable<Integer> call = new Callable<Integer>(){
			    public Integer call()  throws Exception{
			    	return is.read(buffer);
			    }     
			};
			while (size != -1 && !Settings.STOP_DOWNLOAD_THREAD) {
				Future<Integer> future = exec.submit(call);
				// A read that takes longer than 5 seconds throws TimeoutException, which ends the
				// download as failed.
				size = future.get(5000, TimeUnit.MILLISECONDS);
				if (size > -1) {
					fos.write(buffer, 0, size);
				}
			}
		} catch (Exception error) {
			System.out.println("网络错误");
			flag = false;
		} finally {
			// Shutting down releases the worker thread; the file is closed before the network
			// stream.
			exec.shutdown();
			try {
				if (fos != null) {
					fos.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return flag;
	}

}
