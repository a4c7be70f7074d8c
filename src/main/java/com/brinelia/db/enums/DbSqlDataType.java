/*
 * Five SQL statement kinds; getIndex gives the declaration position, so Create is 0.
 */
package com.brinelia.db.enums;

/**
 * SQL 语句类型
 */
public enum DbSqlDataType {
    Create,
    Delete,
    Insert,
    Update,
    Truncate;

    public int getIndex() {
        return ordinal();
    }
}
