-- Loaded after use-range.sql. On the bitmap model org 100 creates R5 to R8 (free assignment, bit
-- indexes 5 to 8); the start's call to saveOrUpdateRelBit gives their bits to org 100 and R5's to
-- org 200. On the old model T2 (use-range.sql) is assigned to org 200 and T1 is org 100's alone.
insert into t_bd_sample (fid, fnumber, fcreateorgid, fuseorgid, fsrccreateorgid, fctrlstrategy, fmasterid, fbitindex, fsourcebitindex, fsourcedataid, fstatus, fenable) values
  (15, 'R5', 100, 100, 100, '2', 15, 5, 5, 15, 'C', '1'),
  (16, 'R6', 100, 100, 100, '2', 16, 6, 6, 16, 'C', '1'),
  (17, 'R7', 100, 100, 100, '2', 17, 7, 7, 17, 'C', '1'),
  (18, 'R8', 100, 100, 100, '2', 18, 8, 8, 18, 'C', '1');
update t_bd_defaultctrlstrategy set fmaxbitindex = 8 where fbasedataid = 'bd_sample';
