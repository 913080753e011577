/*
 * Builds the schema with CreateTableUtil in an empty user_store.db inside a new temporary project
 * folder, fills the book table and checks two query results against it.
 */
package com.sydara;

import static com.sydara.Fixture.rows;
import static org.junit.Assert.assertEquals;

import com.sydara.utils.CreateTableUtil;
import com.sydara.utils.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** The developers' table scripts (CreateTableUtil), on a database of their own. */
public class TableScriptsTest {

    @Test
    public void theScriptsMakeTheBookTableAndFillIt() throws Exception {
        // PROJECT_PATH is static, so this temporary folder stays the project path for anything run
        // later in the same JVM.
        Settings.PROJECT_PATH = Files.createTempDirectory("sydara").toString();
        // a database without tables, as the scripts start from
        new File(Settings.PROJECT_PATH, "user_store.db").createNewFile();
        CreateTableUtil tables = new CreateTableUtil();
        // The tables are created before the next call inserts books into them.
        tables.createUserStoreTableTest();
        tables.insertBookTableTest();
        assertEquals(List.of("sydara_Talk", "sydara_Phonics"), rows("user_store.db", "SELECT book_name FROM book WHERE level_id = 0 ORDER BY book_id"));
        assertEquals(List.of("1"), rows("user_store.db", "SELECT sort FROM book WHERE book_id = 1 AND level_id = 17 AND lesson_id = 0"));
    }
}
