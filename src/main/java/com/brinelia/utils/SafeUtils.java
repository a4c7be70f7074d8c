/*
 * Scans text against one shared, mutable table of regex rules and reports hits through a Receipt.
 * Each rule in the table holds a message, a compiled pattern and a risk level. The static block
 * loads thirteen built-in rules under the PATTERN_ keys, and the level, addPattern, delete and
 * clear methods change that same table, so every later call sees the change. The safe and check
 * methods first pass input through normalize. safe stops at the first hit, while check gathers
 * every hit and sums their levels.
 */
package com.brinelia.utils;

import com.brinelia.data.Receipt;
import com.brinelia.lang.Core;
import com.brinelia.lang.Strings;
import com.brinelia.lang.func.Tuple3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 安全防护工具类
 * 提供各种安全检测、防护和清理功能
 * 支持数据库注入检测，采用预编译正则
 */
public class SafeUtils {

    /**
     * These are the keys of the built-in rules, for use with safe(data, patterns), level or
     * delete. Calling addPattern with one of these as its explicit index replaces that built-in
     * rule.
     */
    public final static int PATTERN_DANGEROUS_SQL_KEYWORDS = 0;
    public final static int PATTERN_INFO_LEAKAGE = 1;
    public final static int PATTERN_TIME_DELAY = 2;
    public final static int PATTERN_BOOLEAN_INJECTION = 3;
    public final static int PATTERN_STRING_CONCATENATION = 4;
    public final static int PATTERN_STACKED_QUERIES = 5;
    public final static int PATTERN_UNION_INJECTION = 6;
    public final static int PATTERN_BLIND_INJECTION = 7;
    public final static int PATTERN_ERROR_INJECTION = 8;
    public final static int PATTERN_WIDE_BYTE_INJECTION = 9;
    public final static int PATTERN_ENCODING_BYPASS = 10;
    public final static int PATTERN_PARAMETER_POLLUTION = 11;
    public final static int PATTERN_COMMENT_INJECTION = 12;


    // ========== 常量定义 ==========

    private static final Map<Integer, Tuple3<String,Pattern, Integer>> SQL_INJECTION_PATTERNS = new HashMap<>();
    
