/*
 * Request handlers for a teaching client. Most public methods read HttpServletRequest parameters,
 * reject missing required ones with a Result error, call an account, class, talk-scene or
 * flash-info service, and return the Result JSON as a string. The download and icon-update methods
 * share static state in Settings and DownloadUtil with background threads started here, and the
 * progress methods poll that state. A lesson download goes through getDownloadLevelMap for
 * file-name prefixes, then getDownloadContent for the server file list, then downloadStart, which
 * filters the list and starts the DownloadUtil thread. getDownloadProgress and getPercentage then
 * read the counters that thread works against.
 */
package com.sydara.action;

import com.sydara.pojo.Book;
import com.sydara.pojo.DownloadRecord;
import com.sydara.service.IAccountService;
import com.sydara.service.IClassService;
import com.sydara.service.IFlashInfoService;
import com.sydara.service.ITalkSceneService;
import com.sydara.service.impl.AccountServiceImpl;
import com.sydara.service.impl.ClassServiceImpl;
import com.sydara.service.impl.FlashInfoServiceImpl;
import com.sydara.service.impl.TalkSceneServiceImpl;
import com.sydara.update.utils.DownloadUtil;
import com.sydara.update.utils.HelperUtils;
import com.sydara.update.utils.UpdateStudentIconUtils;
import com.sydara.utils.HelperUtil;
import com.sydara.utils.HttpRequestUtil;
import com.sydara.utils.InstallUtil;
import com.sydara.utils.Result;
import com.sydara.utils.Settings;
import com.sydara.utils.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * Has no instance fields; each handler creates its own service objects, so shared state between
 * calls lives only in the static Settings and DownloadUtil fields.
 */
public class TalkClientAction {
	
	/**
	 * Turns the service's integer login result into a response: -4 means no internet, -2 a bad
	 * account, -3 a bad password, and -1 an ok response that only carries bindPhoneStatus 0 and
	 * perfectStatus 0. Any other value falls through to loading the full login info.
	 */
	public String login(HttpServletRequest request) {
		String userNo = request.getParameter("userNo");
		String password = request.getParameter("password");
		if(StringUtils.isEmpty(userNo)) {
			return Result.error("userNo is empty").toString();
		}
		if(StringUtils.isEmpty(password)) {
			return Result.error("password is empty").toString();
		}
		IAccountService service = new AccountServiceImpl();
		int result = service.login(userNo, password);
		// Stays 1 on every path except the -1 branch, so a full login response always reports the
		// phone as bound.
		int bindPhoneStatus = 1;
		int perfectStatus = 0;
		if(result == -4) {
			return Result.error("请连接互联网", "Please connect to the internet.").toString();
		}
		if(result == -2) {
			return Result.error("用户账号错误", "User account error.").toString();
		}
		if(result == -3) {
			return Result.error("用户密码错误", "User password error.").toString();
		}
		if(result == -1) {
			JSONObject resp = new JSONObject();
			bindPhoneStatus = 0;
			resp.put("bindPhoneStatus", bindPhoneStatus);
			resp.put("perfectStatus", perfectStatus);
			return Result.ok().put(resp).toString();
		}
		// Reads login info for the uid held in Settings.UID rather than for the userNo parameter,
		// with loginStatus "0" and bind status 0.
		JSONObject loginInfo = service.getLoginInfo(Settings.UID, "0", 0);
		int code = loginInfo.getInt("status");
		JSONObject resultJson = new JSONObject();
		// Status 0 unwraps the service's "result" object, adds bindPhoneStatus and wraps it in
		// Result.ok. Any other status returns the service JSON verbatim, so clients must handle
		// both shapes.
		if(code == 0) {
			resultJson = loginInfo.getJSONObject("result");
			resultJson.put("bindPhoneStatus", bindPhoneStatus);
			return Result.ok().put(resultJson).toString();
		}
		return loginInfo.toString();
	}
	
	
	//获取登录信息
	public String getLoginInfo(HttpServletRequest request) {
		// Passes bind status 0 and returns the service's JSON unwrapped, not inside a Result.
		String uid = request.getParameter("uid");
		String loginStatus = request.getParameter("loginStatus");
		if(StringUtils.isEmpty(uid)) {
			return Result.error("uid is empty").toString();
		}
		if(StringUtils.isEmpty(loginStatus)) {
			return Result.error("loginStatus is empty").toString();
		}
		IAccountService service = new AccountServiceImpl();
		JSONObject result = service.getLoginInfo(uid, loginStatus,0);
		return result.toString();
	}
	
