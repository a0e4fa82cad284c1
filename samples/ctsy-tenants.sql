-- Loaded after use-range.sql and assign.sql into both databases of a cross-tenant run: the group
-- tenant G (account bd_group, its open API on port 8091 of this machine) and the child tenant CT
-- (account bd_child, port 8092), which owns the control units 200 and 300.
insert into t_ctsy_tenant (fid, fnumber, fname, ftenanttype, fenable, faccountid, fserverip, fserverport, fweb_app) values
  (1, 'G', 'group', '1', '1', 'bd_group', '127.0.0.1', '8091', ''),
  (2, 'CT', 'child', '2', '1', 'bd_child', '127.0.0.1', '8092', '');
insert into t_ctsy_tenantorgrelation (fid, ftenantid, forgid, ftype) values (1, 2, 200, '1'), (2, 2, 300, '1');
