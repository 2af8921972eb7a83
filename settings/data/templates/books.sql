-- Tables of the book templates, made at the first use of the database; a later start keeps them.
create table if not exists books (id integer primary key, title varchar(80));
insert into books select 1, 'Alpha' where not exists (select id from books where id = 1);
insert into books select 2, 'Beta' where not exists (select id from books where id = 2);
