INSERT INTO message_users (username, passwd) VALUES ('admin', 'admin123') ON CONFLICT (username) DO NOTHING;