	/**
	 * Sends a verification code to the phone number. A null service result is reported as a
	 * network error.
	 */
	public String getCode(HttpServletRequest request) {
		String phone = request.getParameter("phone");
		if(StringUtils.isEmpty(phone)) {
			return Result.error("phone is empty").toString();
		}
		IAccountService service = new AccountServiceImpl();
		JSONObject result = service.getCode(phone);
		if(result != null) {
			int code = result.getInt("code");
			String error = result.getString("error");
			String enError = "";
			// A service code of 200 gives a bare ok. Any other code passes the service's Chinese
			// message through, with English text only for the one known message and an empty
			// English text otherwise.
			if(code == 200) {
				return Result.ok().toString();
			}else {
				if(error.equals("参数不能为空")) {
					enError = "Invalid mobile phone number!";
				}
				return Result.error(error, enError).toString();
			}
		}
		return Result.error("网络错误","Network error.").toString();
	}
	//验证校验码
		public String checkCode(HttpServletRequest request) {
			// userNo is optional here and goes to the service even when null. Only phone and code
			// are required.
			String phone = request.getParameter("phone");
			String code = request.getParameter("code");
			String userNo = request.getParameter("userNo");
			if(StringUtils.isEmpty(phone)) {
				return Result.error("phone is empty").toString();
			}
			if(StringUtils.isEmpty(code)) {
				return Result.error("code is empty").toString();
			}
			IAccountService service = new AccountServiceImpl();
			JSONObject result = service.checkCode(phone,code,userNo);
			if(result != null) {
				int resultCode = result.getInt("code");
				// Translates the three known Chinese error messages into English. Any other
				// message is returned with an empty English text.
				if(resultCode != 200) {
					String error = result.getString("error");
					String enError = "";
					if(error.equals("参数不能为空")) {
						enError = "Parameters cannot be null";
					}else if(error.equals("手机号码格式错误!")) {
						enError = "Invalid mobile phone number!";
					}else if(error.equals("验证码错误")) {
						enError = "Verification code error.";
					}
					return Result.error(error, enError).toString();
				}else {
					// bindStatus defaults to 0 when the service omits it. The login info for the
					// uid returned by the service is then sent back unwrapped.
					int bindStatus = 0;
					if(result.containsKey("bindStatus")) {
						bindStatus = result.getInt("bindStatus");
					}
					return service.getLoginInfo(result.getString("uid"), "0", bindStatus).toString();
				}
			}
			return Result.error("网络错误","Network error.").toString();
		}
		//完善信息
		public String perfectInformation(HttpServletRequest request) {
			// All four fields are required. sex must be numeric, because Integer.parseInt throws
			// NumberFormatException for text such as "male".
			String name = request.getParameter("name");
			String teacherNumber = request.getParameter("teacherNumber");
			String phone = request.getParameter("phone");
			String sex = request.getParameter("sex");
			if(StringUtils.isEmpty(name)) {
				return Result.error("name is empty").toString();
			}
			if(StringUtils.isEmpty(teacherNumber)) {
				return Result.error("teacherNumber is empty").toString();
			}
			if(StringUtils.isEmpty(phone)) {
				return Result.error("phone is empty").toString();
			}
			if(StringUtils.isEmpty(sex)) {
				return Result.error("sex is empty").toString();
			}
			IAccountService service = new AccountServiceImpl();
			JSONObject result = service.perfectInformation(name, teacherNumber, phone, Integer.parseInt(sex));
			if(result != null) {
				int code = result.getInt("code");
				// A non-200 code returns the service error with no English text. On success the
				// new uid is read from result.uid and its login info is returned unwrapped.
				if(code != 200) {
					return Result.error(result.getString("error")).toString();
				}else {
					String uid = result.getJSONObject("result").getString("uid");
					JSONObject loginInfo = service.getLoginInfo(uid, "0", 0);
					return loginInfo.toString();
				}
			}
			return Result.error("网络错误","Network error.").toString();
		}
		
		//获取本地登录过的账号信息
		public String getLocalUserList(HttpServletRequest request) {
			// Lists accounts stored locally, wrapped in Result.ok.
			IAccountService service = new AccountServiceImpl();
			JSONObject result = service.getLocalUserList();
			return Result.ok().put(result).toString();
		}
		//删除本地登录过的账号信息
		public String deleteLocalUser(HttpServletRequest request) {
			// ids is passed to the service as one unparsed string, so its format is decided there.
			String ids = request.getParameter("ids");
			if(StringUtils.isEmpty(ids)) {
				return Result.error("ids is empty").toString();
			}
			IAccountService service = new AccountServiceImpl();
			service.deleteLocalUser(ids);
			return Result.ok().toString();
		}
		
