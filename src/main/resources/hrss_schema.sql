CREATE TABLE IF NOT EXISTS t_hrss_usersearchlog (
  fid BIGINT NOT NULL PRIMARY KEY,
  fuserid BIGINT DEFAULT 0,
  fsearchtime TIMESTAMP,
  fsearchsceneid BIGINT DEFAULT 0,
  fsearchpageid BIGINT DEFAULT 0,
  fsearchkey VARCHAR(255) DEFAULT ' '
);
