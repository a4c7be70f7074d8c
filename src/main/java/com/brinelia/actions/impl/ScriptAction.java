package com.brinelia.actions.impl;

import com.brinelia.data.AjaxResult;
import com.brinelia.data.Receipt;
import com.brinelia.data.Record;
import com.brinelia.lang.Json;
import com.brinelia.script.FunctionBody;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * 运行 JavaScript 脚本（javax.script 与 Nashorn）。脚本在系统属性 script.root 所指的目录下，
 * 默认 scripts；函数 name 即 &lt;name&gt;.js 的 main，由 &lt;name&gt;.json 描述。
 */
public class ScriptAction {
    private static final ScriptEngineManager MANAGER = new ScriptEngineManager();

    private static Path root() {
        return Path.of(System.getProperty("script.root", "scripts"));
    }

    /**
     * The description of the function, read from &lt;root&gt;/&lt;name&gt;.json.
     */
    public static Receipt<FunctionBody> getFunction(String name) {
        try {
            FunctionBody body = Json.toObject(Files.readString(root().resolve(name + ".json")), FunctionBody.class);
            if (body == null) return new Receipt<>("函数描述无法解析:" + name);
            return new Receipt<FunctionBody>().ok(body);
        } catch (Exception e) {
            return new Receipt<>(e);
        }
    }

    /**
     * Calls main of &lt;root&gt;/&lt;name&gt;.js with the values of args in the order of the described params.
     */
    public static AjaxResult fun(String name, Record args) {
        Receipt<FunctionBody> func = getFunction(name);
        if (!func.isSuccess()) return new AjaxResult(500, func.getMessage());
        List<Object> values = func.getData().getParams().stream().map(x -> args.get(x.getParamname())).toList();
        Receipt<Object> ret = script(name, "main", values);
        if (!ret.isSuccess()) return new AjaxResult(500, ret.getMessage());
        return new AjaxResult().setData(ret.getData());
    }

    /**
     * Evaluates &lt;root&gt;/&lt;path&gt; (.js added when missing) and calls method with the arguments in order;
     * its return value is the data.
     */
    public static Receipt<Object> script(String path, String method, Collection<?> args) {
        try {
            String code = Files.readString(root().resolve(path.endsWith(".js") ? path : path + ".js"));
            ScriptEngine engine = MANAGER.getEngineByName("nashorn");
            engine.eval(code);
            return new Receipt<Object>().ok(((Invocable) engine).invokeFunction(method, args.toArray()));
        } catch (Exception e) {
            return new Receipt<>(e);
        }
    }
}
