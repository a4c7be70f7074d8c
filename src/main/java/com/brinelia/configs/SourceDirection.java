package com.brinelia.configs;

public enum SourceDirection
{
    Memory(0),//内存
    ConfigFile(1),//配置信息
    Application(2),//应用配置
    WebApp(100),//Web应用配置
    CaChe(1000);//缓存信息

    /**
     * The number passed in is ignored and never stored, so only a constant's name and ordinal tell
     * them apart.
     */
    SourceDirection(int value) {}
}
