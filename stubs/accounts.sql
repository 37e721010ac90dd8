-- Stand-in for the sign-in service: one staff account and two H5 users (passwords as SHA-256 hex).
-- Load it after the program has started once and created the tables.
INSERT INTO sys_user (id, loginname, username, password) VALUES
    ('staff1', 'admin', 'Administrator', SHA2('admin123', 256));
INSERT INTO `user` (id, loginname, username, password, unionName, unitName) VALUES
    ('h5user1', 'alice', 'Alice', SHA2('alice123', 256), 'Union A', 'Unit 1'),
    ('h5user2', 'bob', 'Bob', SHA2('bob123', 256), 'Union B', 'Unit 2');