		//记录离线软件上课时间
		public String addonLineTimeRecord(HttpServletRequest request) {
			// uid is not checked. type is parsed before any check, so a missing or non-numeric
			// type throws NumberFormatException.
			String menuId = request.getParameter("menuId");
			String type = request.getParameter("type");
			String uid = request.getParameter("uid");
			int  typeInt = Integer.parseInt(type);
			// Only type 5 is recorded. Every other type is acknowledged with ok and nothing is
			// stored.
			if(typeInt == 5) {
				if(StringUtils.isEmpty(menuId)) {
					return Result.error("menuId is empty").toString();
				}
				int menuIdInt = Integer.parseInt(menuId);
				// Menu ids 279, 281, 284 and 285 return ok without calling addMenuRecord. Any
				// other numeric id is recorded for the uid.
				if(menuIdInt == 279 || menuIdInt == 281 || menuIdInt == 284 || menuIdInt == 285) {
					return Result.ok().toString();
				}else {
					IAccountService service = new AccountServiceImpl();
					service.addMenuRecord(uid, menuIdInt);
				}
			}
			return Result.ok().toString();
		}
		
		//课时解锁
		public String unlockLevel(HttpServletRequest request) {
			// All four parameters are required. bookId and levelId must be numeric.
			String bookId = request.getParameter("bookId");
			String levelId = request.getParameter("levelId");
			String unlockCode = request.getParameter("unlockCode");
			String uid = request.getParameter("uid");
			if(StringUtils.isEmpty(bookId)) {
				return Result.error("bookId is empty").toString();
			}
			if(StringUtils.isEmpty(levelId)) {
				return Result.error("levelId is empty").toString();
			}
			if(StringUtils.isEmpty(unlockCode)) {
				return Result.error("unlockCode is empty").toString();
			}
			if(StringUtils.isEmpty(uid)) {
				return Result.error("uid is empty").toString();
			}
			ITalkSceneService service = new TalkSceneServiceImpl();
			Map<String,String> map = service.unlockLevel(Integer.parseInt(bookId), Integer.parseInt(levelId), unlockCode, uid);
			String status = map.get("status");
			// The service map's status "0" means success. Any other status is parsed to an int and
			// sent with both messages; for example, status "2" becomes Result.error(2, msg,
			// enMsg).
			if(status.equals("0")) {
				return Result.ok().toString();
			}else {
				int resultStatus = Integer.parseInt(map.get("status"));
				return Result.error(resultStatus,map.get("msg"),map.get("enMsg")).toString();
			}
		}
		
		//获取书包列表
		public String getBookList(HttpServletRequest request) {
			// Returns every book from the service without filtering.
			ITalkSceneService service = new TalkSceneServiceImpl();
			JSONObject result = service.getBookList();
			return Result.ok().put(result).toString();
		}
		
		//获取书本中课时列表
		public String getLevelList(HttpServletRequest request) {
			// bookId must be numeric, because it is parsed before the service call.
			String bookId = request.getParameter("bookId");
			if(StringUtils.isEmpty(bookId)) {
				return Result.error("bookId is empty").toString();
			}
			String uid = request.getParameter("uid");
			if(StringUtils.isEmpty(uid)) {
				return Result.error("uid is empty").toString();
			}
			ITalkSceneService service = new TalkSceneServiceImpl();
			JSONObject result = service.getLevelList(Integer.parseInt(bookId),uid);
			return Result.ok().put(result).toString();
		}
		
		//获取课时中的课列表
		public String getLessonList(HttpServletRequest request) {
			// All three are required. bookId and levelId are parsed as ints.
			String bookId = request.getParameter("bookId");
			String levelId = request.getParameter("levelId");
			String uid = request.getParameter("uid");
			if(StringUtils.isEmpty(bookId)) {
				return Result.error("bookId is empty").toString();
			}
			if(StringUtils.isEmpty(uid)) {
				return Result.error("uid is empty").toString();
			}
			if(StringUtils.isEmpty(levelId)) {
				return Result.error("levelId is empty").toString();
			}
			ITalkSceneService service = new TalkSceneServiceImpl();
			JSONObject result = service.getLessonList(Integer.parseInt(bookId), Integer.parseInt(levelId), uid);
			return Result.ok().put(result).toString();
		}
		
		//获取版本号
		public String getLocalVersion(HttpServletRequest request) {
			// Wraps the locally stored version info. updateRes reads its "version" field from the
			// same call.
			IAccountService service = new AccountServiceImpl();
			JSONObject result = service.getLocalVersion();
			return Result.ok().put(result).toString();
		}
		
		
		//获取班级列表
		public String getClassList(HttpServletRequest request) {
			// An empty classList is returned as error code 0 with a bilingual message rather than
			// as an empty ok result.
			String uid = request.getParameter("uid");
			if(StringUtils.isEmpty(uid)) {
				return Result.error("uid is empty").toString();
			}
			IClassService service = new ClassServiceImpl();
			JSONObject result = service.getClassList(uid);
			if(result.getJSONArray("classList").isEmpty()) {
				return Result.error(0,"未加入班级", "You haven’t joined a class yet.").toString();
			}
			return Result.ok().put(result).toString();
		}
		
