-- H2 schema of the entities the program reads and writes: table t_<entity>, column f<field>, references hold the target's fid.
CREATE TABLE t_bd_admindivision (
    fid BIGINT PRIMARY KEY,
    fname VARCHAR(255),
    ffullname VARCHAR(1000)
);

CREATE TABLE t_aqap_iso_currency (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100)
);

CREATE TABLE t_aqap_bank (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fbank_name VARCHAR(255),
    fcustom_id VARCHAR(100),
    fenable VARCHAR(1),
    fstatus VARCHAR(1)
);

CREATE TABLE t_aqap_bank_login (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fgroup BIGINT REFERENCES t_aqap_bank(fid),
    fenable VARCHAR(1),
    fcustom_id VARCHAR(100)
);

CREATE TABLE t_aqap_bank_acnt (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fbank_login BIGINT REFERENCES t_aqap_bank_login(fid),
    fgroup BIGINT REFERENCES t_aqap_bank(fid),
    fcurrency BIGINT REFERENCES t_aqap_iso_currency(fid),
    faddr BIGINT,
    fcustom_id VARCHAR(100),
    fhas_receipt VARCHAR(1),
    fenable VARCHAR(1),
    fcountry VARCHAR(255),
    fprovince VARCHAR(255),
    fcity VARCHAR(255)
);

CREATE TABLE t_aqap_bank_currency (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fbank_version BIGINT REFERENCES t_aqap_bank(fid),
    fbank_currency VARCHAR(50)
);

CREATE TABLE t_aqap_bank_login_config (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fbank_config_id VARCHAR(255),
    fbank_config_value VARCHAR(4000),
    fbank_version_id VARCHAR(100),
    fnullable BOOLEAN,
    freadonly BOOLEAN,
    fcustom_id VARCHAR(100)
);

CREATE TABLE t_aqap_bd_cert (
    fid BIGINT PRIMARY KEY,
    fbank_config_id VARCHAR(255),
    fbank_config_value VARCHAR(4000),
    fbank_config_value_tag CLOB,
    fbank_config_name VARCHAR(255),
    fbank_login_id VARCHAR(100),
    fbank_version_id VARCHAR(100),
    facnt_no VARCHAR(100),
    ftype VARCHAR(50),
    fcustom_id VARCHAR(100),
    ffile_name VARCHAR(255),
    fexpire_time TIMESTAMP,
    fis_alert BOOLEAN,
    falert_day INT,
    fcert_password VARCHAR(1000),
    forganization VARCHAR(255)
);

CREATE TABLE t_aqap_proxy_config (
    fid BIGINT PRIMARY KEY,
    fproxy_host VARCHAR(255),
    fproxy_port VARCHAR(20),
    fproxy_type VARCHAR(20),
    fcustom_id VARCHAR(100),
    frsa_sign_algo VARCHAR(20),
    fpublic_key_tag CLOB,
    fpublic_key_alias VARCHAR(255),
    fpublic_key_secret VARCHAR(1000),
    fprivate_key_tag CLOB,
    fprivate_key_alias VARCHAR(255),
    fprivate_key_secret VARCHAR(1000)
);

CREATE TABLE t_aqap_proxy_bank_login (
    fid BIGINT PRIMARY KEY,
    fbank_login_id VARCHAR(100),
    fcustom_id VARCHAR(100),
    finsert_time TIMESTAMP,
    fbank_name VARCHAR(255),
    fbank_version VARCHAR(100)
);

CREATE TABLE t_aqap_bl_tenant (
    fid BIGINT PRIMARY KEY,
    fcustom_id VARCHAR(100),
    fcustom_name VARCHAR(255),
    fphone VARCHAR(50),
    femail VARCHAR(255),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fbiz_system VARCHAR(255),
    fbd_biz_sys BIGINT
);

CREATE TABLE t_aqap_object_properties (
    fid BIGINT PRIMARY KEY,
    fattr_key VARCHAR(255),
    fattr_value VARCHAR(4000),
    fobject_id VARCHAR(100),
    fobject_name VARCHAR(100),
    fcustom_id VARCHAR(100)
);

CREATE TABLE t_aqap_business_type (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100)
);

CREATE TABLE t_aqap_new_log (
    fid BIGINT PRIMARY KEY,
    fbiz_name VARCHAR(255),
    fbd_biz_name BIGINT,
    fbank_login VARCHAR(100),
    flogger_bank_no VARCHAR(255),
    fbank_version VARCHAR(100),
    fbd_bank_version BIGINT,
    faccount VARCHAR(100),
    fdt_query BIGINT,
    flogger_batch_no VARCHAR(255),
    flogger_detail_no VARCHAR(255),
    flogger_type VARCHAR(255),
    fbiz_seq VARCHAR(255)
);

