-- Stand-in for the PACS archive, a host that cannot be had here: its study index as the table
-- ARCHIVE (ARCHIVETBL), with example studies. Loaded by DB_URL's INIT (README); idempotent.
CREATE TABLE IF NOT EXISTS ARCHIVE (STYIUID VARCHAR(64) PRIMARY KEY, ACCNO VARCHAR(64), PATID VARCHAR(64),
  PATNAME VARCHAR(200), STYDATE VARCHAR(8), MODALITY VARCHAR(16), STYDESC VARCHAR(200));
MERGE INTO ARCHIVE KEY (STYIUID) VALUES
  ('1.2.3', 'A100', 'P1', 'Smith^John^^^', '20260110', 'CT', 'CT CHEST'),
  ('1.2.3.1', 'A090', 'P1', 'Smith^John^^^', '20250605', 'CT', 'CT CHEST'),
  ('1.2.3.2', 'A080', 'P1', 'Smith^John^^^', '20241120', 'MR', 'MR KNEE'),
  ('1.2.3.3', 'A070', 'P1', 'Smith^John^^^', '20230302', 'CR', 'CR CHEST'),
  ('1.2.3.4', 'A060', 'P1', 'Smith^John^^^', '20210815', 'CT', 'CT ABDOMEN'),
  ('1.2.4', 'A200', 'P2', 'Miller^Anna^^^', '20260112', 'MR', 'MR HEAD'),
  ('1.2.4.1', 'A190', 'P2', 'Miller^Anna^^^', '20250901', 'MR', 'MR HEAD');
