package com.brinelia.lang;

/**
 * 异常语法糖，最好不要直接使用
 * <p>和普通异常机制没有任何区别</p>
 */
public class YFException extends Exception
{
    //region 属性定义
    public String message;
    //endregion

    //region Instance
    YFException(String msg)
    {
        this.message =  msg;
    }
    //endregion


    //region 方法定义
    @Override
    public String getMessage()
    {
        // Throwable's own detail message stays null, so this public field supplies it.
        return this.message;
    }

    //endregion
}
