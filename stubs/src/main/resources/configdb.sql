-- Stands in for the host platform: the schema of the configuration database.
CREATE TABLE IF NOT EXISTS LastSeq (seq INT);
INSERT INTO LastSeq SELECT 0 WHERE NOT EXISTS (SELECT * FROM LastSeq);
CREATE TABLE IF NOT EXISTS CustomAttr (ism VARCHAR, entity VARCHAR, name VARCHAR, type VARCHAR, repType INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS ReplTargets (name VARCHAR PRIMARY KEY, status INT, activity INT, updates INT, updatesSinceErr INT,
    errorHttp INT, errorReas VARCHAR, errorMsg VARCHAR, errorDet VARCHAR, errorTime TIMESTAMP, errorDMS VARCHAR,
    lastReplication TIMESTAMP, lastDMS VARCHAR);
CREATE TABLE IF NOT EXISTS ReplQueue (target VARCHAR, seq INT, request VARCHAR);