		//查看班级学生
		public String getClassStudent(HttpServletRequest request) {
			// classId is passed as a string to the class service.
			String classId = request.getParameter("classId");
			if(StringUtils.isEmpty(classId)) {
				return Result.error("classId is empty").toString();
			}
			IClassService service = new ClassServiceImpl();
			JSONObject result = service.getClassStudent(classId);
			return Result.ok().put(result).toString();
		}
		
		//查看班级进度
		public String getClassProgress(HttpServletRequest request) {
			// Wraps the class progress JSON from the service.
			String classId = request.getParameter("classId");
			if(StringUtils.isEmpty(classId)) {
				return Result.error("classId is empty").toString();
			}
			IClassService service = new ClassServiceImpl();
			JSONObject result = service.getClassProgress(classId);
			return Result.ok().put(result).toString();
		}
		
		//上课期间保存上课记录
		public String addStudentAttendance(HttpServletRequest request) {
			// recordInfo is passed through as a raw string. Its format is parsed by the service.
			String classId = request.getParameter("classId");
			String recordInfo = request.getParameter("recordInfo");
			if(StringUtils.isEmpty(classId)) {
				return Result.error("classId is empty").toString();
			}
			if(StringUtils.isEmpty(recordInfo)) {
				return Result.error("recordInfo is empty").toString();
			}
			IClassService service = new ClassServiceImpl();
			service.addStudentAttendance(classId, recordInfo);
			return Result.ok().toString();
		}
		
		//打开系统文件
		public String openSystemFile(HttpServletRequest request) {
			// Runs SystemUtil with argument 1 on a new thread and returns ok at once, without
			// waiting for it or reporting its outcome.
			SystemUtil util = new SystemUtil(1);
			Thread thread = new Thread(util);
			thread.start();
			return Result.ok().toString();
		}
		
		//下载
		public String downlownLesson(HttpServletRequest request) {
			// lessonIds is optional. If it is present and holds at least one non-blank id, only
			// those lessons and the book's unit package are downloaded and a download record is
			// saved. If it is absent or blank, the map stays null and downloadStart takes every
			// listed file.
			String bookId = request.getParameter("bookId");
			String levelId = request.getParameter("levelId");
			String uid = request.getParameter("uid");
			String lessonIds = request.getParameter("lessonIds");
			if(StringUtils.isEmpty(bookId)) {
				return Result.error("bookId is empty").toString();
			}
			if(StringUtils.isEmpty(levelId)) {
				return Result.error("levelId is empty").toString();
			}
			if(StringUtils.isEmpty(uid)) {
				return Result.error("uid is empty").toString();
			}
			
			Map<String,String> downloadLessonMap = null;
			if(!StringUtils.isEmpty(lessonIds)) {
				downloadLessonMap = getDownloadLevelMap(lessonIds, bookId, levelId);
				if(downloadLessonMap != null) {
				  // The record is written before the server is contacted, so it exists even when
				  // the fetch below returns null.
				  DownloadRecord record = new DownloadRecord();
				   record.addDownloadRecord(bookId, levelId, lessonIds,uid);
				}
			}
			// A null response from getDownloadContent is reported as no network. Otherwise the
			// download thread is started and ok returns right away.
			JSONObject respJson = getDownloadContent(uid,bookId,levelId);
			if(respJson != null) {
				downloadStart(respJson,downloadLessonMap,uid);
			}else {
				return Result.error("无网络").toString();
			}
			return Result.ok().toString();
		}
		
