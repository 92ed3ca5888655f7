-- Stands in for the SQL Server database mView_mPacs (the MVIEW connection): its Studies and
-- Images tables and the mv_* stored procedures DatabaseModel calls, in MariaDB syntax with the
-- same parameters (IN and OUT, in order) and result column names. Rerunnable: it drops and
-- rebuilds everything, seed data included.
--
-- MariaDB has no schemas. The program runs `use mView_mPacs` and then
-- `SELECT 1 FROM dbo.Studies ...`; here `dbo.Studies` means table Studies of a database named
-- dbo, so database dbo holds a view Studies over mView_mPacs.Studies (a plain view, so it is
-- also updatable). Three-part names such as `[mView_mPacs].[dbo].[Studies]` do not parse in
-- MariaDB at all; the server's sql_mode MSSQL only makes the [] quoting work.
SET SESSION sql_mode = 'STRICT_TRANS_TABLES,NO_ENGINE_SUBSTITUTION';

DROP DATABASE IF EXISTS mView_mPacs;
CREATE DATABASE mView_mPacs CHARACTER SET utf8mb4;
USE mView_mPacs;

-- One row per study. stddt/stdtm are kept DICOM style (yyyyMMdd, HHmmss). fpath3 is the storage
-- root on the archive host, fpath4 the study folder below it (Windows paths, as the archive
-- host is a Windows machine reached by SSH).
CREATE TABLE Studies (
	stdkey INT AUTO_INCREMENT PRIMARY KEY,
	stdinstuid VARCHAR(64) NOT NULL UNIQUE,
	acsno VARCHAR(64),
	stddt CHAR(8),
	stdtm VARCHAR(16),
	pid VARCHAR(64) NOT NULL,
	pnm VARCHAR(128),
	sex CHAR(1),
	pbd CHAR(8),
	modality VARCHAR(16),
	bodypart VARCHAR(64),
	physician VARCHAR(128),
	operator VARCHAR(128),
	dummy1 VARCHAR(128),
	fpath3 VARCHAR(255),
	fpath4 VARCHAR(255),
	KEY (pid)
);

-- One row per image; fpath is the file path below the storage root (fpath3).
CREATE TABLE Images (
	sopinstuid VARCHAR(64) PRIMARY KEY,
	stdinstuid VARCHAR(64) NOT NULL,
	srsinstuid VARCHAR(64) NOT NULL,
	srn INT,
	iin INT,
	fpath VARCHAR(255),
	KEY (stdinstuid)
);

DELIMITER //

-- True when the value is one of the '|'-separated keywords (a grouped combo entry), or when
-- no filter is given.
CREATE FUNCTION kw_match(val VARCHAR(128), kws VARCHAR(255)) RETURNS INT DETERMINISTIC
	RETURN kws IS NULL OR kws = '' OR FIND_IN_SET(UPPER(val), UPPER(REPLACE(kws, '|', ','))) > 0;
//

-- A blank or NULL text filter matches everything, otherwise it matches a part of the value.
CREATE FUNCTION txt_match(val VARCHAR(255), f VARCHAR(255)) RETURNS INT DETERMINISTIC
	RETURN f IS NULL OR f = '' OR val LIKE CONCAT('%', f, '%');
//

-- Date bounds come as yyyy-MM-dd or yyyyMMdd (the program converts only when both parse);
-- a blank bound is open.
CREATE FUNCTION dt_match(val VARCHAR(32), d1 VARCHAR(32), d2 VARCHAR(32)) RETURNS INT DETERMINISTIC
	RETURN (d1 IS NULL OR d1 = '' OR REPLACE(val, '-', '') >= REPLACE(d1, '-', ''))
		AND (d2 IS NULL OR d2 = '' OR LEFT(REPLACE(val, '-', ''), 8) <= REPLACE(d2, '-', ''));
//

-- Page count and row count for rowCnt rows per page.
CREATE PROCEDURE mv_pages(IN n INT, IN rowCnt INT, OUT pgCnt INT, OUT rsCnt INT)
BEGIN
	SET rsCnt = n;
	SET pgCnt = IF(rowCnt > 0, CEIL(n / rowCnt), 1);
END;
//

