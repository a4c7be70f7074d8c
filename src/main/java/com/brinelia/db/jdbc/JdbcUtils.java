/*
 * Turns JDBC result rows into Record lists and frees JDBC resources after a statement runs. toRs
 * reads each row column by column, optionally passing values through handler to turn date and time
 * values into strings, and a callback can drop rows. release closes the result set, statement and
 * connection in that order, then writes the SQL log when allowed.
 */
package com.brinelia.db.jdbc;

import com.brinelia.data.Record;
import com.brinelia.db.datasource.Database;
import com.brinelia.lang.func.Func2;
import com.brinelia.logger.LogForSql;
import com.brinelia.logger.Logs;
import com.brinelia.web.WebScope;
import com.brinelia.web.WebScopeOption;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class JdbcUtils {


    /**
     * ResultSet转换为RecordSet
     * @param rs ResultSet
     * @return RecordSet
     */
    public static List<Record> toRs(ResultSet rs,Boolean serialize, Func2<Record,Boolean> callback) {
        // A null result set gives null; a set with no rows gives an empty list.
        if(rs==null)return null;
        List<Record> records = new ArrayList<>();
        ResultSetMetaData md = null;
        try {
            while (rs.next()) {
                Record record = new Record();
                // Metadata is fetched once, on the first row, and reused for every later row.
                if (md == null) md = rs.getMetaData();
                for (int i = 0; i < md.getColumnCount(); i++) {
                    Object value = null;
                    boolean is_error = false;
                    // If getObject throws, getString is tried, then null; is_error keeps such
                    // values from being read or formatted again.
                    try { value = rs.getObject(i + 1); }
                    catch (Exception e1) {
                        is_error = true;
                        try {value = rs.getString(i + 1);}
                        catch (Exception e2) { value = null; }
                    }
                    // With serialize, keys are lower-cased labels and values go through handler;
                    // without it, labels keep their case and getObject is read again. A null
                    // serialize throws on unboxing and is rethrown as RuntimeException.
                    if (serialize) record.put(md.getColumnLabel(i + 1).toLowerCase(), is_error ? value : handler(value,rs,md,i + 1));
                    else record.put(md.getColumnLabel(i + 1), is_error ? value : rs.getObject((i + 1)));
                }
                // A callback returning false drops this row from the result.
                if (callback != null && !callback.invoke(record)) continue;//慎重
                records.add(record);
            }
            return records;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(),e);
        }
    }

    /**
     * Formats by the column's reported class name: Timestamp and LocalDateTime as "yyyy-MM-dd
     * HH:mm:ss", LocalDate as "yyyy-MM-dd"; other classes pass through unchanged.
     */
    public static Object handler(Object dat,ResultSet rs,ResultSetMetaData md,int index){
        Object ret = dat;
        if(ret == null) return ret;
        String type ="";
        // If the class name cannot be read, the value is returned unformatted.
        try {
            type = md.getColumnClassName(index);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            return ret;
        }
        switch (type){
            case "java.sql.Timestamp":
                // The pattern has no fraction field, so fractional seconds are dropped.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                ret = df.format(dat);
                break;
            case "java.sql.Date":ret = ((java.sql.Date)dat).toString();break;
            case "java.time.LocalDateTime":ret = ((LocalDateTime)dat).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));break;
            case "java.time.LocalDate":ret = ((LocalDate)dat).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));break;
        }
        return ret;
    }



    /**
     * Each close is tried on its own, so one failure does not stop the rest; failures are printed,
     * not thrown.
     */
    public static void release(Database db, Connection conn, Statement state, ResultSet rs, LogForSql log,boolean isWriteLog){
        if(rs!=null){
            try {
                rs.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }
        if(state!=null){
            try {
                state.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }
        if(conn!=null) {
            // Without a Database the connection is closed directly; with one, closeConnection
            // handles it.
            if(db==null) {
                try {
                    conn.close();
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }
            else{
                db.closeConnection(conn);
            }
        }

        if(log != null){
            // The log is written only when isWriteLog is set and the SqlDebug value is absent or
            // true; false suppresses it.
            Object isSqlDebug = WebScope.getValue(WebScopeOption.SqlDebug);
            if((isSqlDebug == null || isSqlDebug.equals(true)) && isWriteLog) {
                Logs.write(log);
            }
        }
    }

    public static void release(Database db, Connection conn, Statement state, ResultSet rs, LogForSql log){
        release(db,conn,state,rs,log,true);
    }

}
