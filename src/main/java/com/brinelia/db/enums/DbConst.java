/*
 * Integer codes for ID generation strategies, plus a shared list of statement-kind indices
 * (create, delete, insert, update, truncate) that return no query rows.
 */
package com.brinelia.db.enums;

import java.util.ArrayList;
import java.util.List;

public class DbConst {
    public static final int Gen_NoGen = 0;//禁止自动ID
    public static final int Gen_UUID = 1;//自动生成UUID
    public static final int Gen_ID = 2;//自定发号
    public static final int Gen_DATE = 3;
    public static final int Gen_TimeCode = 101;//时间戳发号
    /**
     * Gen_AutoNum and Gen_NUID are both -1, so a comparison against either constant also matches
     * the other.
     */
    public static final int Gen_AutoNum = -1;//AI自增
    public static final int Gen_NUID = -1;

    /**
     * Public, static and mutable, so an add or remove by any caller changes it for every user.
     */
    public static List<Integer> NoQueryActions = new ArrayList<Integer>(){{
        add(DbSqlDataType.Create.getIndex());
        add(DbSqlDataType.Delete.getIndex());
        add(DbSqlDataType.Insert.getIndex());
        add(DbSqlDataType.Update.getIndex());
        add(DbSqlDataType.Delete.getIndex());
        add(DbSqlDataType.Truncate.getIndex());
    }};
}