    static {
        // 预编译常用模式
        // 危险SQL关键字（扩展版）
        SQL_INJECTION_PATTERNS.put(PATTERN_DANGEROUS_SQL_KEYWORDS,new Tuple3<>("危险SQL关键字",Pattern.compile(
                "(?i)\\b(SELECT\\s+(?!FROM\\s+\\{)(.*?\\bFROM\\b|\\*|.+?\\))|INSERT\\s+INTO|" +
                "UPDATE\\s+.*?\\bSET\\b|DELETE\\s+FROM|DROP\\s+TABLE|ALTER\\s+TABLE|" +
                "CREATE\\s+TABLE|TRUNCATE\\s+TABLE|" +
                "EXEC(UTE)?\\s+(?:xp_|sp_))\\b", Pattern.DOTALL),9));

        // 系统信息泄露
        SQL_INJECTION_PATTERNS.put(PATTERN_INFO_LEAKAGE,new Tuple3<>("信息泄露",Pattern.compile(
                "(?i)\\b(INFORMATION_SCHEMA\\.|sys\\.|pg_catalog\\.|" +
                "sqlite_master\\b|mysql\\.user\\b|" +
                "performance_schema\\.)", Pattern.CASE_INSENSITIVE),8));

        // 时间延迟攻击
        SQL_INJECTION_PATTERNS.put(PATTERN_TIME_DELAY,new Tuple3<>("时间延迟",Pattern.compile(
                "(?i)\\b(BENCHMARK|SLEEP|PG_SLEEP|DBMS_PIPE\\.RECEIVE_MESSAGE)\\s*\\(",
                Pattern.CASE_INSENSITIVE),9));

        // 布尔注入
        SQL_INJECTION_PATTERNS.put(PATTERN_BOOLEAN_INJECTION,new Tuple3<>("布尔注入",Pattern.compile(
                "(?i)(\\bOR\\b\\s+(?:[^=<>']+\\s*=\\s*[^=<>']+|" +
                "'[^']*'\\s*=\\s*'[^']*'|" +
                "\\d+\\s*=\\s*\\d+)|" +
                "\\bAND\\b\\s+(?:[^=<>']+\\s*=\\s*[^=<>']+|" +
                "'[^']*'\\s*=\\s*'[^']*'|" +
                "\\d+\\s*=\\s*\\d+))", Pattern.CASE_INSENSITIVE),8));

        // 字符串拼接注入
        SQL_INJECTION_PATTERNS.put(PATTERN_STRING_CONCATENATION,new Tuple3<>("拼接注入",Pattern.compile(
                "(?i)('\\s*(?:\\+|\\|\\|)\\s*'|" +
                        "\"\\s*(?:\\+|\\|\\|)\\s*\")",
                Pattern.CASE_INSENSITIVE),7));

        // 堆叠查询
        SQL_INJECTION_PATTERNS.put(PATTERN_STACKED_QUERIES,new Tuple3<>("堆叠查询",Pattern.compile(
                "(?i);\\s*(?:SELECT|UPDATE|INSERT|DELETE|DROP|CREATE|ALTER|EXEC(UTE)?)\\b",
                Pattern.CASE_INSENSITIVE),10));

        // UNION注入
        SQL_INJECTION_PATTERNS.put(PATTERN_UNION_INJECTION,new Tuple3<>("UNION注入",Pattern.compile(
                "(?i)\\bUNION\\s+(?:ALL\\s+)?SELECT\\b",
                Pattern.DOTALL),10));

        // 盲注检测
        SQL_INJECTION_PATTERNS.put(PATTERN_BLIND_INJECTION,new Tuple3<>("盲注",Pattern.compile(
                "(?i)\\b((?:\\w+\\s*)?(SUBSTRING|ASCII|CHAR|LENGTH|COUNT|IF|EXISTS|" +
                        "CASE|WHEN|THEN|ELSE)\\s*\\()", Pattern.CASE_INSENSITIVE),6));

        // 错误注入
        SQL_INJECTION_PATTERNS.put(PATTERN_ERROR_INJECTION,new Tuple3<>("错误注入",Pattern.compile(
                "(?i)\\b(UPDATEXML|EXTRACTVALUE|FLOOR|RAND|CONCAT)\\s*\\(",
                Pattern.CASE_INSENSITIVE),8));

        // 宽字节注入
        SQL_INJECTION_PATTERNS.put(PATTERN_WIDE_BYTE_INJECTION,new Tuple3<>("宽字节注入",Pattern.compile(
                "(?i)(%27|%22|%3B|%2D%2D|%df%27)",
                Pattern.CASE_INSENSITIVE),7));

        // 编码绕过攻击 - 十六进制编码绕过检测
        SQL_INJECTION_PATTERNS.put(PATTERN_ENCODING_BYPASS,new Tuple3<>("编码绕过攻击",Pattern.compile(
                "(?i)0x[0-9a-f]+\\s*[\\+\\-\\*/]?\\s*(SELECT|FROM|WHERE)",
                Pattern.CASE_INSENSITIVE),9));

        // HTTP参数污染 - 检测重复参数
        SQL_INJECTION_PATTERNS.put(PATTERN_PARAMETER_POLLUTION,new Tuple3<>("参数污染",Pattern.compile(
                "(?i)(\\?|&)([^=]+=[^&]+)\\1\\2",
                Pattern.CASE_INSENSITIVE),6));

        // 注释注入 - SQL注释注入检测
        SQL_INJECTION_PATTERNS.put(PATTERN_COMMENT_INJECTION,new Tuple3<>("注释注入",Pattern.compile(
                "(?i)(;\\s*--|;\\s*//|--\\s*|//\\s*|/\\*|\\*/)",
                Pattern.DOTALL),7));

    }


    /**
     * Changes a rule's risk level in place, and an unknown index is ignored. A level of zero or
     * below makes safe(String) skip the rule, but safe with explicit indexes and both check
     * methods still report it.
     */
    public static void level(int index,int level){
        var v =SQL_INJECTION_PATTERNS.get(index);
        if(v!=null){v.item3 = level;}
    }