		//更新资源
		public String updateRes(HttpServletRequest request) {
			// Asks the server for a type 2 resource update, with book and level set to 0 and the
			// locally stored version. It then downloads the changed files on a background thread.
			String uid = request.getParameter("uid");
			if(StringUtils.isEmpty(uid)) {
				return Result.error("uid is empty").toString();
			}
			IAccountService service = new AccountServiceImpl();
			JSONObject result = service.getLocalVersion();
			String localVersion = result.getString("version");
			Map<String,String> params = new HashMap<>();
			params.put("uid", uid);
			params.put("appid", "1006");
			params.put("type", "2");
			params.put("bookId", "0");
			params.put("levelId", "0");
			params.put("version", localVersion);
			String respData = HttpRequestUtil.httpPostReq("http://service.example/teacher/getDownloadContent", params);
			JSONObject respJson = HelperUtils.resToJsonObj(respData);
			// A null parse result from HelperUtils.resToJsonObj is treated as no network
			// connection.
			if(respJson == null) {
				return Result.error("请连接网络").toString();
			}
			JSONObject resultObj = respJson.getJSONObject("result");
			String serverVersion = resultObj.getString("version");
			String downloadUrl = resultObj.getString("downloadUrl");
			int totalNum  = resultObj.getInt("totalNum");
			// The extra 1 in TOTALNUM is added on top of the server's file count; for example,
			// totalNum 10 gives TOTALNUM 11. PROGRESSNUM restarts at 0 before skipped files are
			// counted.
			Settings.TOTALNUM = totalNum+1;
			Settings.PROGRESSNUM = 0;
			JSONArray downloadFileArr = resultObj.getJSONArray("downloadFileList");
			List<String> downloadFileList = new ArrayList<String>();
			Map<String,Long> localHaveLevel = HelperUtil.getLocalLevel("/");
			// Keeps a server entry only when its last path segment names a level that is present
			// locally or contains "res". Each skipped entry counts as already done; for example,
			// three entries with one unmatched leave two to download and PROGRESSNUM at 1.
			for (Object object : downloadFileArr) {
				String fileName = String.valueOf(object);
				fileName = new File(fileName).getName();
				if(localHaveLevel.containsKey(fileName) || fileName.contains("res")) {
					downloadFileList.add(String.valueOf(object));
				}else {
					Settings.PROGRESSNUM = Settings.PROGRESSNUM + 1;
				}
			}
			// Local levels are scanned under the server version's folder. The thread runs in mode
			// 2 and saves into the project's resource directory.
			Map<String,Long> localLevel = HelperUtil.getLocalLevel("/"+serverVersion);
			DownloadUtil download = new DownloadUtil(downloadFileList, localLevel, downloadUrl, Settings.PROJECT_PATH+"/"+Settings.RES_PATH+"/", serverVersion,uid,2);
			Thread thread = new Thread(download);
			thread.start();
			return Result.ok().toString();
		}
		
		
		
		//获取下载进度
		public String getDownloadProgress(HttpServletRequest request) {
			// Reports the shared counters plus the lesson being downloaded and its percentage,
			// polled while the DownloadUtil thread runs.
			JSONObject result = new JSONObject();
			int lessonId = 0;
			int percentage = 0;
			result.put("totalNum", Settings.TOTALNUM);
			result.put("progress",Settings.PROGRESSNUM);
			result.put("isInstall", Settings.ISINSTALL);
			String levelLesson = DownloadUtil.downloadingKey;
			// A key in the "book-level-lesson-" form splits into three parts; for example,
			// "12-3-45-" gives lessonId 45, because split drops the trailing empty part. A unit
			// key such as "12-" has one part, so lessonId and percentage stay 0.
			String[] arr = levelLesson.split("-");
			if(arr.length == 3) {
				percentage = getPercentage();
				lessonId = Integer.parseInt(arr[2]);
			}
			result.put("lessonId", lessonId);
			result.put("percentage",percentage);
			System.out.println(Settings.DOWNLOAD_FLAG+"----------------getDownloadProgress--------");
			// When DOWNLOAD_FLAG is false, the counters are dropped and the client is told to
			// download again.
			if(!Settings.DOWNLOAD_FLAG) {
				return Result.error("网络错误,请重新下载").toString();
			}else {
				return Result.ok().put(result).toString();
			}
		}
		
		//保存奖励quxueCoin
		public String saveUserSydaraCoin(HttpServletRequest request) {
			// Both fields are required. recordInfo is passed through to the account service
			// unparsed.
			String classId = request.getParameter("classId");
			String recordInfo = request.getParameter("recordInfo");
			if(StringUtils.isEmpty(classId)) {
				return Result.error("classId is empty").toString();
			}
			if(StringUtils.isEmpty(recordInfo)) {
				return Result.error("recordInfo is empty").toString();
			}
			IAccountService service = new AccountServiceImpl();
			service.saveUserSydaraCoin(classId, recordInfo);
			return Result.ok().toString();
		}
		
