-- Loaded after use-range.sql. Org 100 creates R4 (free assignment, bit index 4) on the bitmap
-- model; the start's call to saveOrUpdateRelBit gives its bit to orgs 100 and 200.
insert into t_bd_sample (fid, fnumber, fcreateorgid, fuseorgid, fsrccreateorgid, fctrlstrategy, fmasterid, fbitindex, fsourcebitindex, fsourcedataid, fstatus, fenable) values
  (14, 'R4', 100, 100, 100, '2', 14, 4, 4, 14, 'C', '1');
-- On the old model org 100 creates the tree T4 > T41 > T411 and T4 > T42, all assigned to org 200.
insert into t_bd_sampletree (fid, fnumber, fparentid, flongnumber, flevel, fisleaf, fcreateorgid, fuseorgid, fsrccreateorgid, fctrlstrategy, fmasterid, fstatus, fenable) values
  (24, 'T4', 0, 'T4', 1, '0', 100, 100, 100, '1', 24, 'C', '1'),
  (25, 'T41', 24, 'T4.T41', 2, '0', 100, 100, 100, '1', 25, 'C', '1'),
  (26, 'T411', 25, 'T4.T41.T411', 3, '1', 100, 100, 100, '1', 26, 'C', '1'),
  (27, 'T42', 24, 'T4.T42', 2, '1', 100, 100, 100, '1', 27, 'C', '1');
insert into t_bd_sampletree_U (fdataid, fuseorgid) values (24, 100), (25, 100), (26, 100), (27, 100), (24, 200), (25, 200), (26, 200), (27, 200);