    public static void addPattern(String pattern){
        // Uses the generic custom-rule message and risk level 7, and takes the next free index
        // from the overload below.
        addPattern("自定义规则",pattern,7);
    }

    /**
     * The key is one past the largest key in use, so with the 13 built-ins untouched the first
     * custom rule gets index 13, and no live rule is replaced after a delete.
     */
    public static void addPattern(String message,String pattern,Integer riskLevel){
        var index = SQL_INJECTION_PATTERNS.keySet().stream().max(Integer::compare).map(x -> x + 1).orElse(0);
        // Pattern.compile throws on a bad regex before anything is stored. No flags are passed, so
        // the rule is case-sensitive unless the regex carries (?i) itself.
        SQL_INJECTION_PATTERNS.put(index,new Tuple3<>(message,Pattern.compile(pattern),riskLevel));
    }

    /**
     * Replaces whatever rule sits at this index, built-in rules included.
     */
    public static void addPattern(int index,String message,String pattern,Integer riskLevel){
        SQL_INJECTION_PATTERNS.put(index,new Tuple3<>(message,Pattern.compile(pattern),riskLevel));
    }

    /**
     * Stores the given Pattern as is, keeping the flags it was compiled with.
     */
    public static void addPattern(int index,String message,Pattern pattern,Integer riskLevel){
        SQL_INJECTION_PATTERNS.put(index,new Tuple3<>(message,pattern,riskLevel));
    }

    public static void delete(int index){
        SQL_INJECTION_PATTERNS.remove(index);
    }

    /**
     * After this, every safe and check call passes with level 0, and the next auto-indexed
     * addPattern gets index 0.
     */
    public static void clear(){
        SQL_INJECTION_PATTERNS.clear();
    }



    /**
     * Tests only the listed rules, in the order given. Unlike safe(String), a matched rule is
     * reported even when its level is zero or below.
     */
    public static Receipt<Integer> safe(String data, int... patterns){
        if(patterns == null || patterns.length == 0){
            return safe(data);
        }
        // Null or whitespace-only input passes with level 0 without consulting the table.
        if(data==null || data.trim().isEmpty()){return new Receipt<Integer>(true,"无风险").setData(0);}
        String normalizedData = normalize(data);
        if(Strings.isBlank(normalizedData)) return new Receipt<Integer>(true,"无风险").setData(0);
        for(int i : patterns){
            var pattern = SQL_INJECTION_PATTERNS.get(i);
            // Indexes that hold no rule, such as deleted ones, are skipped rather than failing.
            if(pattern == null){continue;}
            if (pattern.item2.matcher(normalizedData).find()) {
                return new Receipt<Integer>(false,pattern.item1).setData(pattern.item3);
            }
        }
        return new Receipt<Integer>(true,"无风险").setData(0);
    }

    // ==================== 数据验证 ====================

    /**
     * 检查字符串是否包含SQL注入风险
     * 使用预编译正则模式检测
     *
     * @param data 待检查的字符串
     * @return 有风险返回false，无风险返回true
     */
    public static Receipt<Integer> safe(String data) {
        if (data == null || data.trim().isEmpty()) {return new Receipt<Integer>(true,"无风险").setData(0);}
        String normalizedData = normalize(data);
        // 使用预编译模式检测，风险等级不大于0的模式忽略
        for (Tuple3<String,Pattern,Integer> pattern : SQL_INJECTION_PATTERNS.values()) {
            // Returns only the first hit in the map's iteration order. For example, 1 OR 1=1
            // matches only the boolean rule and yields a failing receipt with level 8.
            if (pattern.item2.matcher(normalizedData).find()) {
                // A matching rule at level zero or below does not end the scan, and the loop moves
                // on to the next rule.
                if(pattern.item3 <=0) continue;
                return new Receipt<Integer>(false,pattern.item1).setData(pattern.item3);
            }
        }

        return new Receipt<Integer>(true,"无风险").setData(0);
    }

