/*
 * Exercises the ways FunctionCalling binds a tool: a reflected Method, a package.Class.method
 * path, a described script function looked up under the script root, and a named script file.
 * Tools supplies static and instance methods, one returning a failed Receipt and one throwing, so
 * the tests check that plain results, returned receipts and exceptions all come back as Receipts.
 * The script root is set once for the class before any test runs.
 */
package com.brinelia.Ai;

import com.alibaba.fastjson2.JSONObject;
import com.brinelia.data.Receipt;
import com.brinelia.data.Record;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FunctionCallingTest {

    /**
     * Public and static so that getMethods finds the methods and, for hello, a new instance can be
     * built through the no-argument constructor.
     */
    public static class Tools {
        public static String echo(Record args) {
            return args.getString("name") + "!";
        }

        public String hello() {
            return "hi";
        }

        public static Receipt<Object> reject(Record args) {
            return new Receipt<>(false, "rejected " + args.getString("name"));
        }

        /**
         * Declared to return String but always throws, so the test can check that the exception's
         * own message, not a reflection wrapper's, becomes the failure message.
         */
        public static String fail(Record args) {
            throw new IllegalStateException("broken tool");
        }
    }

    @BeforeAll
    static void scriptRoot() {
        // ScriptAction reads this property on every call, so it must be set before any script is
        // looked up; it is made absolute once here.
        System.setProperty("script.root", Path.of("src/test/resources/scripts").toAbsolutePath().toString());
    }

    @Test
    void invokesJavaMethods() throws Exception {
        Receipt<Object> r = new FunctionCalling().callback(Tools.class.getMethod("echo", Record.class))
                .invoke(new Record("name", "Ann"));
        assertTrue(r.isSuccess());
        assertEquals("Ann!", r.getData());

        // instance method without parameters, found by path: called on a new instance
        r = new FunctionCalling().callback("com.brinelia.Ai.FunctionCallingTest$Tools.hello").invoke(new Record());
        assertTrue(r.isSuccess());
        assertEquals("hi", r.getData());

        // a returned Receipt is given back as it is
        r = new FunctionCalling().callback("com.brinelia.Ai.FunctionCallingTest$Tools.reject")
                .invoke(new Record("name", "Ann"));
        assertFalse(r.isSuccess());
        assertEquals("rejected Ann", r.getMessage());
    }

    @Test
    void describesScriptFunction() {
        // Builds the tool description from greet.json; the tool name comes from the description
        // ("demo_greet"), not from the file name.
        JSONObject value = FunctionCalling.fun("greet").value();
        assertEquals("demo_greet", value.get("name"));
        assertEquals("Greets someone", value.get("description"));
        JSONObject parameters = value.getJSONObject("parameters");
        JSONObject properties = parameters.getJSONObject("properties");
        // Properties keep the order of the described params, and required lists only name and
        // mark.
        assertEquals(List.of("name", "greeting", "mark"), List.copyOf(properties.keySet()));
        assertEquals("Who to greet", properties.getJSONObject("name").get("description"));
        assertEquals("string", properties.getJSONObject("greeting").get("type"));
        assertEquals(List.of("name", "mark"), parameters.get("required"));

        // A function without a description file gives null rather than a failed tool.
        assertNull(FunctionCalling.fun("nope"));
    }

    @Test
    void runsScripts() {
        // fun passes the values in the order of the described params, not of the Record
        Receipt<Object> r = FunctionCalling.fun("greet").invoke(new Record("greeting", "Hi").put("name", "Ann"));
        assertTrue(r.isSuccess(), r.getMessage());
        assertEquals("Hi, Ann", r.getData());

        // script passes the values in the order of the Record
        r = new FunctionCalling().callback("script", "plain").invoke(new Record("y", "b").put("x", "a"));
        assertTrue(r.isSuccess(), r.getMessage());
        // The Record holds y=b then x=a, so the script receives (b, a) and answers "b-a".
        assertEquals("b-a", r.getData());
    }

    @Test
    void failuresGiveFailedReceipts() {
        // The script's own error text, containing "boom", must reach the receipt's message.
        Receipt<Object> r = FunctionCalling.fun("broken").invoke(new Record());
        assertFalse(r.isSuccess());
        assertTrue(r.getMessage().contains("boom"), r.getMessage());

        r = new FunctionCalling().callback("com.brinelia.Ai.FunctionCallingTest$Tools.fail").invoke(new Record());
        assertFalse(r.isSuccess());
        assertEquals("broken tool", r.getMessage());

        r = new FunctionCalling().callback("com.brinelia.Ai.FunctionCallingTest$Tools.missing").invoke(new Record());
        assertFalse(r.isSuccess());
        // A missing method fails with the NoSuchMethodException, whose message is the path itself.
        assertEquals("com.brinelia.Ai.FunctionCallingTest$Tools.missing", r.getMessage());

        r = new FunctionCalling().callback("other", "plain").invoke(new Record());
        assertFalse(r.isSuccess());
        // Only "script" is accepted as the kind in this callback form; any other kind fails with a
        // fixed message.
        assertEquals("调用方式不支持", r.getMessage());
    }
}
