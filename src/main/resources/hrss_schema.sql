CREATE TABLE t_hrss_usersearchlog (
  fid BIGINT PRIMARY KEY,
  fuserid BIGINT,
  fsearchtime TIMESTAMP,
  fsearchsceneid BIGINT,
  fsearchpageid BIGINT,
  fsearchkey VARCHAR(255)
);
