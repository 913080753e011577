/*
 * Turns a timestamp string into the whole days left before it, rounding toward negative infinity.
 */
package com.sydara.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

    // 距离过期时间(yyyy-MM-dd HH:mm:ss)的整天数,过期后为负数
    public static long expireDay(String expireTime) {
        try {
            Date expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expireTime);
            // With floorDiv, a time 36 hours ahead gives 1 and a time one hour past gives -1.
            return Math.floorDiv(expire.getTime() - System.currentTimeMillis(), 24L * 60 * 60 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            // A string that cannot be parsed also yields -1.
            return -1;
        }
    }
}
