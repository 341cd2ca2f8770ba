-- Example data for the program: a tenant, its keys, a bank login and an account (H2, run with org.h2.tools.RunScript).
-- The tables come from 034_common/src/main/resources/schema.sql: start the program once on the database, or run
-- schema.sql first. Start the program with -Debg.tenant=demo -Debg.cipher.key=example-only-cipher-key.

-- the tenant (its times are read back with the pattern yyyy-MM-dd HH:mm:ss.S)
INSERT INTO t_aqap_bl_tenant (fid, fcustom_id, fcustom_name, fcreatetime, fmodifytime)
VALUES (1001, 'demo', 'demo', TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2024-01-01 00:00:00');
INSERT INTO t_aqap_iso_currency (fid, fnumber, fname) VALUES (1002, 'CNY', 'CNY');

-- the keys. The server's certificate: a PKCS#12 file (alias server) and its password, both encrypted with the pass
-- phrase of -Debg.cipher.key (AES/CBC, key = SHA-256 of the pass phrase, the IV before the cipher text; the password as
-- "<Base64>|1"). This one is an example: its pass phrase is written above, so use it for trying the program only.
INSERT INTO t_aqap_bd_cert (fid, ffile_name, fbank_config_id, fbank_config_value, fbank_config_value_tag)
VALUES (1003, 'ebg_formal.p12', 'private_key', 'n2OaTaHQ3DUdcyQuNqblVKXhuDNkFNYZIpNfYGeZjjjsFfLEVgzvLmSl3hyGzSut|1',
'TKMa4QepADlQZpL/D6Bl1ydNGzsPPcgKwZsRyOkBHQXRmvDriCmkJfjYd/xL8dlnIoJ32BuHPfqRFsaUFw8kCqsdFBr0nqdUUhCxNJVWoPFKK4aR3UIdF0zWg0CwLN7ps9Fnv1kTj07Kypw2Q27AlecBs+MsZM8ckdin9OWOAR1N39pd/zDbKpCPsfto3JCpm5AJoYxit1V5c9JJCynMOZldrYtTN0QLu7zFVnaiGRxzK1hOUIqYGXnk90wKCY2X0ip9157xfAhopIs8SnbZNRXXv9OMnlEX1YuS0mT60tJC/WrRFTBeeuAhJyjIpnKyjzfu+pvsueJ5OCXSiE5aXqfCUyHOALSVPf0050oHzR720kx0aw+q0+Q6EwkpoaXB48tj7+R0wFt72FdeqJ7EhRSR17/tzw5c/KeGPtXPikbdcfBcEvSiw+nu1CvJBcauPI78b+RS00TibCv3pAfmUXsZAORqGZzyQyr8r+i8fCQxbNQ1BWnrvlTOGS9mhXAWe/KPXVlG3TqbHSjdv+IizcKGtwjfQt+0jJXmlhB5YlN1L8djc4EXwKRl6QBb44KlY04d+CD6BRPS8WM1ZpRAcUS3JLk2iFm3X0Ng0L+jaHZZN3+B8GUmpl7lehGMecT52gm2I5f6n9o+96OmAzzSfPx6TBExOmF//Cxo7ddTGfyIa69YhqbjhaInBrsqDAcO1jTX7ln2CW3aoWLbq3wNxS5vBIxuxzkeoZoMnwfy2nAxHW0QMeu53OH0VK6ca+nkS4+MVJn9gU3AvqdCCoY6KHiNIDIspfzdy2Fn7FuDFxdfYMZ0XfrV7NBv6c4/9fkFHZuHXI12OAecdczwGcGddOSkdg3yn5ISreiNKh8cvbtRXYW3fun4f0YS2LKvgjeN0wUd1nvpZWMpYPHIabiHOnDi1s0YZz9ra+i/xvpG7iEYoB/XScJhSirEWHFFelbpgzC2lanSrXT0PnGHwnrmEJXSqxkm5lY0VhKwaS1NRADg8HqaY2XM+3xgFkhbTbGvF4BP5LpZxRA/FUJrhlnZVNzxP4lz26hltyAAZEmzzILmvs4VjSII5VT0efZvySdy6AVGblUdUXWFNRUjT3b6rJrB+B2VzFvoo87jrkGYYpfX/lry85rNl/Tmzcv3FCkTDQHUTyrvcI7XI7eKhyTcEbjMs/Jsqafz1xzU36w5kA+KHebzxewVgw8QnvWUGOibtxDtqITZKLc2BswsXUsQhHuCojbPaY6Tnw7LTaqWeLNbThXEVWAM5qTUa7N7kD5rOvLwRrzvk5RFhsaktXNMgOnz++251tPw8KCGjJ4mum0U0u7QkqnjUpuRh9m5V2JsGQVKrFk/eUbNF2N/BUaUpOWqRV+xCgqTZIfSbfS4c5dGtjwYhOQp1AtwoIC/9DGEqpbv7iiT2PSFZ6HEvcrfiYhRbsKfDET3V7F2Sq/L4D734sPIuPipXyyiKp6tVFVtK7OrWcO8EWGZuINfFj5te+2tPXu90Bb6Tztgb++gPFw0OukuyuAza/oFQAMyNT025MUr10muEjQJmuOWDdXybEp//ThcoKmFrrCc8kR3PSwqKnVhG/jkJX2h3q7osemH9XAl6ivGVT7bnYyFnRMMRW0/1bM1M2036Rs2qixI5t0e7ZiDXybaTKLXYXh+6eL3R2r9ZoGJYoxMzvjdrB2roDW0bFFXZI6cF50DDN8sqGUXvY0Uox5Qfim3CAP7yiuj9Gf+UH36IRXokxdDRa1qzLJoBSmh/Mya2XucaS8aurFHDt2G16J/snokVxmpO6fH8bZZuJ9uZwvcIjyxzOoHXetJYB2ZsdgUm6kbCsNkfSvxHDbKMbsZfWtmRO3iE9D6TPYwgU7jdmvTMYsF26LocKtZ4dGuB+jS8kwA2OknYNbExM6qm4EKEjWE2rSkbclgoXNjeY6hjwJaobZSZ7dr8QtTH/hbhU+Xne/YjldP9xNk3hf0pyPr5LxpCALcA5viHYSyR8+jaRPUe2PFwynjGLvX4GjATBq70YgTjrBLeKfDTBwX3YuSqAIvjqDBo8eNJ8u2qH6X4z3QQiYq85jOvrzYSCVqxCp377/LY3X6zh3OIOIBWKrfVbuMWgvYI5YGyQm3uABRxjYFrE2rwILwUrXvAmPN+A+/NDuj9Ip25iI4JBUqGfYdd0+SNusGLHoU6VtTpbx5bfpNMOcN2E9MfMpx780/CQUBuv0TzUkuT+rwLuUN6V1b20Xx+mOGM8wswv/Ea6iidHtNZCbeJSQvIZwWKL7p7gbpXMFgdPW7M2s3J9xMdMX0n5JuUy+96CYfPPwn3uBj5eP6ncb/Lsg/xgX73sKeteF197iEem4WwoGyM3Fmvfcbss3YLTNsvjFAPlnS2P+hmLV8+ItpcUHZYQkyp4RcHj4oCJ6Jgd3dwEQfy91xXZL/CULh1avXZm3c2izs9E2QhJ84MnbQPpPDkx/NME5X3xcbbw0zRnbCiOMa2nBJVl7bEw14jNPl5a524KHx1Yalb+YQ4/sNH+Yj/oYJ3NMsateademWahnMeCsr+OXVtnT+xLOEQ+FuppMLFJFRSUKsC9bHzNv6Jpe8frRWTYn6LOqvIA1WOQ4ctzMAAk9Vt4KUaSARqb01MhLzyVooDSR3Bc9kQbdy59WoQKGte/19jMpn7H7Xy4JrMaZ2CRWljWddpjSSHaFbpuqTueIafD1yni2ekit0yp2lfxlIrWgeSKk+BsmVaLvVq5Z2OHAWC2UUcuG6IWYD87p3jOdFzZvhur2zz9hUCi+FAk1oaIsPGAbGaisN7JUaav2PYzP1Evaf/jNkKEbBa2ZxCrm+tsX65kF61KxJI0KthzWkJByOCWQw6EubgOfbOfrnfgjWZOPi5ioCdsRU90XcdS8DSbOzrNhzk4qJnJq0MP+u3ULfDDKwRSwQ28fCCG72Sg8Yw2FL5iVZqImXf4z6Z6bnGrRh666Jjo8zduTIfBrkoHhjrFoUUp3Lh+IplK/PMQHnLcZXZdcjiDi0u8u8T/05JSQb9rgn17v1HbmzTxlLRpWYRxqtCPWrcMP7Hg2Q1gvgfcKz4HHlX3DRrYNBXrU4E+ckn9FVcO840ZfMO77671bdqaRvY4PSXGT6B3lIRGFuXed+JnaTAME17aMlKGkvWZsXTzDtdjo1U5Xx8OyUe7B10rvzitvUhsPSdOQbI9X72D/G3Q/Bs5kHTsmw3XibadiIFMeprpnO/pjy79deK8XRH/GQbUJ5YKTRX6xd537fBfIR0d4jVi2vLYoK2Ppup7syFxGvvKeLst4v01HQ7B0E9UFMCm/ZKK27m0jcnWGbu7dpEc3XM+WL+3uMQxVhYc4kduDXmt6RXtSCfW2E1NHoOZvMBbjSNrz/Im11VyX7W0nd5t5dPEbkS2bBvcvbVNCcWhWMCxaNISZKSwKKBHAq3MGPySCFjxznSQDNR8glPpjA0oJVNXCnuiUIwesgiv8W431UvtOxeOdooQ==');
-- The tenant's public key (Base64 of the X.509 encoding), which verifies the tenant's signed requests; put the public
-- key of your tenant's key pair here.
INSERT INTO t_aqap_bd_cert (fid, ftype, fcustom_id, ffile_name, fbank_config_value_tag, fexpire_time, forganization)
VALUES (1004, 'CA_CER', 'demo', 'demo.cer',
'MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApkIUuYzx/ogodcOe8zlYsFrZOyrrxX1wrK5qNu2+ciSIeKQZjBjXYeUY6GShiQyiOCGxEbmkF2EC6dAXn2Vn/D5zQdCpTeexxkzAPpsWHtt0sDX7V1/1wCUIXe3aLdnhXmzeoX4JdZW+ggOgA35rjGCjGPmF9QIutwfc1OyiOwv0dhIzZKpfsUfFeaJd14FXn0DXiL516/Hj/80GJlErILwGTfsaxDWNcOZMzBpov561nDF3Mauh9j87Sxm93xy1XytPfV4YN2r+RsZFO0phEoo++G2YFddKrMbGZz6+jJ29tnDNeRdkDDN0r6xIeoAGZ67E8tPFh5z662TcjpGZrQIDAQAB',
TIMESTAMP '2099-12-31 00:00:00', 'demo');

-- a bank login of BOC_NET (the bank version as the plug-in registers it) and its config rows (the bank's front-end
-- server: point ip/exchangePort at it, e.g. at a stand-in from stubs/banks)
INSERT INTO t_aqap_bank (fid, fnumber, fname, fbank_name, fcustom_id, fenable, fstatus)
VALUES (1005, 'BOC_NET', 'BOC_NET', 'BOC_NET', ' ', '1', 'C');
INSERT INTO t_aqap_bank_login (fid, fnumber, fname, fgroup, fenable, fcustom_id)
VALUES (1006, 'BOC_LOGIN_1', 'BOC_LOGIN_1', 1005, '1', 'demo');
INSERT INTO t_aqap_bank_login_config (fid, fnumber, fname, fbank_config_id, fbank_config_value, fbank_version_id, fnullable, freadonly, fcustom_id)
VALUES (1007, 'BOC_LOGIN_1', 'ip', 'ip', '127.0.0.1', 'BOC_NET', TRUE, FALSE, 'demo'),
       (1008, 'BOC_LOGIN_1', 'exchangePort', 'exchangePort', '9001', 'BOC_NET', TRUE, FALSE, 'demo'),
-- BOC_NET's own keys (customer, operator, sign-in password) and where its receipt zips are fetched: by SFTP from the
-- folder /out of the bank's SFTP server (the stand-in started as the README shows: SFTP on 9022, user/password boc)
       (1010, 'BOC_LOGIN_1', 'custid', 'custid', 'BOC0001', 'BOC_NET', TRUE, FALSE, 'demo'),
       (1011, 'BOC_LOGIN_1', 'cusopr', 'cusopr', 'OP01', 'BOC_NET', TRUE, FALSE, 'demo'),
       (1012, 'BOC_LOGIN_1', 'oprpwd', 'oprpwd', 'pw-0001', 'BOC_NET', TRUE, FALSE, 'demo'),
       (1013, 'BOC_LOGIN_1', 'receipt_achieve_way', 'receipt_achieve_way', 'sftp', 'BOC_NET', TRUE, FALSE, 'demo'),
       (1014, 'BOC_LOGIN_1', 'bank_ftp_ip', 'bank_ftp_ip', '127.0.0.1', 'BOC_NET', TRUE, FALSE, 'demo'),
       (1015, 'BOC_LOGIN_1', 'bank_ftp_port', 'bank_ftp_port', '9022', 'BOC_NET', TRUE, FALSE, 'demo'),
       (1016, 'BOC_LOGIN_1', 'ftp_path', 'ftp_path', '/out', 'BOC_NET', TRUE, FALSE, 'demo'),
       (1017, 'BOC_LOGIN_1', 'ftp_user_name', 'ftp_user_name', 'boc', 'BOC_NET', TRUE, FALSE, 'demo'),
       (1018, 'BOC_LOGIN_1', 'ftp_password', 'ftp_password', 'boc', 'BOC_NET', TRUE, FALSE, 'demo');

-- an account of the login with receipts enabled
INSERT INTO t_aqap_bank_acnt (fid, fnumber, fname, fbank_login, fgroup, fcurrency, fcustom_id, fhas_receipt, fenable, fcountry, fprovince, fcity)
VALUES (1009, '104100000001', '104100000001', 1006, 1005, 1002, 'demo', '1', '1', 'CN', ' ', ' ');
