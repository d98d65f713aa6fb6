create table sales(id int, name varchar(20), amount decimal(10, 2));
insert into sales values (1, 'Tea "Assam"', 12.50), (2, null, 3.00), (3, 'Coffee', 7.25);
create table days(d date, region varchar(10));
insert into days values (date '2024-01-02', 'north'), (date '2024-01-03', 'south');
create table sales_by_day(d date, region varchar(10), amount decimal(10, 2));
insert into sales_by_day values (date '2024-01-02', 'north', 5.00), (date '2024-01-02', 'north', 6.00), (date '2024-01-03', 'south', 7.00);
create table log(id int auto_increment primary key, entry varchar(40));