		//获取flash数据
		public String getFlashData(HttpServletRequest request) {
			// All five identifiers are required and are passed through as strings.
			String bookId = request.getParameter("bookId");
			String levelId = request.getParameter("levelId");
			String lessonId = request.getParameter("lessonId");
			String partId = request.getParameter("partId");
			String dataName = request.getParameter("dataName");
			if(StringUtils.isEmpty(bookId)) {
				return Result.error("bookId is empty").toString();
			}
			if(StringUtils.isEmpty(levelId)) {
				return Result.error("levelId is empty").toString();
			}
			if(StringUtils.isEmpty(lessonId)) {
				return Result.error("lessonId is empty").toString();
			}
			if(StringUtils.isEmpty(partId)) {
				return Result.error("partId is empty").toString();
			}
			if(StringUtils.isEmpty(dataName)) {
				return Result.error("dataName is empty").toString();
			}
			IFlashInfoService service = new FlashInfoServiceImpl();
			JSONObject flashData = service.getFlashData(bookId, levelId, lessonId, partId, dataName);
			return Result.ok().put(flashData).toString();
		}
		
		//暂停或继续下载
		public String stopDownload(HttpServletRequest request) {
			// status "1" pauses. Any other value, including a missing one, resumes from the saved
			// record. bookId, levelId and uid are not checked.
			String status = request.getParameter("status");
			String bookId = request.getParameter("bookId");
			String levelId = request.getParameter("levelId");
			String uid = request.getParameter("uid");
			if("1".equals(status)) {
				// Setting STOP_DOWNLOAD_THREAD is the only signal to the running thread. The
				// current percentage and lessonId are then saved so getLastDownload can report
				// them.
				Settings.STOP_DOWNLOAD_THREAD = true;
				//更新下载记录
				String levelLesson = DownloadUtil.downloadingKey;
				String[] arr = levelLesson.split("-");
				int percentage = getPercentage();
				int lessonId = 0;
				if(arr.length == 3) {
					lessonId = Integer.parseInt(arr[2]);
				}
				DownloadRecord record = new DownloadRecord();
				record.updateDownloadRecord(bookId, levelId, uid, percentage, lessonId);
			}else {
				DownloadRecord record = new DownloadRecord();
				// Resuming needs a saved record. Without one, the call returns ok and does
				// nothing.
				DownloadRecord entity =  record.getDownloadRecord(bookId, levelId, uid);
				if(entity != null) {
					// Rebuilds the prefix map from the lesson list saved in the record and fetches
					// a fresh file list before restarting through downloadStart.
					Map<String,String> downloadLessonMap = getDownloadLevelMap(entity.getDownload_info(), bookId, levelId);
					JSONObject respJson = getDownloadContent(uid, bookId, levelId);
					if(respJson != null) {
						downloadStart(respJson,downloadLessonMap,uid);
					}else {
						return Result.error("无网络").toString();
					}
				}
			}
			return Result.ok().toString();
		}
		
		//获取上次下载记录
		public String getLastDownload(HttpServletRequest request) {
			// When no record exists, the response still returns, with lastDownloadStatus 0, zero
			// percentage and lessonId, and an empty lessonIds.
			JSONObject result = new JSONObject();
			String bookId = request.getParameter("bookId");
			String levelId = request.getParameter("levelId");
			String uid = request.getParameter("uid");
			int lastDownloadStatus = 0;
			int percentage = 0;
			int lessonId = 0;
			String lessonIds = "";
			DownloadRecord record = new DownloadRecord();
			DownloadRecord entity =  record.getDownloadRecord(bookId, levelId, uid);
			if(entity != null) {
				lastDownloadStatus = 1;
				percentage = entity.getProgress();
				lessonId = entity.getLesson_id();
				lessonIds = entity.getDownload_info();
			}
			result.put("lastDownloadStatus", lastDownloadStatus);
			result.put("percentage", percentage);
			result.put("lessonId", lessonId);
			result.put("lessonIds", lessonIds);
			return Result.ok().put(result).toString();
		}
		
		//检测是否安装成功
		public String isInstall() {
			// Starts InstallUtil on its own thread and returns ok without waiting for a result.
			InstallUtil util = new InstallUtil();
			Thread thread = new Thread(util);
			thread.start();
			return Result.ok().toString();
		}
		
		//请求云端资源
		public  JSONObject getDownloadContent(String uid,String bookId,String levelId) {
			Map<String,String> params = new HashMap<>();
			params.put("uid", uid);
			params.put("appid", "1006");
			params.put("type", "1");
			params.put("bookId", bookId);
			params.put("levelId", levelId);
			params.put("version", "-1");
			String respData = HttpRequestUtil.httpPostReq("http://service.example/teacher/getDownloadContent", params);
			JSONObject respJson = HelperUtils.resToJsonObj(respData);
			return respJson;
		}
		