CREATE TABLE t_aqap_biz_log (
    fid BIGINT PRIMARY KEY,
    fbiz_name VARCHAR(255),
    fbank_login VARCHAR(100),
    flogger_bank_no VARCHAR(255),
    fbank_version VARCHAR(100),
    faccount VARCHAR(100),
    fdt_query BIGINT,
    flogger_batch_no VARCHAR(255),
    flogger_detail_no VARCHAR(255),
    flogger_type VARCHAR(255),
    flog_content_tag CLOB
);

CREATE TABLE t_receipt_download_task (
    fid BIGINT PRIMARY KEY,
    fbank_login BIGINT REFERENCES t_aqap_bank_login(fid),
    facc_no BIGINT REFERENCES t_aqap_bank_acnt(fid),
    fbank_version BIGINT REFERENCES t_aqap_bank(fid),
    fbatch_no VARCHAR(100),
    ftrans_date DATE,
    fstatus VARCHAR(10),
    fcomplete_time TIMESTAMP,
    fexp_msg VARCHAR(4000),
    fredo VARCHAR(10),
    freceipt_num INT,
    fdetail_num INT,
    fcustom_id VARCHAR(100),
    ftodays_flag VARCHAR(1),
    fmodifytime TIMESTAMP,
    fcreatetime TIMESTAMP,
    fmatch_num INT,
    fupload_num INT,
    fupload_flag VARCHAR(10),
    fdetail_flag VARCHAR(10),
    fdefect_type VARCHAR(50),
    fsuggestion VARCHAR(4000)
);

CREATE TABLE t_receipt_detail (
    fid BIGINT PRIMARY KEY,
    fbank_version BIGINT REFERENCES t_aqap_bank(fid),
    fbank_login BIGINT REFERENCES t_aqap_bank_login(fid),
    facc_no BIGINT REFERENCES t_aqap_bank_acnt(fid),
    fbank_file_path VARCHAR(1000),
    ffile_name VARCHAR(255),
    fupload_file_name VARCHAR(255),
    ffile_link VARCHAR(1000),
    fcustom_id VARCHAR(100),
    fcomplete_time TIMESTAMP,
    fupload_time TIMESTAMP,
    fdetail_no VARCHAR(255),
    fmatch_flag VARCHAR(10),
    fdetail_id VARCHAR(255),
    fmd5 VARCHAR(64),
    fquery_flag VARCHAR(10),
    frefid VARCHAR(30),
    fupload_flag VARCHAR(10),
    fupload_redo INT,
    fupload_exp_msg VARCHAR(4000),
    fexp_msg VARCHAR(4000),
    ftrans_date DATE,
    fstatus VARCHAR(10),
    fmodifytime TIMESTAMP,
    fcreatetime TIMESTAMP,
    fofd_json CLOB,
    fmatch_is_defect VARCHAR(10),
    fmatch_defect_desc VARCHAR(4000)
);

CREATE TABLE t_reconcilia_download_task (
    fid BIGINT PRIMARY KEY,
    fbank_login BIGINT REFERENCES t_aqap_bank_login(fid),
    facc_no BIGINT REFERENCES t_aqap_bank_acnt(fid),
    fbank_version BIGINT REFERENCES t_aqap_bank(fid),
    ftrans_date DATE,
    fstatus VARCHAR(10),
    fcomplete_time TIMESTAMP,
    fexp_msg VARCHAR(4000),
    fredo VARCHAR(10),
    fcustom_id VARCHAR(100),
    fmodifytime TIMESTAMP,
    fcreatetime TIMESTAMP,
    fupload_flag VARCHAR(10),
    freconcilia_num INT,
    fupload_num INT
);

CREATE TABLE t_reconciliation_detail (
    fid BIGINT PRIMARY KEY,
    fbank_version BIGINT REFERENCES t_aqap_bank(fid),
    fbank_login BIGINT REFERENCES t_aqap_bank_login(fid),
    facc_no BIGINT REFERENCES t_aqap_bank_acnt(fid),
    fbank_file_path VARCHAR(1000),
    ffile_name VARCHAR(255),
    fupload_file_name VARCHAR(255),
    ffile_link VARCHAR(1000),
    fcustom_id VARCHAR(100),
    fcomplete_time TIMESTAMP,
    fupload_time TIMESTAMP,
    frefid VARCHAR(30),
    fupload_flag VARCHAR(10),
    fupload_redo INT,
    fupload_exp_msg VARCHAR(4000),
    fexp_msg VARCHAR(4000),
    ftrans_date DATE,
    fstatus VARCHAR(10),
    fmodifytime TIMESTAMP,
    fcreatetime TIMESTAMP,
    freconciliation_no VARCHAR(255),
    fyear_month VARCHAR(6),
    fprotocol_no VARCHAR(255),
    ffeed_result VARCHAR(4000)
);

