-- Tables of the host stand-in that no entity metadata describes.
create table if not exists t_bas_default_params (fid bigint not null primary key, fparam_key varchar default '', fparam_value varchar default '');
create table if not exists t_sch_schedule (fid varchar not null primary key, frepeatmode varchar default '', fstatus varchar default '');
-- App parameters (SystemParamServiceHelper): one row per app, org and key.
create table if not exists t_host_appparam (fappid varchar(50) not null, forgid bigint not null, fkey varchar(100) not null, fvalue varchar(2000), primary key (fappid, forgid, fkey));
