package com.sydara.service;

import net.sf.json.JSONObject;

/**
 * 
 * <p>
 * Title: IClassService
 * </p>
 * <p>
 * Description:班级业务接口
 * </p>
 *
 */
public interface IClassService {
    /**
     * 
     * <p>
     * Title: getClassList
     * </p>
     * <p>
     * Description: 获取班级列表
     * </p>
     * 
     * @param uid
     * @return
     */
    public JSONObject getClassList(String uid);

    /**
     * 
     * <p>
     * Title: getClassProgress
     * </p>
     * <p>
     * Description: 获取班级进度
     * </p>
     * 
     * @param class_id
     * @return
     */
    public JSONObject getClassProgress(String class_id);

    /**
     * 
     * <p>
     * Title: getClassStudent
     * </p>
     * <p>
     * Description: 获取班级学生
     * </p>
     * 
     * @param class_id
     * @return
     */
    public JSONObject getClassStudent(String class_id);

    /**
     * 
     * <p>
     * Title: addStudentAttendance
     * </p>
     * <p>
     * Description: 添加学生签到
     * </p>
     * 
     * @param class_id
     * @param recordInfo
     * @return
     */
    public int addStudentAttendance(String class_id, String recordInfo);

    /**
     * 
     * @Desc: 发送微信信息给家长
     * @Param:@param class_id
     * @Param:@param recordInfo
     * @Param:@return
     * @Return:int
     */
    public int sendToParentWX(String class_id, String recordInfo);

}
