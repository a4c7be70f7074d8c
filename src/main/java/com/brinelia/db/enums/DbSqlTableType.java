/*
 * Integer codes for table schema operations: Create to Rename run 0 to 4, Drop is -1, Lenth 5.
 */
package com.brinelia.db.enums;

public class DbSqlTableType {
    public static final int Create = 0;
    public static final int Alter = 1;
    public static final int Add = 2;
    public static final int Delete = 3;
    public static final int Rename = 4;
    public static final int Drop = -1;
    public static final int Lenth = 5;
}
