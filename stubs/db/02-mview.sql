-- Stands in for the SQL Server database mView (the IVIEW connection): its Studies, Images and
-- Reports tables and the iv_* stored procedures DatabaseModel calls, in MariaDB syntax with the
-- same parameters (IN and OUT, in order) and result column names. Rerunnable.
-- Needs 01-mview_mpacs.sql first (it uses that script's kw_match, txt_match, dt_match).
-- `[mView].[dbo].[Studies]` (mv_changePnm, no callers) is a three-part name and does not parse
-- in MariaDB.
SET SESSION sql_mode = 'STRICT_TRANS_TABLES,NO_ENGINE_SUBSTITUTION';

DROP DATABASE IF EXISTS mView;
CREATE DATABASE mView CHARACTER SET utf8mb4;
USE mView;

-- stddt is yyyy-MM-dd (the program keeps its first ten characters); report_key -1 = no report.
CREATE TABLE Studies (
	stdkey INT AUTO_INCREMENT PRIMARY KEY,
	stdinstuid VARCHAR(64) NOT NULL UNIQUE,
	acsno VARCHAR(64),
	stddt CHAR(10),
	stdtm VARCHAR(16),
	pid VARCHAR(64) NOT NULL,
	pnm VARCHAR(128),
	sex CHAR(1),
	age VARCHAR(8),
	modality VARCHAR(16),
	bodypart VARCHAR(64),
	refer_doctor VARCHAR(128),
	report_key INT NOT NULL DEFAULT -1,
	KEY (pid)
);

-- fpath2 is the folder below the share (it holds the Short_Sav/Long_Sav cache folder name the
-- program looks for), fpath the file name in it.
CREATE TABLE Images (
	sopinstuid VARCHAR(64) PRIMARY KEY,
	stdinstuid VARCHAR(64) NOT NULL,
	srsinstuid VARCHAR(64) NOT NULL,
	srsno INT,
	imgno INT,
	fpath VARCHAR(255),
	fpath2 VARCHAR(255),
	KEY (stdinstuid)
);

-- Column names are the keys PopGeneralReportController reads from iv_getUserReport.
CREATE TABLE Reports (
	Report_Key INT PRIMARY KEY,
	Patient_Id VARCHAR(64),
	Patient_Name VARCHAR(128),
	Patient_Sex VARCHAR(8),
	Patient_Age VARCHAR(8),
	Study_Name VARCHAR(128),
	Study_Date VARCHAR(32),
	Doctor VARCHAR(128),
	Reading TEXT,
	Conclusion TEXT,
	Image TEXT,
	Update_Dttm VARCHAR(32)
);

DELIMITER //

CREATE PROCEDURE iv_getStudyWorklist(IN pid VARCHAR(64), IN pnm VARCHAR(128), IN sex VARCHAR(8),
	IN modality VARCHAR(255), IN bodypart VARCHAR(255), IN stddt1 VARCHAR(32), IN stddt2 VARCHAR(32),
	IN physician VARCHAR(128), IN rowCnt INT, IN pgNum INT, OUT pgCnt INT, OUT rsCnt INT)
BEGIN
	DECLARE skip INT DEFAULT (GREATEST(pgNum, 1) - 1) * GREATEST(rowCnt, 0);
	DECLARE cnt INT DEFAULT IF(rowCnt > 0, rowCnt, 1000000);
	DROP TEMPORARY TABLE IF EXISTS wl;
	CREATE TEMPORARY TABLE wl AS
		SELECT s.* FROM Studies s
		WHERE mView_mPacs.txt_match(s.pid, pid) AND mView_mPacs.txt_match(s.pnm, pnm)
			AND (sex IS NULL OR sex = '' OR s.sex = sex)
			AND mView_mPacs.kw_match(s.modality, modality) AND mView_mPacs.kw_match(s.bodypart, bodypart)
			AND mView_mPacs.dt_match(s.stddt, stddt1, stddt2) AND mView_mPacs.txt_match(s.refer_doctor, physician);
	SELECT COUNT(*) INTO rsCnt FROM wl;
	SET pgCnt = IF(rowCnt > 0, CEIL(rsCnt / rowCnt), 1);
	SELECT w.stdinstuid, w.acsno, w.stdtm, w.stddt, w.pid, w.pnm, w.sex, w.age, w.modality, w.bodypart,
		(SELECT COUNT(*) FROM Images i WHERE i.stdinstuid = w.stdinstuid) AS imgcnt, w.stdkey,
		w.refer_doctor, CAST(w.report_key AS CHAR) AS report_key
	FROM wl w ORDER BY w.stddt DESC, w.stdtm DESC, w.stdkey DESC LIMIT skip, cnt;
	DROP TEMPORARY TABLE wl;
END;
//

CREATE PROCEDURE iv_getStudyHistory(IN pid VARCHAR(64))
BEGIN
	SELECT s.stdinstuid, s.acsno, s.stdtm, s.stddt, s.pid, s.pnm, s.sex, s.age, s.modality, s.bodypart,
		(SELECT COUNT(*) FROM Images i WHERE i.stdinstuid = s.stdinstuid) AS imgcnt, s.stdkey,
		s.refer_doctor, CAST(s.report_key AS CHAR) AS report_key
	FROM Studies s WHERE s.pid = pid ORDER BY s.stddt DESC, s.stdtm DESC;
END;
//

CREATE PROCEDURE iv_getSeriesImages(IN stdinstuid VARCHAR(64))
BEGIN
	SELECT i.srsinstuid, i.sopinstuid, i.srsno, i.imgno, i.fpath, i.fpath2
	FROM Images i WHERE i.stdinstuid = stdinstuid ORDER BY i.srsno, i.imgno;
END;
//

CREATE PROCEDURE iv_getUserReport(IN reportKey INT)
BEGIN
	SELECT * FROM Reports r WHERE r.Report_Key = reportKey;
END;
//

DELIMITER ;

-- Seed: the same two patients and three studies; files in the share folder under
-- <fpath2>/<fpath> (seed-files.sh writes them). The CR study has a report.
INSERT INTO Studies (stdinstuid, acsno, stddt, stdtm, pid, pnm, sex, age, modality, bodypart, refer_doctor, report_key) VALUES
	('2.25.1001', 'ACC1001', '2024-01-15', '10:30:00', 'P0001', 'HONG^GILDONG', 'M', '054Y', 'MR', 'BRAIN', 'DR LEE', -1),
	('2.25.1002', 'ACC1002', '2024-02-20', '14:15:00', 'P0001', 'HONG^GILDONG', 'M', '054Y', 'CT', 'CHEST', 'DR PARK', -1),
	('2.25.1003', 'ACC1003', '2024-03-05', '09:10:00', 'P0002', 'KIM^YUNA', 'F', '038Y', 'CR', 'CHEST', 'DR LEE', 7001);

INSERT INTO Images (sopinstuid, stdinstuid, srsinstuid, srsno, imgno, fpath, fpath2) VALUES
	('2.25.1001.1.1', '2.25.1001', '2.25.1001.1', 1, 1, '2.25.1001.1.1.dcm', 'Short_Sav\\20240115\\2.25.1001'),
	('2.25.1001.1.2', '2.25.1001', '2.25.1001.1', 1, 2, '2.25.1001.1.2.dcm', 'Short_Sav\\20240115\\2.25.1001'),
	('2.25.1001.1.3', '2.25.1001', '2.25.1001.1', 1, 3, '2.25.1001.1.3.dcm', 'Short_Sav\\20240115\\2.25.1001'),
	('2.25.1002.1.1', '2.25.1002', '2.25.1002.1', 1, 1, '2.25.1002.1.1.dcm', 'Short_Sav\\20240220\\2.25.1002'),
	('2.25.1002.1.2', '2.25.1002', '2.25.1002.1', 1, 2, '2.25.1002.1.2.dcm', 'Short_Sav\\20240220\\2.25.1002'),
	('2.25.1002.2.1', '2.25.1002', '2.25.1002.2', 2, 1, '2.25.1002.2.1.dcm', 'Short_Sav\\20240220\\2.25.1002'),
	('2.25.1003.1.1', '2.25.1003', '2.25.1003.1', 1, 1, '2.25.1003.1.1.dcm', 'Long_Sav\\20240305\\2.25.1003');

INSERT INTO Reports VALUES
	(7001, 'P0002', 'KIM^YUNA', 'F', '038Y', 'CHEST PA', '2024-03-05', 'DR LEE',
	 'Both lungs are clear.', 'No active lung lesion.', '1;2.25.1003.1.1.dcm', '2024-03-05 10:20:00');
