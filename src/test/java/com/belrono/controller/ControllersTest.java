/*
 * Drives the login, board and post endpoints through MockMvc, with JdbcTemplate seeding rows and
 * reading results back from the same database. The board and posting endpoints depend on a
 * "userId" session attribute, which a successful login sets and firstAccount supplies directly.
 * Rejected input is expected to render the "error" view with a "message" model attribute, and the
 * distinct messages tell each kind of rejection apart.
 */
package com.belrono.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.sql.Timestamp;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.transaction.annotation.Transactional;

// Runs on the PostgreSQL database that scripts/postgres.sh prepares; each test's writes are rolled back.
@SpringBootTest
@AutoConfigureMockMvc
@Transactional
class ControllersTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Builds a session as if account id 1 had logged in, so tests can skip the login request.
     */
    private MockHttpSession firstAccount() {
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("userId", 1);
        return session;
    }

    /**
     * Counts stored rows with exactly this content, so a test can check whether a post was saved
     * or refused.
     */
    private int stored(String content) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM messages WHERE content = ?", Integer.class, content);
    }

    @Test
    void login() throws Exception {
        mvc.perform(get("/login")).andExpect(view().name("login"))
                .andExpect(content().string(Matchers.containsString("name=\"passwd\"")));
        // Expects an existing admin account with id 1; a successful login redirects home and
        // stores that id as "userId".
        mvc.perform(post("/login").param("username", "admin").param("passwd", "admin123"))
                .andExpect(redirectedUrl("/")).andExpect(request().sessionAttribute("userId", 1));
        // The stored password must differ from the plaintext, so login cannot be a plain string
        // comparison.
        assertNotEquals("admin123",
                jdbcTemplate.queryForObject("SELECT passwd FROM message_users WHERE id = 1", String.class));
        // Inserting a hashed row directly checks that login verifies hashes it did not create, and
        // that a slash in the password passes the filter.
        jdbcTemplate.update("INSERT INTO message_users (username, passwd) VALUES (?, ?)",
                "bob", "$2a$10$/Bh6Zq2gXFQW.1CK8LfCH.iD4SbAqstXGqpraeLhqBPzm6ZyxyRU."); // BCrypt of "top/secret"
        mvc.perform(post("/login").param("username", "bob").param("passwd", "top/secret"))
                .andExpect(redirectedUrl("/"));
        // A wrong password reaches the credential check and fails there, giving a different
        // message from the blacklist rejection below.
        mvc.perform(post("/login").param("username", "admin").param("passwd", "wrong"))
                .andExpect(view().name("error"))
                .andExpect(model().attribute("message", "Incorrect Username/Password\uff5e"));
        // Quote-based input gets "Ban!", so it is refused by the filter rather than by a failed
        // credential check.
        mvc.perform(post("/login").param("username", "admin").param("passwd", "x' or '1'='1"))
                .andExpect(view().name("error")).andExpect(model().attribute("message", "Ban!"));
    }

    @Test
    void board() throws Exception {
        // Without a session the board redirects to the login page.
        mvc.perform(get("/")).andExpect(redirectedUrl("/login"));
        // Dating the rows a minute ahead, with the second row 1000 ms later, puts both above any
        // existing rows if the board lists newest first.
        long now = System.currentTimeMillis() + 60000;
        jdbcTemplate.update("INSERT INTO messages (user_id, content, created_at) VALUES (?, ?, ?)",
                1, "older message", new Timestamp(now));
        jdbcTemplate.update("INSERT INTO messages (user_id, content, created_at) VALUES (?, ?, ?)",
                1, "newer message", new Timestamp(now + 1000));
        String page = mvc.perform(get("/").session(firstAccount())).andExpect(view().name("index"))
                .andReturn().getResponse().getContentAsString();
        // The first test confirms the newer message appears at all, because indexOf returns -1
        // when it is missing; the second confirms it comes before the older one.
        assertTrue(page.indexOf("newer message") >= 0 && page.indexOf("newer message") < page.indexOf("older message"));
    }

    @Test
    void postMessage() throws Exception {
        // A valid post is saved once and redirects back to the board.
        mvc.perform(post("/post_message").param("content", "hello board").session(firstAccount()))
                .andExpect(redirectedUrl("/"));
        assertEquals(1, stored("hello board"));
        // Content containing "union select" is refused with its own message.
        mvc.perform(post("/post_message").param("content", "union select").session(firstAccount()))
                .andExpect(view().name("error")).andExpect(model().attribute("message", "Hacker\uff01"));
        // A count of zero shows the refusal happens before the row is inserted.
        assertEquals(0, stored("union select"));
    }
}
