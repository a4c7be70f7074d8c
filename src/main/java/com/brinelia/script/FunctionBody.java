/*
 * Bean filled from a script's JSON description: function name, description text and an ordered
 * list of parameters, each with its own name, description and required value. ScriptAction.fun
 * walks this list in order to pick argument values out of a Record, so the order of params decides
 * the order of the script's arguments.
 */
package com.brinelia.script;

import java.util.ArrayList;
import java.util.List;

/**
 * 脚本函数的描述：名称、说明与参数，读自 &lt;name&gt;.json
 */
public class FunctionBody {
    private String name;
    private String descr;
    /**
     * Starts as an empty list, so a description without params yields no arguments instead of a
     * null list.
     */
    private List<Param> params = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public List<Param> getParams() {
        return params;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }

    /**
     * 参数描述
     */
    public static class Param {
        private String paramname;
        private String descr;
        /**
         * Typed Object, so the JSON may hold a boolean, a number or text here.
         */
        private Object required;

        public String getParamname() {
            return paramname;
        }

        public void setParamname(String paramname) {
            this.paramname = paramname;
        }

        public String getDescr() {
            return descr;
        }

        public void setDescr(String descr) {
            this.descr = descr;
        }

        public Object getRequired() {
            return required;
        }

        public void setRequired(Object required) {
            this.required = required;
        }
    }
}