		//获取下载百分比
		public  int getPercentage() {
			//因为不同课下载的用'-'隔开。所以转成map的key中也是用'-'进行隔开
			int percentage = 0;
			long downloadSize = 0;
			int partNum = 0;
			String levelLesson = DownloadUtil.downloadingKey;
			File parentFile = new File(Settings.PROJECT_PATH+"/"+Settings.RES_PATH);
			File[] listFiles = parentFile.listFiles();
			for (File file : listFiles) {
				if(file.getAbsolutePath().endsWith(".zip") && file.getAbsolutePath().contains(levelLesson)) {
					downloadSize = downloadSize + file.length();
					partNum = partNum +1;
				}
			}
			if(Settings.LESSON_PART_NUM_MAP.containsKey(levelLesson) && partNum > 0) {
				Integer totalPartNum = Settings.LESSON_PART_NUM_MAP.get(levelLesson);
				// With 4 expected parts and 2 found, partSize is 2. If 50 of 100 bytes are
				// present, the cast gives 50 first, then integer division gives 25.
				int partSize = totalPartNum/partNum;
				Long totalLength = DownloadUtil.downLoadSizeMap.get(levelLesson);
				percentage = (int) ((double)(downloadSize)/totalLength*100)/partSize;
			}
			return percentage;
		}
		//开始下载
		public void downloadStart(JSONObject respJson,Map<String,String> downloadLessonMap,String uid) {
			JSONObject resultObj = respJson.getJSONObject("result");
			String downloadUrl = resultObj.getString("downloadUrl");
			boolean batchDownloadFlag = false;
			Settings.PROGRESSNUM = 0;
			Settings.STOP_DOWNLOAD_THREAD = false;
			Settings.LESSON_PART_NUM_MAP = new HashMap<>();
			Settings.DOWNLOAD_FLAG = true;
			Map<String,Integer> lessonPartNum = new HashMap<>();
			if(downloadLessonMap != null && downloadLessonMap.size() > 0) {
				batchDownloadFlag = true;
			}
			JSONArray downloadFileArr = resultObj.getJSONArray("downloadFileList");
			List<String> downloadFileList = new ArrayList<>();
			for (Object object : downloadFileArr) {
				String downloadFileName = String.valueOf(object);
				if(batchDownloadFlag) {
					String fileName = new File(downloadFileName).getName();
					// Cuts the file name after its last '-' and keeps the dash; for example,
					// "12-3-45-2.zip" becomes "12-3-45-" and a unit package "12-1.zip" becomes
					// "12-". This prefix is matched against the map keys.
					fileName  = fileName.substring(0, fileName.lastIndexOf("-")+1);
					if(downloadLessonMap.containsKey(fileName)) {
						// Counts matched files per prefix, and the first file of a prefix counts
						// 1. Files whose prefix is not in the map are skipped in batch mode.
						if(lessonPartNum.containsKey(fileName)) {
							lessonPartNum.put(fileName, lessonPartNum.get(fileName)+1);
						}else {
							lessonPartNum.put(fileName, 0);
							lessonPartNum.put(fileName, lessonPartNum.get(fileName)+1);
						}
					}else {
						continue;
					}
				}
				downloadFileList.add(downloadFileName);
				// TOTALNUM is the number of kept files plus 1, updated as each file is kept.
				Settings.TOTALNUM = downloadFileList.size()+1;
			}
			Map<String,Long> localLevel = HelperUtil.getLocalLevel("");
			// Publishes the per-prefix part counts before the thread starts, so getPercentage can
			// look up the current key.
			Settings.LESSON_PART_NUM_MAP = lessonPartNum;
			// Mode 1 with an empty version string, saving into the same resource directory as
			// updateRes.
			DownloadUtil download = new DownloadUtil(downloadFileList, localLevel, downloadUrl, Settings.PROJECT_PATH+"/"+Settings.RES_PATH+"/","",uid,1);
			Thread thread = new Thread(download);
			thread.start();
		}
		//获取下载的课map
		public  Map<String,String> getDownloadLevelMap(String lessonIds,String bookId,String levelId){
			Map<String,String> downloadLessonMap = new HashMap<>();
			String[] lessonArr = lessonIds.split(",");
			Map<String, Integer>  levelIdMap = Book.getOldBookIdAndLevelIdMap(bookId, levelId);
			int newBookId = levelIdMap.get("bookId");
			for (String lessonId : lessonArr) {
				if(!"".equals(lessonId.trim())) {
					// With mapped book 12 and level 3, "5,,7" gives "12-3-5-" and "12-3-7-". The
					// trailing dash matches the prefix cut in downloadStart.
					String lessonZipName = newBookId +"-"+levelIdMap.get("levelId")+"-"+lessonId+"-";
					downloadLessonMap.put(lessonZipName, lessonZipName);
				}
			}
			// The book's unit package "12-" is added only when at least one lesson was listed.
			// When none was listed, the method returns null and callers download every listed
			// file.
			if(downloadLessonMap.size() > 0) {
				//同时下载书本的单元信息包
				String unitInfoName = newBookId +"-";
				downloadLessonMap.put(unitInfoName, unitInfoName);
				return downloadLessonMap;
			}
			return null;
		}
		//更新班级最后一次上课进度
		public String updateClassLastProgress(HttpServletRequest request) {
			// All five identifiers are required and are passed to the service as strings.
			String uid = request.getParameter("uid");
			String classId = request.getParameter("classId");
			String bookId = request.getParameter("bookId");
			String levelId = request.getParameter("levelId");
			String lessonId = request.getParameter("lessonId");
			if(StringUtils.isEmpty(uid)) {
				return Result.error("uid is empty").toString();
			}
			if(StringUtils.isEmpty(bookId)) {
				return Result.error("bookId is empty").toString();
			}
			if(StringUtils.isEmpty(levelId)) {
				return Result.error("levelId is empty").toString();
			}
			if(StringUtils.isEmpty(lessonId)) {
				return Result.error("lessonId is empty").toString();
			}
			if(StringUtils.isEmpty(classId)) {
				return Result.error("classId is empty").toString();
			}
			IAccountService service = new AccountServiceImpl();
			service.updateClassLastProgress(uid, bookId, levelId, lessonId, classId);
			return Result.ok().toString();
		}
		
		
		//退出登录
		public void loginOut(HttpServletRequest request) {
			// type is not checked and no response body is returned.
			String type = request.getParameter("type");
			IAccountService service = new AccountServiceImpl();
			service.loginOut(type);
		}
		
