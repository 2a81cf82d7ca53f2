-- The server's newer code tables, served by GET classcode/ (data/classcode.json names the version). Rebuild:
--   rm -f stubs/server/data/pbsprj.db && cat tools/pbsprj.sql stubs/server/data/classcode.sql | sqlite3 stubs/server/data/pbsprj.db
UPDATE modifyPara SET VERSION = '2', MODIFY_DT = '1131001 0800' WHERE TABLE_NM = 'cdData';
INSERT INTO cdData (CD, CD_NM, CD_TYPE) VALUES ('07', '雨傘', 'articlefound'), ('07', '雨傘', 'lostType');
