/*
 * Shows the message board only to the session whose userId is 1. The index lists every message
 * newest first, and posting inserts one row after the same blacklist and statement checks the
 * login uses.
 */
package com.belrono.controller;

import com.belrono.utils.SQLCheck;

import jakarta.servlet.http.HttpSession;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class MessageBoardController {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @GetMapping("/")
    public String index(HttpSession session, Model model) {
        Integer userId = (Integer) session.getAttribute("userId");
        // The null test must come first because userId != 1 unboxes the Integer and would throw on
        // null; any other user is sent to login.
        if (userId == null || userId != 1) {
            return "redirect:/login";
        }
        String sql = "SELECT * FROM messages ORDER BY created_at DESC";
        List<Map<String, Object>> messages = jdbcTemplate.queryForList(sql);
        model.addAttribute("messages", messages);
        return "index";
    }

    @PostMapping("/post_message")
    public String postMessage(@RequestParam String content, HttpSession session, Model model) {
        Integer userId = (Integer) session.getAttribute("userId");
        if (userId == null || userId != 1) {
            // This sends the request to "/", which in turn sends a session that is not admitted on
            // to /login.
            return "redirect:/";
        }
        // Built only for SQLCheck.check, which parses it as an INSERT; the statement that actually
        // runs is the bound one below.
        String sql = "INSERT INTO messages (user_id, content) VALUES (" + userId + ", '" + content + "')";

        if(SQLCheck.checkBlackList(content)){
            if(SQLCheck.check(sql)){
                // values are bound as parameters instead of being concatenated into the statement
                jdbcTemplate.update("INSERT INTO messages (user_id, content) VALUES (?, ?)", userId, content);
            }else{
                // A statement that fails the check is dropped with no message to the user.
                return "redirect:/";
            }
        }else{
            model.addAttribute("status", 500);
            model.addAttribute("message", "Hacker\uff01");
            return "error";
        }
        return "redirect:/";
    }
}
