-- Tables of the book templates, made at the first use of the database.
create table books (id integer primary key, title varchar(80));
insert into books values (1, 'Alpha');
insert into books values (2, 'Beta');
