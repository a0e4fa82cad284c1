-- Loaded after use-range.sql. Org 220 is saved below 100 as a control unit of view 1001; org 210
-- (no control unit) uses T2 of bd_sampletree; bd_sampletree assigns itself to new control units.
insert into t_org_org (fid, fnumber, fname, fenable, fstatus) values (220, 'org220', 'org220', '1', 'C');
insert into t_org_structure (fid, forgid, fviewid, fenable, fparentid, fisctrlunit, flongnumber, flevel, fisleaf, fisfreeze) values
  (220, 220, 1001, '1', 100, '1', '100!220', 2, '1', '0');
insert into t_bd_sampletree_U (fdataid, fuseorgid) values (22, 210);
update t_bd_defaultctrlstrategy set fautoassign = '1' where fbasedataid = 'bd_sampletree';
