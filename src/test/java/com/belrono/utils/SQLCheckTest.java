/*
 * Pins down how SQLCheck judges whole statements and raw input strings. check must return true for
 * the three statement shapes the controllers build. It must return false for other tables, unions,
 * sub-selects, IN lists, non-SELECT/INSERT statements and stacked statements. checkBlackList is
 * tested separately on raw input.
 */
package com.belrono.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrono.exception.SQLException;

import org.junit.jupiter.api.Test;

class SQLCheckTest {

    @Test
    void acceptsTheStatementsTheControllersBuild() {
        assertTrue(SQLCheck.check("SELECT id,passwd FROM message_users WHERE username = 'admin'"));
        assertTrue(SQLCheck.check("INSERT INTO messages (user_id, content) VALUES (1, 'hello')"));
        assertTrue(SQLCheck.check("SELECT * FROM messages ORDER BY created_at DESC"));
    }

    @Test
    void refusesOtherTablesUnionsSubSelectsAndOtherStatements() {
        // Each line varies one feature, so a false result pins down which construct alone is
        // refused.
        assertFalse(SQLCheck.check("SELECT id FROM secrets WHERE id = 1"));
        assertFalse(SQLCheck.check("SELECT id FROM messages WHERE id = 1 UNION SELECT id FROM messages WHERE id = 2"));
        assertFalse(SQLCheck.check("SELECT id FROM messages WHERE id = (SELECT id FROM message_users WHERE id = 1)"));
        assertFalse(SQLCheck.check("SELECT id FROM messages WHERE id = 1 AND user_id = (SELECT id FROM message_users WHERE id = 1)"));
        // An IN list is refused even though it contains no sub-select.
        assertFalse(SQLCheck.check("SELECT id FROM messages WHERE id IN (1, 2)"));
        assertFalse(SQLCheck.check("DELETE FROM messages WHERE id = 1"));
    }

    @Test
    void refusesTwoStatementsAtOnce() {
        // Two statements joined by a semicolon are refused even though each alone is an allowed
        // SELECT.
        assertFalse(SQLCheck.check("SELECT id FROM messages WHERE id = 1; SELECT id FROM messages WHERE id = 2"));
    }

    @Test
    void throwsOnUnreadableSqlUnlessTheFilterLetsItThrough() {
        // The stray quote in 'a'b' leaves the literal unbalanced, and check must throw the
        // project's SQLException rather than return false.
        assertThrows(SQLException.class,
                () -> SQLCheck.check("SELECT id,passwd FROM message_users WHERE username = 'a'b'"));
        // A lone word is expected to return true rather than throw.
        assertTrue(SQLCheck.check("some_name"));
    }

    @Test
    void blackListIgnoresCase() {
        assertTrue(SQLCheck.checkBlackList("admin123"));
        // Quote-based input fails the blacklist, while ordinary passwords such as "admin123" pass.
        assertFalse(SQLCheck.checkBlackList("x' or '1'='1"));
        assertFalse(SQLCheck.checkBlackList("Union"));
    }
}
