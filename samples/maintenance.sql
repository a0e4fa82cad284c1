-- On top of use-range.sql: org 100 creates R4 shared to the control units below it (6), org 200
-- creates R5 shared to every control unit (5), and org 210 (not a control unit) creates R6.
insert into t_bd_sample (fid, fnumber, fcreateorgid, fuseorgid, fsrccreateorgid, fctrlstrategy, fmasterid, fbitindex, fsourcebitindex, fsourcedataid, fstatus, fenable) values
  (14, 'R4', 100, 100, 100, '6', 14, 4, 4, 14, 'C', '1'),
  (15, 'R5', 200, 200, 200, '5', 15, 5, 5, 15, 'C', '1'),
  (16, 'R6', 210, 210, 210, '7', 16, 6, 6, 16, 'C', '1');
update t_bd_defaultctrlstrategy set fmaxbitindex = 6 where fbasedataid = 'bd_sample';
