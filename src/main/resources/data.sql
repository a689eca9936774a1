-- first account admin / admin123, its password stored as a BCrypt hash, and a row from before hashing is converted
INSERT INTO message_users (username, passwd) VALUES ('admin', '$2a$10$ENNVjSbknJKwOQ/MvIOHwuPM0i4FHC8hn2Cau59cd9NnP5BIser.W')
    ON CONFLICT (username) DO UPDATE SET passwd = EXCLUDED.passwd WHERE message_users.passwd = 'admin123';