		//上课行为转发到微信
		public String sendToParentWX(HttpServletRequest request) {
			String classId = request.getParameter("classId");
			String recordInfo = request.getParameter("recordInfo");
			if(StringUtils.isEmpty(recordInfo)) {
				return Result.error("recordInfo is empty").toString();
			}
			if(StringUtils.isEmpty(classId)) {
				return Result.error("classId is empty").toString();
			}
			IClassService service = new ClassServiceImpl();
			// Only status 1 is reported as a failed send. Any other value is treated as success.
			int status = service.sendToParentWX(classId, recordInfo);
			if(status == 1) {
				return Result.error("网络错误,发送失败..","Network error. Failed to send the command.").toString();
			}else {
				return Result.ok().toString();
			}
		}
		
		//下载班级学生的头像
		public String updateStudentIcon(HttpServletRequest request) {
			String classId = request.getParameter("classId");
			if(StringUtils.isEmpty(classId)) {
				return Result.error("classId is empty").toString();
			}
			// Unlike downloadStart, starting the icon update sets STOP_DOWNLOAD_THREAD to true,
			// and stopUpdateStudentIcon sets it back to false. The counters are zeroed before the
			// thread starts.
			Settings.DOWNLOAD_FLAG = true;
			Settings.STOP_DOWNLOAD_THREAD = true;
			Settings.TOTAL_STUDENT_ICON_NUM = 0;
			Settings.DOWNLOADED_STUDENT_ICON_NUM  = 0;
			UpdateStudentIconUtils download = new UpdateStudentIconUtils(classId);
			Thread thread = new Thread(download);
			thread.start();
			return Result.ok().toString();
		}
		//停止更新学生头像
		public String stopUpdateStudentIcon(HttpServletRequest request) {
			// Only resets the shared flags and counters. The worker thread is not referenced here.
			Settings.STOP_DOWNLOAD_THREAD = false;
			Settings.TOTAL_STUDENT_ICON_NUM = 0;
			Settings.DOWNLOADED_STUDENT_ICON_NUM = 0;
			Settings.DOWNLOAD_FLAG = true;
			return Result.ok().toString();
		}
		//获取更新班级学生头像的的进度
		public String getUpdateStudentIconProgress(HttpServletRequest request) {
			JSONObject result = new JSONObject();
			if(!Settings.DOWNLOAD_FLAG) {
				return Result.error("网络错误","Network error.").toString();
			}
			int total = Settings.TOTAL_STUDENT_ICON_NUM;
			int downloaded = Settings.DOWNLOADED_STUDENT_ICON_NUM;
			// Float division before truncation; for example, 3 of 12 icons gives 25.
			int percentage = (int)((float)downloaded/total*100);
			result.put("percentage", percentage);
			return Result.ok().put(result).toString();
		}
		 //检测本地离线登录状态
		 	public int checkLocalLoginStatus() {
		 		// Passes 1 and Settings.UID to the service and returns its status code unchanged.
		 		IAccountService service = new AccountServiceImpl();
		 		int status = service.checkLocalLoginStatus(1, Settings.UID);
		 		return status;
		 	}
}
