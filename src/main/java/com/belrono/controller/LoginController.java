/*
 * Handles the login form. It screens the username and password with SQLCheck, then loads the
 * stored id and BCrypt hash for that username and compares them. On a match, the numeric id goes
 * into the session under "userId", where MessageBoardController reads it. Every failure path after
 * the blacklist test renders the "error" view with status 500.
 */
package com.belrono.controller;

import com.belrono.exception.SQLException;
import com.belrono.utils.SQLCheck;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.sql.ResultSet;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class LoginController {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @RequestMapping("/login")
    public String doLogin(HttpServletRequest request, Model model, HttpSession session) throws Exception {
        String username = request.getParameter("username");
        String password = request.getParameter("passwd");

        if (username != null && password != null) {
            // Matching is by uppercase substring, so a username such as "candor" is banned here
            // because it contains "DO" and "OR".
            if (SQLCheck.checkBlackList(username) && SQLCheck.checkBlackList(password)) {
                // This concatenated text is only passed to SQLCheck.check for validation and is
                // never executed.
                String sql = "SELECT id,passwd FROM message_users WHERE username = '" + username + "'";
                if(SQLCheck.check(sql)){
                    try {
                        // the username is bound as a parameter instead of being concatenated into the query
                        List<String> pass = jdbcTemplate.query("SELECT id,passwd FROM message_users WHERE username = ?", new RowMapper<String>() {
                            @Override
                            public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                                try {
                                    // Both columns are packed into one string so the mapper
                                    // returns a single value; the split below undoes it.
                                    return rs.getString(1) + "/" + rs.getString(2);
                                } catch (java.sql.SQLException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }, username);
                        if (!pass.isEmpty()){
                            // The limit of 2 splits at the first slash only, so a hash containing
                            // "/" stays whole in info[1]; only the first row is used.
                            String[] info = pass.get(0).split("/", 2);
                            String dbPassword = info[1];
                            if (dbPassword != null && new BCryptPasswordEncoder().matches(password, dbPassword)) {
                                // The id was read as text, so it is parsed back to int; the other
                                // controller casts the session value to Integer.
                                int userId = Integer.parseInt(info[0]);
                                session.setAttribute("userId", userId);
                                return "redirect:/";
                            } else {
                                model.addAttribute("status", 500);
                                model.addAttribute("message", "Incorrect Username/Password\uff5e");
                            }

                        }else{
                            model.addAttribute("status", 500);
                            model.addAttribute("message", "Incorrect Username/Password\uff5e");
                        }
                    } catch (Exception ex) {
                        model.addAttribute("status", 500);
                        // Any exception from the query, the id parsing or the hash comparison ends
                        // here, and its text becomes the page message.
                        model.addAttribute("message", ex.toString());
                    }
                }else{
                    model.addAttribute("status", 500);
                    model.addAttribute("message", "check error~");
                }
                return "error";
            } else {
                model.addAttribute("status", 500);
                model.addAttribute("message", "Ban!");
                return "error";
            }
        } else {
            return "login";
        }
    }
}
