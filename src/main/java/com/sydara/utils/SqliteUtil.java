/*
 * Runs plain SQL against SQLite files through JDBC and maps result rows onto objects by
 * reflection. Program databases sit in the program folder and are created from a /db/<name>.sql
 * classpath script the first time they are opened. Lesson databases under res are opened as they
 * are. Reads return an empty list on any failure, and writes only print their error.
 */
package com.sydara.utils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地 sqlite 数据库工具类
 */
public class SqliteUtil {

    // 程序目录中的数据库,不存在时按 db/ 下的建表脚本创建
    private static synchronized Connection getConnection(String dbName) throws Exception {
        // getConnection is synchronized, so two threads cannot both find the file missing and run
        // the script twice.
        File dbFile = new File(Settings.PROJECT_PATH, dbName);
        if (!dbFile.exists()) {
            createDb(dbFile, dbName);
        }
        return DriverManager.getConnection("jdbc:sqlite:" + dbFile.getPath());
    }

    private static void createDb(File dbFile, String name) throws Exception {
        String script;
        // If the script resource is missing, in is null and readAllBytes throws, so the database
        // file is not created.
        try (InputStream in = SqliteUtil.class.getResourceAsStream("/db/" + name + ".sql")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Creates the program folder if needed, so that SQLite can create the file.
        dbFile.getParentFile().mkdirs();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getPath());
                Statement stmt = conn.createStatement()) {
            // Statements are split at every ';', so a script must not hold one inside a literal or
            // a trigger body. The empty piece after the last ';' is skipped.
            for (String sql : script.split(";")) {
                if (!sql.trim().isEmpty()) {
                    stmt.executeUpdate(sql);
                }
            }
        }
    }

    // 查询,按列名写入实体类的同名字段
    public static <T> List<T> getList(Class<T> clazz, String sql, String dbName) {
        try (Connection conn = getConnection(dbName)) {
            return query(conn, clazz, sql);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    // 查询资源包中的课程数据库
    public static <T> List<T> getFlashDataList(Class<T> clazz, String sql, String path) {
        // path is relative to the res folder. No script is run here for a missing database.
        String dbPath = Settings.PROJECT_PATH + "/" + Settings.RES_PATH + "/" + path;
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath)) {
            return query(conn, clazz, sql);
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    private static <T> List<T> query(Connection conn, Class<T> clazz, String sql) throws Exception {
        List<T> list = new ArrayList<>();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                // clazz needs a no-argument constructor.
                T entity = clazz.getDeclaredConstructor().newInstance();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Field field;
                    try {
                        // A column label must equal the name of a field declared in clazz itself,
                        // such as s_icon. Columns with no such field are skipped, and inherited
                        // fields are never set.
                        field = clazz.getDeclaredField(meta.getColumnLabel(i));
                    } catch (NoSuchFieldException e) {
                        continue;
                    }
                    field.setAccessible(true);
                    // int fields are read with getInt, where SQL NULL gives 0. Every other field
                    // is set from getString, so it must be a String. Otherwise the row throws and
                    // getList returns an empty list.
                    if (field.getType() == int.class) {
                        field.setInt(entity, rs.getInt(i));
                    } else {
                        field.set(entity, rs.getString(i));
                    }
                }
                list.add(entity);
            }
        }
        return list;
    }

    // 增删改
    public static void update(String sql, String dbName) {
        try (Connection conn = getConnection(dbName); Statement stmt = conn.createStatement()) {
            // Failures are only printed, so the caller cannot tell whether the statement ran.
            stmt.executeUpdate(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取表的全部列名
    public static List<String> getTableColumn(String table, String dbName) {
        List<String> columns = new ArrayList<>();
        try (Connection conn = getConnection(dbName); Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                columns.add(rs.getString("name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columns;
    }
}
