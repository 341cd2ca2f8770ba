-- Data for trying the screens with the example's form command (tenant "ebg", the default request context).
-- Run after schema.sql, with H2's RunScript (see README, "Screens"). Dates are relative to today.
INSERT INTO t_aqap_iso_currency (fid, fnumber, fname) VALUES (1, 'CNY', 'CNY');
INSERT INTO t_aqap_bl_tenant (fid, fcustom_id, fcustom_name) VALUES (2, 'ebg', 'ebg');
INSERT INTO t_aqap_bank (fid, fnumber, fname, fbank_name, fcustom_id, fenable, fstatus)
 VALUES (10, 'GHB_DC', 'GHB_DC', 'GHB', ' ', '1', 'C');
INSERT INTO t_aqap_bank_login (fid, fnumber, fname, fgroup, fenable, fcustom_id) VALUES (20, 'GHB_LOGIN_1', 'GHB login', 10, '1', 'ebg');
INSERT INTO t_aqap_bank_acnt (fid, fnumber, fname, fbank_login, fgroup, fcurrency, fcustom_id, fhas_receipt, fenable, fcountry, fprovince, fcity)
 VALUES (40, '6222000100010001', 'main account', 20, 10, 1, 'ebg', '1', '1', 'CN', ' ', ' '),
        (41, '6222000100010002', 'second account', 20, 10, 1, 'ebg', '1', '1', 'CN', ' ', ' ');

-- receipt download tasks: 1001 failed and 1004 retrying (defects, last month), 1002 finished yesterday, 1003 still
-- downloading
INSERT INTO t_receipt_download_task (fid, fbank_login, facc_no, fbank_version, ftrans_date, fstatus, fexp_msg, fredo,
 freceipt_num, fdetail_num, fmatch_num, fupload_num, fcustom_id, fupload_flag, fdetail_flag, fdefect_type, fcomplete_time)
 VALUES (1001, 20, 40, 10, DATEADD(MONTH, -1, CURRENT_DATE), '11', 'bank refused', '3', 0, 2, 0, 0, 'ebg', '1', '1', '1', NULL),
        (1002, 20, 40, 10, DATEADD(DAY, -1, CURRENT_DATE), '10', ' ', '0', 2, 2, 1, 1, 'ebg', '4', '1', ' ', CURRENT_TIMESTAMP),
        (1003, 20, 41, 10, DATEADD(DAY, -2, CURRENT_DATE), '4', ' ', '0', 3, 4, 0, 0, 'ebg', '1', '1', ' ', NULL),
        (1004, 20, 41, 10, DATEADD(MONTH, -1, CURRENT_DATE), '6', 'bank refused', '1', 0, 1, 0, 0, 'ebg', '1', '1', '2', NULL);

-- the receipts of task 1002: 2001 failed to upload, 2002 uploaded but not matched
INSERT INTO t_receipt_detail (fid, fbank_version, fbank_login, facc_no, ffile_name, fcustom_id, fdetail_no, fmatch_flag,
 frefid, fupload_flag, fupload_redo, fupload_exp_msg, ftrans_date, fstatus)
 VALUES (2001, 10, 20, 40, '88001_100.00_D.pdf', 'ebg', '88001', '0', '1002', '3', 2, 'timeout', DATEADD(DAY, -1, CURRENT_DATE), '1'),
        (2002, 10, 20, 40, '88002_2500.50_C.pdf', 'ebg', '88002', '2', '1002', '2', 0, ' ', DATEADD(DAY, -1, CURRENT_DATE), '1');

-- receipt sign-in info of yesterday: 2 accounts with receipts, 1 task
INSERT INTO t_receipt_info (fid, fbank_version, freceipt_acnt_num, ftrans_date, ftask_num, ffile_num, fcustom_id)
 VALUES (3001, 10, 2, DATEADD(DAY, -1, CURRENT_DATE), 1, 2, 'ebg');

-- a failed statement task and its statement file that failed to upload
INSERT INTO t_reconcilia_download_task (fid, fbank_login, facc_no, fbank_version, ftrans_date, fstatus, fexp_msg, fredo,
 fcustom_id, fupload_flag, freconcilia_num, fupload_num)
 VALUES (4001, 20, 40, 10, DATEADD(DAY, -1, CURRENT_DATE), '11', 'no statement yet', '2', 'ebg', '4', 1, 0);
INSERT INTO t_reconciliation_detail (fid, fbank_version, fbank_login, facc_no, ffile_name, fcustom_id, frefid, fupload_flag,
 fupload_redo, fupload_exp_msg, ftrans_date, freconciliation_no, fyear_month)
 VALUES (5001, 10, 20, 40, 'statement_202401.pdf', 'ebg', '4001', '3', 1, 'timeout', DATEADD(DAY, -1, CURRENT_DATE), 'RC001', '202401');
