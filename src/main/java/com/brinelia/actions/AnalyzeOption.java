package com.brinelia.actions;

/**
 * 反思分析选项
 */
public enum AnalyzeOption {

    //默认
    Default(0),

    //访问量
    Visit(1),

    //黏性
    Keep(2),


    //评分
    Rate(3),

    //比较
    Compare(4);

    /**
     * The value is dropped; ordinal() matches it only while this order stays.
     */
    AnalyzeOption(int value) {}

}
