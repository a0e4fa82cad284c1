-- The module's own tables that no entity metadata describes (bd_rel_solidify_msg reads
-- t_bd_solidify_msg without its bitmap column).
create table if not exists t_bd_solidify_msg (fid bigint not null primary key, fbitdata blob, fentity varchar default '', fuseorgid bigint default 0, foptime timestamp, fstatus varchar default '0', foptype varchar default '', fopuserid bigint default 0);
create table if not exists t_bd_org_change_msg (fid bigint not null primary key, fbid bigint default 0, fviewid bigint default 0, forgid bigint default 0, foptime timestamp, fstatus varchar default '0');
create table if not exists t_bd_refreshbasedatarecord (fid bigint not null primary key, fentityid varchar default '');
-- Filter conditions of auto-assign plan details (bd_autoassign entryentity.filtercondition): an
-- expression over the fields of the plan's entity.
create table if not exists t_bd_autoassignfilter (fid bigint not null primary key, ffilter varchar default '');
