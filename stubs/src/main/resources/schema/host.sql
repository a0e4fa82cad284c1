-- Tables of the host stand-in that no entity metadata describes.
create table if not exists t_bas_default_params (fid bigint not null primary key, fparam_key varchar default '', fparam_value varchar default '');
create table if not exists t_sch_schedule (fid varchar not null primary key, frepeatmode varchar default '', fstatus varchar default '');