    public static Receipt<String> replace(String data){
        if (data == null || data.trim().isEmpty()) return new Receipt<>(true,"无风险").setData(data);
        String text = data;


        // Each rule strips its matches from the previous rule's output. The text is used as given,
        // not normalized, and risk levels are ignored.
        for (Tuple3<String,Pattern,Integer> pattern : SQL_INJECTION_PATTERNS.values()) {
            Matcher matcher = pattern.item2.matcher(text);
            text = matcher.replaceAll("");
        }
        // The result is trimmed and the receipt always reports success.
        return new Receipt<>(true,"清理成功").setData(text.trim());
    }
    /**
     * 批量检查对象所有字段
     */
    public static Receipt<Integer> check(Map<?,?> obj) {
        if (obj == null || obj.isEmpty()) {return new Receipt<Integer>(true,"无风险").setData(0);}
        var errList = new ArrayList<Receipt<Integer>>();
        obj.forEach((k, v)->{
            // The key and value are checked together, so hits in both combine into one receipt per
            // entry.
            Receipt<Integer> receipt= check(Core.toString(k), Core.toString(v));
            // Entries whose hits sum to zero or less are treated as clean.
            if (receipt.getData() > 0) errList.add(receipt);
        });
        if (errList.isEmpty()) return new Receipt<Integer>(true,"无风险").setData(0);
        // For example, two entries each scoring 8 give a failing receipt with both messages on
        // separate lines and level 16.
        String msg = errList.stream().map(Receipt::getMessage).collect(Collectors.joining(System.lineSeparator()));
        int level = errList.stream().mapToInt(Receipt::getData).sum();
        return new Receipt<Integer>(false,msg).setData(level);
    }

    /**
     * 批量检查多个字符串，汇总所有命中的模式
     */
    public static Receipt<Integer> check(String... data) {
        if (data == null || data.length < 1 ) {return new Receipt<Integer>(true,"无风险").setData(0);}
        List<String> errs  = new ArrayList<>();
        int level = 0;
        for(String item : data){
            String normalizedData = normalize(item);
            // Null items normalize to an empty string and are skipped.
            if(Strings.isBlank(normalizedData)) continue;
            // Every rule is tested regardless of level. Each hit adds an item:message line and the
            // rule's level, so 1 OR 1=1 alone contributes one line and 8.
            for (var entry : SQL_INJECTION_PATTERNS.entrySet()) {
                var pattern = entry.getValue();
                if (pattern.item2.matcher(normalizedData).find()) {
                    errs.add(item+":"+pattern.item1);
                    level += pattern.item3;
                }
            }
        }
        // Any hit makes the receipt fail, even when the summed level is not positive.
        return errs.isEmpty()?new Receipt<Integer>(true,"无风险").setData(0)
                :new Receipt<Integer>(false,Strings.ArrayToString(errs,System.lineSeparator(),"")).setData(level);
    }

    /**
     * 字符串规范化，还原常见的编码形式
     */
    private static String normalize(String data) {
        // Decodes only the listed quote, semicolon and double-dash encodings, in this order and in
        // a single pass.
        if (data == null) {
            return "";
        }
        // 还原引号、分号等编码绕过方式
        return data.trim()
                .replaceAll("(?i)(%27|&#x27;|&#39;)", "'")
                .replaceAll("(?i)(%22|&#x22;|&#34;)", "\"")
                .replaceAll("(?i)%3B", ";")
                // 处理注释编码: %2D%2D 或 %2d%2d (大小写不敏感)
                .replaceAll("(?i)%2D%2D", "--");
    }

    /**
     * 获取已加载的检测模式数量描述
     * @return 统计描述
     */
    public static String getDetectionStats() {
        return String.format("SQL注入检测器已加载 %d 个检测模式",
                SQL_INJECTION_PATTERNS.size());
    }

    public static Map<String, Map<String,Object>> getAllPatterns() {
        // Keys are regex source text, so two rules with identical pattern text leave a single
        // entry, the later one in iteration order.
        Map<String, Map<String,Object>> map = new LinkedHashMap<>();
        for(Tuple3<String,Pattern,Integer> pattern : SQL_INJECTION_PATTERNS.values()){
            // Each detail map holds only riskLevel and description; the rule's index is not
            // returned.
            Map<String,Object> detail = new HashMap<>();
            detail.put("riskLevel",pattern.item3);
            detail.put("description",pattern.item1);
            map.put(pattern.item2.pattern(),detail);
        }
        return map;
    }
}