CREATE TABLE t_receipt_info (
    fid BIGINT PRIMARY KEY,
    fbank_version BIGINT REFERENCES t_aqap_bank(fid),
    freceipt_acnt_num INT,
    ftrans_date DATE,
    ftask_num INT,
    ffile_num INT,
    fbatch_no VARCHAR(100),
    fcustom_id VARCHAR(100),
    fcompeleted_flag VARCHAR(10),
    fmodifytime TIMESTAMP,
    fcreatetime TIMESTAMP,
    fneed_create_num INT
);

CREATE TABLE t_receipt_bd_match_rule (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fmatch_rule CLOB,
    fbank_version VARCHAR(100),
    fmodifytime TIMESTAMP,
    fstatus VARCHAR(1)
);

CREATE TABLE t_receipt_bd_match_param (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fdetail_param VARCHAR(255),
    freceipt_param VARCHAR(255),
    fref_id VARCHAR(30),
    fstatus VARCHAR(1)
);

CREATE TABLE t_receipt_stats_by_day (
    fid BIGINT PRIMARY KEY,
    fbank_version_name VARCHAR(255),
    ftrans_date VARCHAR(30),
    freceipt_num INT,
    fdetail_num INT,
    fmatch_num INT,
    fupload_num INT,
    fcomplete_pc VARCHAR(20),
    fmatch_pc VARCHAR(20),
    fupload_pc VARCHAR(20)
);

CREATE TABLE t_receipt_defect_sta_by_mon (
    fid BIGINT PRIMARY KEY,
    fbank_name VARCHAR(255),
    fbank_login_number VARCHAR(100),
    faccno VARCHAR(100),
    fdefect_day VARCHAR(20),
    fdefect_year VARCHAR(4),
    fdefect_month VARCHAR(20),
    fbank_version BIGINT REFERENCES t_aqap_bank(fid)
);

CREATE TABLE t_receipt_json (
    fid BIGINT PRIMARY KEY,
    fdetail_id BIGINT,
    fjson CLOB
);

CREATE TABLE t_aqap_bd_detailinfo (
    fid BIGINT PRIMARY KEY,
    facc_no BIGINT REFERENCES t_aqap_bank_acnt(fid),
    fbank_version BIGINT REFERENCES t_aqap_bank(fid),
    ftrans_date DATE,
    freceipt_no VARCHAR(255),
    fjson CLOB
);

CREATE TABLE t_aqap_detail_sync_record (
    fid BIGINT PRIMARY KEY,
    fcustom_id VARCHAR(100),
    facc_no VARCHAR(100),
    fsync_date DATE
);

CREATE TABLE t_aqap_license_detail (
    fid BIGINT PRIMARY KEY,
    fmodule_name VARCHAR(255),
    fmodule_code VARCHAR(100),
    fcustom_id VARCHAR(100),
    fbank_version VARCHAR(100),
    fbank_login_id VARCHAR(100),
    fcreatorid VARCHAR(100),
    fmodifierid VARCHAR(100),
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP
);

CREATE TABLE t_aqap_license_file (
    fid BIGINT PRIMARY KEY,
    fcustom_id VARCHAR(100),
    fupload_time TIMESTAMP,
    fexpire_time TIMESTAMP,
    flicense_count INT
);

CREATE TABLE t_aqap_exception_gov (
    fid BIGINT PRIMARY KEY,
    fbiz_type VARCHAR(100),
    fexp_type VARCHAR(100),
    fkeyword VARCHAR(255),
    fpattern VARCHAR(255)
);

CREATE TABLE t_receipt_connect_monitor (
    fid BIGINT PRIMARY KEY,
    fbank_version BIGINT REFERENCES t_aqap_bank(fid),
    fbank_login BIGINT REFERENCES t_aqap_bank_login(fid),
    fpush_way VARCHAR(20),
    fstatus VARCHAR(20),
    fexp_msg VARCHAR(4000),
    fmonitor_time TIMESTAMP,
    fcustom_id VARCHAR(100)
);
