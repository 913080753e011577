/*
 * Downloads the icons of one class's students on a worker thread and reports progress through
 * Settings counters. Students come from user_store.db. A student's new icon URL falls back to the
 * old one, and the file is saved in the class's icon folder under the URL's last segment. The
 * student's record is updated after that. The first failed download sets DOWNLOAD_FLAG false and
 * ends the run, so later students are left untouched.
 */
package com.sydara.update.utils;

import com.sydara.pojo.ClassStudent;
import com.sydara.utils.Settings;
import com.sydara.utils.SqliteUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 下载班级学生头像
 */
public class UpdateStudentIconUtils implements Runnable {

    private String classId;

    public UpdateStudentIconUtils(String classId) {
        this.classId = classId;
    }

    @Override
    public void run() {
        // Doubling each quote keeps an id such as 10'1 inside the SQL literal, as 10''1.
        String sql = "SELECT * FROM class_student where class_id = '" + classId.replace("'", "''") + "'";
        List<ClassStudent> list = SqliteUtil.getList(ClassStudent.class, sql, "user_store.db");
        // The total is set before any download, so progress is the counter below measured against
        // the class size.
        Settings.TOTAL_STUDENT_ICON_NUM = list.size();
        String iconDir = ClassStudent.getUserIconDir(classId);
        new File(iconDir).mkdirs();
        for (ClassStudent student : list) {
            // The loop continues only while STOP_DOWNLOAD_THREAD is true. Once it is false, the
            // run ends before the next student.
            if (!Settings.STOP_DOWNLOAD_THREAD) {
                return;
            }
            if (StringUtils.isEmpty(student.getNew_s_icon())) {
                student.setNew_s_icon(student.getS_icon());
            }
            String icon = student.getNew_s_icon();
            if (!StringUtils.isEmpty(icon)) {
                // A URL ending in /s1001.svg?v=2 is saved as s1001.svg.
                String iconName = new File(icon).getName().split("\\?")[0];
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(icon).openConnection();
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(5 * 1000);
                    try (InputStream in = conn.getInputStream()) {
                        Files.copy(in, new File(iconDir, iconName).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (Exception e) {
                    System.out.println("网络错误");
                    Settings.DOWNLOAD_FLAG = false;
                    return;
                }
            }
            student.updateUserIcon();
            // Students without an icon are counted too, so a complete run ends with this equal to
            // the total.
            Settings.DOWNLOADED_STUDENT_ICON_NUM++;
        }
    }
}
