/*
 * Servlet that answers GET requests by dispatching on the "api" query parameter to a fresh
 * TalkClientAction and writing back the string it returns. A few apis are handled inline:
 * testWindowStatus acts as a heartbeat that refreshes Settings.LAST_HEARTBEAT_TIME and may flag a
 * login made elsewhere, getTestData returns a text file under the project path, and loginOut
 * resets the login state. The static Settings.LOGIN_STATUS ties these together: once it is -2, the
 * response being built is replaced by an error and the flag drops to 1.
 */
package com.sydara.jetty.handler;

import com.sydara.action.TalkClientAction;
import com.sydara.utils.HelperUtil;
import com.sydara.utils.Result;
import com.sydara.utils.Settings;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * jetty 处理类
 *
 */
public class TalkClientHandler extends HttpServlet {

	private static final long serialVersionUID = -3153234397450559300L;


	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Every request must carry an api parameter, since trim is called on it directly;
		// surrounding spaces are ignored.
		String api = request.getParameter("api").trim();
		String returnStr = "";
		//jetty处理业务的接口
		TalkClientAction clientAction = new TalkClientAction();
		// Matching is exact and case-sensitive; an unknown api leaves returnStr empty, so only an
		// empty line is written back.
		if(api.equals("getCode")) {
			returnStr = clientAction.getCode(request);
		} else if(api.equals("login")) {
			returnStr = clientAction.login(request);
		} else if(api.equals("checkCode")) {
			returnStr = clientAction.checkCode(request);
		} else if(api.equals("perfectInformation")) {
			returnStr = clientAction.perfectInformation(request);
		} else if(api.equals("getLocalUserList")) {
			returnStr = clientAction.getLocalUserList(request);
		} else if(api.equals("deleteLocalUser")) {
			returnStr = clientAction.deleteLocalUser(request);
		} else if(api.equals("getLocalVersion")) {
			returnStr = clientAction.getLocalVersion(request);
		} else if(api.equals("getLoginInfo")) {
			returnStr = clientAction.getLoginInfo(request);
		} else if(api.equals("addonLineTimeRecord")) {
			returnStr = clientAction.addonLineTimeRecord(request);
		} else if(api.equals("getClassList")) {
			returnStr = clientAction.getClassList(request);
		} else if(api.equals("getClassProgress")) {
			returnStr = clientAction.getClassProgress(request);
		} else if(api.equals("getClassStudent")) {
			returnStr = clientAction.getClassStudent(request);
		} else if(api.equals("addStudentAttendance")) {
			returnStr = clientAction.addStudentAttendance(request);
		} else if(api.equals("getBookList")) {
			returnStr = clientAction.getBookList(request);
		} else if(api.equals("getLevelList")) {
			returnStr = clientAction.getLevelList(request);
		} else if(api.equals("getLessonList")) {
			returnStr = clientAction.getLessonList(request);
		} else if(api.equals("unlockLevel")) {
			returnStr = clientAction.unlockLevel(request);
		} else if(api.equals("openSystemFile")) {
			returnStr = clientAction.openSystemFile(request);
		} else if(api.equals("downlownLesson")) {
			returnStr = clientAction.downlownLesson(request);
		} else if(api.equals("updateRes")) {
			returnStr = clientAction.updateRes(request);
		} else if(api.equals("getDownloadProgress")) {
			returnStr = clientAction.getDownloadProgress(request);
		} else if(api.equals("saveUserSydaraCoin")) {
			returnStr = clientAction.saveUserSydaraCoin(request);
		} else if(api.equals("getFlashData")) {
			returnStr = clientAction.getFlashData(request);
		} else if(api.equals("isInstall")) {
			returnStr = clientAction.isInstall();
		}else if(api.equals("testWindowStatus")){

			// No logged-in uid means status 0; with a uid, status 0 triggers
			// checkLocalLoginStatus, and a result of -1 marks the session as taken over with -2.
			if(StringUtils.isEmpty(Settings.UID)){
				//未登录
				Settings.LOGIN_STATUS = 0;
			}else{
				if(Settings.LOGIN_STATUS == 0){
					//在别的地方挤占了该包,请重新登录
					int code = clientAction.checkLocalLoginStatus();
					if(code == -1){
						Settings.LOGIN_STATUS = -2;
					}
				}
			}
			Settings.LAST_HEARTBEAT_TIME = System.currentTimeMillis();
			returnStr = Result.ok().toString();
		}else if(api.equals("stopDownload")){
			returnStr = clientAction.stopDownload(request);
		}else if(api.equals("getLastDownload")){
			returnStr = clientAction.getLastDownload(request);
		}else if(api.equals("updateClassLastProgress")){
			returnStr = clientAction.updateClassLastProgress(request);
		}else if(api.equals("getTestData")){
			File testFile = new File(Settings.PROJECT_PATH + "/res/myResData.txt");
			returnStr = HelperUtil.readTxtFile(testFile);
		}else if(api.equals("loginOut")){
			clientAction.loginOut(request);
			// Set to 0 after the action returns; a later heartbeat re-checks the login only while
			// Settings.UID is non-empty.
			Settings.LOGIN_STATUS = 0;
			returnStr = Result.ok().toString();
		}else if(api.equals("sendToParentWX")){
			returnStr = clientAction.sendToParentWX(request);
		} else if(api.equals("updateStudentIcon")){
			returnStr = clientAction.updateStudentIcon(request);
		} else if(api.equals("stopUpdateStudentIcon")){
			returnStr = clientAction.stopUpdateStudentIcon(request);
		} else if(api.equals("getUpdateStudentIconProgress")){
			returnStr = clientAction.getUpdateStudentIconProgress(request);
		}
		// Every api except the heartbeat is logged to the console as its name followed by its
		// result.
		if(!"testWindowStatus".equals(api)){
			System.out.println(api + returnStr);
		}
		// Takes priority over any api result: a heartbeat that just set -2 returns this error
		// instead of ok, and the status becomes 1 so only this one response carries it.
		if(Settings.LOGIN_STATUS == -2){
			//返回异常情况的状态码
			returnStr = Result.error(-2,"账号在其他地方登录,请重新登录","This account has been logged on to another computer, please log in again.").toString();
			Settings.LOGIN_STATUS = 1;
		}
		responseWrite(response,returnStr);
    }

	/**
	 * Always answers 200 with a UTF-8 text/html content type; println appends a line separator
	 * after the string.
	 */
	private void responseWrite(HttpServletResponse response, String jsonStr) throws IOException {
		response.setContentType("text/html;charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
		response.getWriter().println(jsonStr);
	}
	
	


}
