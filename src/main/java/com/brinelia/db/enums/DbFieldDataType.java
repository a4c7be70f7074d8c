/*
 * Maps field type names to integer category codes, with synonyms sharing a code: STRING, VARCHAR
 * and VARCHAR2 are 1, and NUMBER, FLOAT and DOUBLE are 4.
 */
package com.brinelia.db.enums;

/**
 * 字段类型
 */
public enum DbFieldDataType {
    DEFAULT(0),
    INT(2),
    STRING(1),
    NUMBER(4),
    DATE(3),
    TEXT(5),
    BLOB(6),
    FILE(6),
    CLOB(5),
    BOOL(7),
    BOOLEAN(7),
    FLOAT(4),
    DOUBLE(4),
    VARCHAR2(1),
    VARCHAR(1);
    private int type;


    DbFieldDataType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Changes the code on the shared enum constant itself, so every user sees it.
     */
    public void setType(int type) {
        this.type = type;
    }
}
