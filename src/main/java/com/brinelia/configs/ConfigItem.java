/*
 * Pairs a config name and value with its SourceDirection; the constructor overrides the Memory
 * default.
 */
package com.brinelia.configs;

public class ConfigItem  {

    public String Name;
    public Object Value;
    public SourceDirection direct= SourceDirection.Memory;
    public ConfigItem(String name, Object value,SourceDirection direct)
    {
        this.Name = name;
        this.Value = value;
        this.direct=direct;
    }
}
