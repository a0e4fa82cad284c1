-- Control view 1001 by org property; 100 a control unit with control unit 200 below it, and 210
-- below 200 not a control unit.
insert into t_org_viewschema (fid, fnumber, fname, ftreetype, fenable) values (1001, 'ctrlview', 'ctrlview', '16', '1');
insert into t_org_org (fid, fnumber, fname, fenable, fstatus) values (100, 'org100', 'org100', '1', 'C'), (200, 'org200', 'org200', '1', 'C'), (210, 'org210', 'org210', '1', 'C');
insert into t_org_structure (fid, forgid, fviewid, fenable, fparentid, fisctrlunit, flongnumber, flevel, fisleaf, fisfreeze) values
  (100, 100, 1001, '1', 0, '1', '100', 1, '0', '0'),
  (200, 200, 1001, '1', 100, '1', '100!200', 2, '0', '0'),
  (210, 210, 1001, '1', 200, '0', '100!200!210', 3, '1', '0');
-- bd_sample runs on the bitmap model with solidify into bd_sample_userel; bd_sampletree on the old model.
insert into t_bd_defaultctrlstrategy (fid, fbasedataid, fctrlview, fctrlstrategy, fsolidifyobj, fenablesolidify, fsolidifystatus, fmaxbitindex, fupgradestatus, fcheckstatus)
  values (1, 'bd_sample', 1001, '1', 'bd_sample_userel', '1', '0', 3, '2', '0'),
         (2, 'bd_sampletree', 1001, '1', '', '0', '0', 0, '0', '1');
-- Org 100 creates R1, R2 (assign type) and R3 (private); bit indexes 1, 2, 3.
insert into t_bd_sample (fid, fnumber, fcreateorgid, fuseorgid, fsrccreateorgid, fctrlstrategy, fmasterid, fbitindex, fsourcebitindex, fsourcedataid, fstatus, fenable) values
  (11, 'R1', 100, 100, 100, '1', 11, 1, 1, 11, 'C', '1'),
  (12, 'R2', 100, 100, 100, '1', 12, 2, 2, 12, 'C', '1'),
  (13, 'R3', 100, 100, 100, '7', 13, 3, 3, 13, 'C', '1');
-- Org 100 creates T1, T2 and T3 on the old model; T2 is assigned to org 200.
insert into t_bd_sampletree (fid, fnumber, fparentid, flongnumber, flevel, fisleaf, fcreateorgid, fuseorgid, fsrccreateorgid, fctrlstrategy, fmasterid, fstatus, fenable) values
  (21, 'T1', 0, 'T1', 1, '1', 100, 100, 100, '1', 21, 'C', '1'),
  (22, 'T2', 0, 'T2', 1, '1', 100, 100, 100, '1', 22, 'C', '1'),
  (23, 'T3', 0, 'T3', 1, '1', 100, 100, 100, '7', 23, 'C', '1');
insert into t_bd_sampletree_U (fdataid, fuseorgid) values (21, 100), (22, 100), (23, 100), (22, 200);
insert into t_bd_sampletreeUseReg (fuseorgid, fdataid, fcreateorgid, fadminorgid, fctrlstrategy, fisassign, fassignorgid, fmasterid) values (200, 22, 100, 100, '1', '1', 100, 22);
