/*
 * Describes one tool the model may call and dispatches calls to it. Parameters and required names
 * are added with param and required, and value() then renders them as a JSON object with a name, a
 * description and a parameters schema. The callback overloads or fun() record both a target and a
 * callback_type tag. invoke switches on that tag to run the target with the model's arguments, and
 * it turns any exception into a failed Receipt.
 */
package com.brinelia.Ai;

import com.alibaba.fastjson2.JSONObject;
import com.brinelia.actions.impl.ScriptAction;
import com.brinelia.data.Receipt;
import com.brinelia.data.Record;
import com.brinelia.db.Rs;
import com.brinelia.lang.Convert;
import com.brinelia.lang.Refs;
import com.brinelia.lang.Strings;
import com.brinelia.lang.func.Func2;
import com.brinelia.script.FunctionBody;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FunctionCalling {
    private String name;
    private String description;
    /**
     * Each entry is a Record with name, description and type; param always writes the type string.
     */
    private List<Record>parameters = new ArrayList<>();
    private String callback_path;
    /**
     * Kept apart from the schema, since value() does not output it.
     */
    private String type = "function";
    private List<String>required;
    private Method callback_method;
    private String callback_type;
    private Object callback_func;
    private String returnType = "object";

    public FunctionCalling(){

    }

    public FunctionCalling(String name, String description){
        this.description = description;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getParameters() {
        return parameters;
    }

    public void param(String name,String description){
        parameters.add(new Record("name",name).put("description",description).put("type","string"));
    }

    public void required(String... name){
        // Replaces any earlier list instead of adding to it; List.of makes an immutable list and
        // throws NullPointerException on a null name.
        required = List.of(name);
    }

    public void setReturnType(String type){
        this.returnType =type;
    }

    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Example: after param("city","City") and required("city"), the result is {name, description,
     * parameters:{type:object, properties:{city:{type:string, description:City}},
     * required:[city]}}; with no parameters, parameters is just {type:object}.
     */
    public JSONObject value(){
        JSONObject function = new JSONObject();
        function.put("name",this.name);
        function.put("description",this.description);
        if(!this.parameters.isEmpty()){

            JSONObject param = new JSONObject();
            param.put("type","object");

            JSONObject properties = new JSONObject();
            for (var item : this.parameters){
                JSONObject p = new JSONObject();
                p.put("type",item.get("type"));
                p.put("description",item.getString("description"));
                properties.put(item.getString("name"),p);
            }
            param.put("properties",properties);
            if(!Rs.isBlank(required))param.put("required",required);
            function.put("parameters",param);
        }
        else {
            function.put("parameters",JSONObject.of("type","object"));
        }
        return function;
    }
    public FunctionCalling callback(Func2<Record, Receipt<Object>> func){
        callback_func = func;
        callback_type = "func2";
        return this;
    }

    public FunctionCalling callback(Method method){
        callback_method = method;
        callback_type = "method";
        return this;
    }

    public FunctionCalling callback(String path){
        callback_path = path;
        callback_type = "path";
        return this;
    }
    public FunctionCalling callback(String type,String path){
        callback_path = path;
        callback_type = type;
        return this;
    }

    /**
     * Builds the definition from a script function looked up by name, and returns null if the
     * lookup fails. callback_path keeps the original name for invoke, while the exposed name swaps
     * dots and slashes for underscores, so a.b/c becomes a_b_c.
     */
    public static FunctionCalling fun(String name){
        FunctionCalling function = new FunctionCalling();
        function.callback_type = "fun";
        function.callback_path = name;
        var func = ScriptAction.getFunction(name);
        if( func.isSuccess()){
            FunctionBody body = func.getData();
            function.name = body.getName();
            if(Strings.hasValue(function.name)){
                function.name = function.name.replace(".","_").replace("/","_");
            }
            function.description = body.getDescr();
            List<String> required = new ArrayList<>();
            body.getParams().forEach(param->{
                function.param(param.getParamname(),param.getDescr());
                // A parameter is added to required only when its required flag converts to true.
                if(Convert.toBool(param.getRequired()))required.add(param.getParamname());
            });
            // When no parameter is marked, required stays null.
            if(!required.isEmpty())function.required(required.toArray(new String[0]));
            return function;
        }
        else return null;
    }

    public Receipt<Object> invoke(Record args){
        try {
            Receipt receipt;
            // callback_type chooses the target: method and path go through Refs.invoke, fun and
            // script go through ScriptAction, and func2 uses the stored lambda. An instance with
            // no callback has a null type, so the switch throws NullPointerException, which the
            // catch turns into a failed receipt.
            switch (callback_type) {
                case "method":receipt = Refs.invoke(callback_method, args);break;
                case "path":receipt =  Refs.invoke(callback_path, args);break;
                case "fun":receipt =  ScriptAction.fun(callback_path,args).toReceipt();break;
                // Reached only through callback(type, path) with type script; it runs the script's
                // main with the argument values in the Record's iteration order.
                case "script":receipt =  ScriptAction.script(callback_path,"main",args.values());break;
                case "func2":receipt = ((Func2<Record, Receipt<Object>>) callback_func).invoke(args);break;
                default:receipt = new Receipt<>(false,"调用方式不支持");
            }
            return receipt;

        } catch (Exception e) {
           // Any exception is printed and returned as an unsuccessful Receipt that carries its
           // message.
           e.printStackTrace();
           return new Receipt<>(false,e.getMessage());
        }
    }

    /**
     * Blank text is ignored; otherwise it becomes the description or is added after a newline, so
     * A followed by B gives A\nB.
     */
    public FunctionCalling append(String description){
        if(Strings.isBlank(description)){
            return this;
        }
        if(Strings.isBlank(this.description)){
            this.description = description;
        }
        else{
            this.description +="\n"+description;
        }
        return this;
    }
}
