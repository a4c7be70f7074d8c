/*
 * Database dialect kinds; ordinals follow declaration order, so inserting a constant shifts every
 * later ordinal.
 */
package com.brinelia.db.enums;

public enum DbDialectType {
    Default,
    ORACLE,
    SQLITE,
    SQLSERVER,
    Mssql2000,
    Mssql2005,
    Mssql2008,
    Mssql2012,
    MYSQL,
    H2,
    ACCESS,
    OleDb,
    ODBC,
    Firebird,
    PostgreSql,
    DB2,
    Informix,
    SqlServerCe,
    Excel,
    KingbaseES,
    DM,
    Other
}