CREATE PROCEDURE mv_getStudyWorklist2(IN pid VARCHAR(64), IN pnm VARCHAR(128), IN sex VARCHAR(8),
	IN modality VARCHAR(255), IN bodypart VARCHAR(255), IN stddt1 VARCHAR(32), IN stddt2 VARCHAR(32),
	IN physician VARCHAR(128), IN operator VARCHAR(128),
	IN report VARCHAR(64), -- report filter; the program always sends NULL, so it is not applied
	IN rowCnt INT, IN pgNum INT, OUT pgCnt INT, OUT rsCnt INT)
BEGIN
	DECLARE n INT;
	DECLARE skip INT DEFAULT (GREATEST(pgNum, 1) - 1) * GREATEST(rowCnt, 0);
	DECLARE cnt INT DEFAULT IF(rowCnt > 0, rowCnt, 1000000);
	DROP TEMPORARY TABLE IF EXISTS wl;
	CREATE TEMPORARY TABLE wl AS
		SELECT s.* FROM Studies s
		WHERE txt_match(s.pid, pid) AND txt_match(s.pnm, pnm) AND (sex IS NULL OR sex = '' OR s.sex = sex)
			AND kw_match(s.modality, modality) AND kw_match(s.bodypart, bodypart)
			AND dt_match(s.stddt, stddt1, stddt2)
			AND txt_match(s.physician, physician) AND txt_match(s.operator, operator);
	SELECT COUNT(*) INTO n FROM wl;
	CALL mv_pages(n, rowCnt, pgCnt, rsCnt);
	SELECT w.stdinstuid, w.acsno, w.stddt, w.stdtm, w.pnm, w.dummy1, w.bodypart, w.pbd, w.pid, w.sex,
		w.modality, (SELECT COUNT(*) FROM Images i WHERE i.stdinstuid = w.stdinstuid) AS imgcnt,
		w.stdkey, w.physician, w.operator
	FROM wl w ORDER BY w.stddt DESC, w.stdtm DESC, w.stdkey DESC LIMIT skip, cnt;
	DROP TEMPORARY TABLE wl;
END;
//

-- Older eleven-parameter worklist, without physician, operator and dummy1.
CREATE PROCEDURE mv_getStudyWorklist(IN pid VARCHAR(64), IN pnm VARCHAR(128), IN sex VARCHAR(8),
	IN modality VARCHAR(255), IN bodypart VARCHAR(255), IN stddt1 VARCHAR(32), IN stddt2 VARCHAR(32),
	IN rowCnt INT, IN pgNum INT, OUT pgCnt INT, OUT rsCnt INT)
BEGIN
	DECLARE n INT;
	DECLARE skip INT DEFAULT (GREATEST(pgNum, 1) - 1) * GREATEST(rowCnt, 0);
	DECLARE cnt INT DEFAULT IF(rowCnt > 0, rowCnt, 1000000);
	DROP TEMPORARY TABLE IF EXISTS wl;
	CREATE TEMPORARY TABLE wl AS
		SELECT s.* FROM Studies s
		WHERE txt_match(s.pid, pid) AND txt_match(s.pnm, pnm) AND (sex IS NULL OR sex = '' OR s.sex = sex)
			AND kw_match(s.modality, modality) AND kw_match(s.bodypart, bodypart)
			AND dt_match(s.stddt, stddt1, stddt2);
	SELECT COUNT(*) INTO n FROM wl;
	CALL mv_pages(n, rowCnt, pgCnt, rsCnt);
	SELECT w.stdinstuid, w.acsno, w.stddt, w.stdtm, w.pid, w.pnm, w.sex, w.pbd, w.modality, w.bodypart,
		(SELECT COUNT(*) FROM Images i WHERE i.stdinstuid = w.stdinstuid) AS imgcnt, w.stdkey
	FROM wl w ORDER BY w.stddt DESC, w.stdtm DESC, w.stdkey DESC LIMIT skip, cnt;
	DROP TEMPORARY TABLE wl;
END;
//

CREATE PROCEDURE mv_getStudyHistory3(IN pid VARCHAR(64))
BEGIN
	SELECT s.stdinstuid, s.acsno, s.stddt, s.stdtm, s.pid, s.pnm, s.sex, s.pbd, s.modality, s.bodypart,
		(SELECT COUNT(*) FROM Images i WHERE i.stdinstuid = s.stdinstuid) AS imgcnt,
		s.physician, s.operator, s.dummy1, s.stdkey
	FROM Studies s WHERE s.pid = pid ORDER BY s.stddt DESC, s.stdtm DESC;
