-- 警廣 code tables, shipped as src/main/assets/pbsprj.db (copied to the device by PBS_SQLite,
-- replaced later by the server's classcode file). Rebuild:
--   rm -f src/main/assets/pbsprj.db && sqlite3 src/main/assets/pbsprj.db < tools/pbsprj.sql
-- Spinners show "CD.CD_NM", so no CD or CD_NM holds a '.'.
CREATE TABLE cdData (CD TEXT, CD_NM TEXT, CD_TYPE TEXT, DEL_FLAG TEXT DEFAULT '0');
CREATE TABLE stationMap (CD TEXT, CD_NM TEXT, DEL_FLAG TEXT DEFAULT '0', STATION_CD TEXT, STATION_NM TEXT, STATIONR_CD TEXT, STATIONR_NM TEXT);
CREATE TABLE modifyPara (TABLE_NM TEXT, VERSION TEXT, MODIFY_DT TEXT);

INSERT INTO modifyPara VALUES ('cdData', '1', '1130101 0900');

-- cityList: each city with the station that broadcasts its lost-and-found (STATION) and road (STATIONR) notices
INSERT INTO stationMap (CD, CD_NM, STATION_CD, STATION_NM, STATIONR_CD, STATIONR_NM) VALUES
 ('A', '臺北市', 'TPE', '臺北台', 'TPE', '臺北台'),
 ('F', '新北市', 'TPE', '臺北台', 'TPE', '臺北台'),
 ('C', '基隆市', 'TPE', '臺北台', 'TPE', '臺北台'),
 ('H', '桃園市', 'SCS', '新竹台', 'TPE', '臺北台'),
 ('O', '新竹市', 'SCS', '新竹台', 'SCS', '新竹台'),
 ('J', '新竹縣', 'SCS', '新竹台', 'SCS', '新竹台'),
 ('K', '苗栗縣', 'SCS', '新竹台', 'SCS', '新竹台'),
 ('B', '臺中市', 'TCS', '臺中台', 'TCS', '臺中台'),
 ('N', '彰化縣', 'TCS', '臺中台', 'TCS', '臺中台'),
 ('M', '南投縣', 'TCS', '臺中台', 'TCS', '臺中台'),
 ('P', '雲林縣', 'TCS', '臺中台', 'TNS', '臺南台'),
 ('I', '嘉義市', 'TNS', '臺南台', 'TNS', '臺南台'),
 ('Q', '嘉義縣', 'TNS', '臺南台', 'TNS', '臺南台'),
 ('D', '臺南市', 'TNS', '臺南台', 'TNS', '臺南台'),
 ('E', '高雄市', 'KSS', '高雄台', 'KSS', '高雄台'),
 ('T', '屏東縣', 'KSS', '高雄台', 'KSS', '高雄台'),
 ('X', '澎湖縣', 'KSS', '高雄台', 'KSS', '高雄台'),
 ('G', '宜蘭縣', 'ELS', '宜蘭台', 'ELS', '宜蘭台'),
 ('U', '花蓮縣', 'HLS', '花蓮台', 'HLS', '花蓮台'),
 ('V', '臺東縣', 'TTS', '臺東台', 'TTS', '臺東台'),
 ('W', '金門縣', 'PBS', '總台', 'PBS', '總台'),
 ('Z', '連江縣', 'PBS', '總台', 'PBS', '總台');

INSERT INTO cdData (CD, CD_NM, CD_TYPE) VALUES
 ('F', '女', 'sex'), ('M', '男', 'sex'), ('?', '不詳', 'sex'),
 ('01', '證件', 'lostType'), ('02', '錢包', 'lostType'), ('03', '手機', 'lostType'), ('04', '背包提袋', 'lostType'),
 ('05', '鑰匙', 'lostType'), ('06', '寵物', 'lostType'), ('99', '其他', 'lostType'),
 ('1', '失智', 'lostReason'), ('2', '迷途', 'lostReason'), ('3', '離家', 'lostReason'), ('4', '意外', 'lostReason'), ('9', '其他', 'lostReason'),
 ('1', '自用小客車', 'carType'), ('2', '營業小客車', 'carType'), ('3', '機車', 'carType'), ('4', '小貨車', 'carType'), ('5', '大貨車', 'carType'),
 ('01', '證件', 'articlefound'), ('02', '錢包', 'articlefound'), ('03', '手機', 'articlefound'), ('04', '背包提袋', 'articlefound'),
 ('05', '鑰匙', 'articlefound'), ('06', '現金', 'articlefound'), ('99', '其他', 'articlefound'),
 ('N', '北部', 'highwayArea'), ('C', '中部', 'highwayArea'), ('S', '南部', 'highwayArea'), ('E', '東部', 'highwayArea'),
 ('N', '北上', 'highwayTr'), ('S', '南下', 'highwayTr'), ('E', '東向', 'highwayTr'), ('W', '西向', 'highwayTr'),
 ('1', '國道', 'areaList'), ('2', '快速道路', 'areaList'), ('3', '省道', 'areaList'), ('4', '縣鄉道', 'areaList'), ('5', '市區道路', 'areaList'),
 ('1', '交通事故', 'eventKind'), ('2', '道路施工', 'eventKind'), ('3', '交通壅塞', 'eventKind'), ('4', '道路障礙', 'eventKind'),
 ('5', '號誌故障', 'eventKind'), ('9', '其他', 'eventKind'),
 ('1', '輕微', 'eventLevel'), ('2', '中度', 'eventLevel'), ('3', '嚴重', 'eventLevel'),
 ('A', '一般路況', 'kindId'), ('B', '緊急路況', 'kindId');

-- highwayCity: the road area of each city (city mode of the road-condition form; name = city name + "(市區)")
INSERT INTO cdData (CD, CD_NM, CD_TYPE) SELECT CD, CD_NM || '(市區)', 'highwayCity' FROM stationMap;
