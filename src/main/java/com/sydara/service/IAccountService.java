package com.sydara.service;

import net.sf.json.JSONObject;

/**
 * Account operations: login, phone code request and check, profile completion, local user list and
 * deletion, login info, coin and progress saving, menu records and log upload.
 * updateClassLastProgress takes book, level and lesson ids as strings, while Teacher and
 * ITalkSceneService hold them as ints. deleteLocalUser receives all ids in one string, so callers
 * and the implementation must agree on its format.
 */
public interface IAccountService {

    /**
     * 
     * @Desc: 登录
     * @Param:@param userNo
     * @Param:@param password
     * @Return:int
     */
    public int login(String userNo, String password);

    /**
     * 
     * @Desc: 获取验证码
     * @Param:@param phone
     * @Param:@return
     * @Return:JSONObject
     */
    public JSONObject getCode(String phone);

    /**
     * 
     * @Desc: 检查验证码
     * @Param:@param phone
     * @Param:@param code
     * @Param:@param userNo
     * @Param:@return
     * @Return:JSONObject
     */
    public JSONObject checkCode(String phone, String code, String userNo);

    /**
     * 
     * @Desc: 完善信息
     * @Param:@param name
     * @Param:@param teacherNumber
     * @Param:@param phone
     * @Param:@param sex
     * @Param:@return
     * @Return:JSONObject
     */
    public JSONObject perfectInformation(String name, String teacherNumber, String phone, int sex);

    /**
     * 
     * @Desc: 获取本地user列表
     * @Param:@return
     * @Return:JSONObject
     */
    public JSONObject getLocalUserList();

    /**
     * 
     * @Desc: 删除本地用户
     * @Param:@param ids
     * @Return:void
     */
    public void deleteLocalUser(String ids);

    /**
     * 
     * @Desc: 获取client_version
     * @Param:@return
     * @Return:JSONObject
     */
    public JSONObject getLocalVersion();

    /**
     * 
     * @Desc: 获取登录信息
     * @Param:@param uid
     * @Param:@param status
     * @Param:@param bindStatus
     * @Param:@return
     * @Return:JSONObject
     */
    public JSONObject getLoginInfo(String uid, String status, int bindStatus);

    /**
     * 
     * @Desc: 写入墨趣币数据
     * @Param:@param classId
     * @Param:@param recordInfo
     * @Return:void
     */
    public void saveUserSydaraCoin(String classId, String recordInfo);

    /**
     * 
     * <p>
     * Title: updateClassLastProgress
     * </p>
     * <p>
     * Description: 自动更新class记录
     * </p>
     * 
     * @param uid
     * @param bookId
     * @param levelId
     * @param lessonId
     * @param class_id
     */
    public void updateClassLastProgress(String uid, String bookId, String levelId, String lessonId, String class_id);

    /**
     * 
     * @Desc: 检查本地登录状态
     * @Param:@param type
     * @Param:@param uid
     * @Return:int
     */
    public int checkLocalLoginStatus(int type, String uid);

    /**
     * 
     * @Desc: 退出登录
     * @Param:@param type
     * @Return:void
     */
    public void loginOut(String type);

    /**
     * 
     * @Desc: 添加menu点击记录
     * @Param:@param uid
     * @Param:@param menu_id
     * @Return:void
     */
    public void addMenuRecord(String uid, int menu_id);

    /**
     * 
     * @Desc: 向服务器推送log日志
     * @Return:void
     */
    public void pushLogToServer();
}
