-- Loaded after use-range.sql. Control unit 300 below 100 in view 1001.
insert into t_org_org (fid, fnumber, fname, fenable, fstatus) values (300, 'org300', 'org300', '1', 'C');
insert into t_org_structure (fid, forgid, fviewid, fenable, fparentid, fisctrlunit, flongnumber, flevel, fisleaf, fisfreeze) values
  (300, 300, 1001, '1', 100, '1', '100!300', 2, '1', '0');
-- On the bitmap model org 100 creates R51, R52 and R53 (free assignment, bit indexes 51 to 53);
-- the start's call to saveOrUpdateRelBit gives their bits to org 100.
insert into t_bd_sample (fid, fnumber, fcreateorgid, fuseorgid, fsrccreateorgid, fctrlstrategy, fmasterid, fbitindex, fsourcebitindex, fsourcedataid, fstatus, fenable) values
  (51, 'R51', 100, 100, 100, '2', 51, 51, 51, 51, 'C', '1'),
  (52, 'R52', 100, 100, 100, '2', 52, 52, 52, 52, 'C', '1'),
  (53, 'R53', 100, 100, 100, '2', 53, 53, 53, 53, 'C', '1');
update t_bd_defaultctrlstrategy set fmaxbitindex = 53 where fbasedataid = 'bd_sample' and fmaxbitindex < 53;
-- On the old model org 100 creates the tree T6 > T61 (free assignment), used by org 100.
insert into t_bd_sampletree (fid, fnumber, fparentid, flongnumber, flevel, fisleaf, fcreateorgid, fuseorgid, fsrccreateorgid, fctrlstrategy, fmasterid, fstatus, fenable) values
  (61, 'T6', 0, 'T6', 1, '0', 100, 100, 100, '2', 61, 'C', '1'),
  (62, 'T61', 61, 'T6.T61', 2, '1', 100, 100, 100, '2', 62, 'C', '1');
insert into t_bd_sampletree_U (fdataid, fuseorgid) values (61, 100), (62, 100);
-- Auto-assign plan 71 of bd_sampletree (free assignment): org 100 assigns the records numbered T6...
-- (filter condition 73) to the control units below it.
insert into t_bd_autoassign (fid, fnumber, fbasedataid, fctrlstrategy, fenable) values (71, 'plan71', 'bd_sampletree', '2', '1');
insert into t_bd_autoassignentry (fentryid, fid, fseq, fassignorgid, ffiltercondition, fuseorgid, fcontainssub) values (72, 71, 1, 100, 73, 100, '1');
insert into t_bd_autoassignfilter (fid, ffilter) values (73, 'number like ''T6%''');