END;
//

CREATE PROCEDURE mv_getStudyHistory(IN pid VARCHAR(64))
BEGIN
	SELECT s.stdinstuid, s.acsno, s.stddt, s.stdtm, s.pid, s.pnm, s.sex, s.pbd, s.modality, s.bodypart,
		(SELECT COUNT(*) FROM Images i WHERE i.stdinstuid = s.stdinstuid) AS imgcnt, s.stdkey
	FROM Studies s WHERE s.pid = pid ORDER BY s.stddt DESC, s.stdtm DESC;
END;
//

CREATE PROCEDURE mv_getSeriesImages(IN stdinstuid VARCHAR(64))
BEGIN
	SELECT i.srsinstuid, i.sopinstuid, i.srn, i.iin, i.fpath, s.fpath3
	FROM Images i JOIN Studies s ON s.stdinstuid = i.stdinstuid
	WHERE i.stdinstuid = stdinstuid ORDER BY i.srn, i.iin;
END;
//

CREATE PROCEDURE mv_getSeriesImagesPath(IN stdinstuid VARCHAR(64))
BEGIN
	SELECT s.fpath3, s.fpath4, (SELECT COUNT(*) FROM Images i WHERE i.stdinstuid = s.stdinstuid) AS imgCnt
	FROM Studies s WHERE s.stdinstuid = stdinstuid;
END;
//

DELIMITER ;

-- Seed: two patients, three studies. The files lie in the SSH stand-in's folder under
-- D/mpacs/data/<fpath4> (seed-files.sh writes them).
INSERT INTO Studies (stdinstuid, acsno, stddt, stdtm, pid, pnm, sex, pbd, modality, bodypart, physician, operator, dummy1, fpath3, fpath4) VALUES
	('2.25.1001', 'ACC1001', '20240115', '103000', 'P0001', 'HONG^GILDONG', 'M', '19700101', 'MR', 'BRAIN', 'DR LEE', 'OP KIM', '', 'D:\\mpacs\\data', '20240115\\2.25.1001'),
	('2.25.1002', 'ACC1002', '20240220', '141500', 'P0001', 'HONG^GILDONG', 'M', '19700101', 'CT', 'CHEST', 'DR PARK', 'OP KIM', '', 'D:\\mpacs\\data', '20240220\\2.25.1002'),
	('2.25.1003', 'ACC1003', '20240305', '091000', 'P0002', 'KIM^YUNA', 'F', '19850505', 'CR', 'CHEST', 'DR LEE', 'OP CHOI', '', 'D:\\mpacs\\data', '20240305\\2.25.1003');

INSERT INTO Images (sopinstuid, stdinstuid, srsinstuid, srn, iin, fpath) VALUES
	('2.25.1001.1.1', '2.25.1001', '2.25.1001.1', 1, 1, '20240115\\2.25.1001\\2.25.1001.1.1.dcm'),
	('2.25.1001.1.2', '2.25.1001', '2.25.1001.1', 1, 2, '20240115\\2.25.1001\\2.25.1001.1.2.dcm'),
	('2.25.1001.1.3', '2.25.1001', '2.25.1001.1', 1, 3, '20240115\\2.25.1001\\2.25.1001.1.3.dcm'),
	('2.25.1002.1.1', '2.25.1002', '2.25.1002.1', 1, 1, '20240220\\2.25.1002\\2.25.1002.1.1.dcm'),
	('2.25.1002.1.2', '2.25.1002', '2.25.1002.1', 1, 2, '20240220\\2.25.1002\\2.25.1002.1.2.dcm'),
	('2.25.1002.2.1', '2.25.1002', '2.25.1002.2', 2, 1, '20240220\\2.25.1002\\2.25.1002.2.1.dcm'),
	('2.25.1003.1.1', '2.25.1003', '2.25.1003.1', 1, 1, '20240305\\2.25.1003\\2.25.1003.1.1.dcm');

-- `dbo.Studies` after `use mView_mPacs` (the duplicate check before upload).
DROP DATABASE IF EXISTS dbo;
CREATE DATABASE dbo CHARACTER SET utf8mb4;
CREATE VIEW dbo.Studies AS SELECT * FROM mView_mPacs.Studies;
