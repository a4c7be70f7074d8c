/*
 * Decision values, each with a distinct integer code; fromValue scans every constant to map a code
 * back, so -11 gives Break, and it throws IllegalArgumentException for any other code.
 */
package com.brinelia.Ai;

public enum NextResult {
    Default(0),//未决策
    Skip(-1),//跳过
    Keep(2),//会话继续
    Break(-11),//会话结束 非主动
    Exit(-1111) //会话结束 主动
    ;
    private final int  value ;

    NextResult(int value){
        this.value = value;
    }

    public int getValue() { return value; }
    public static NextResult fromValue(int value) {
        for (NextResult op : NextResult.values()) {
            if (op.value == value) {
                return op;
            }
        }
        throw new IllegalArgumentException("无效的操作标识值: " + value);
    }
}
