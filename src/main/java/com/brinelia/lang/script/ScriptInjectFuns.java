/*
 * Exposes stateless wrapper methods that pass script-supplied arguments to HTTP helpers, query and
 * save actions, raw SQL on a named Dao, or the proxy service. Most return an AjaxResult, while
 * exec returns the int from the Dao. Data payloads are parsed into a Record with Record.parse
 * before being passed on, and no call order is required.
 */
package com.brinelia.lang.script;

import com.brinelia.actions.impl.QueryAction;
import com.brinelia.actions.impl.SaveAction;
import com.brinelia.data.AjaxResult;
import com.brinelia.data.Record;
import com.brinelia.db.Cnd;
import com.brinelia.db.IDao;
import com.brinelia.db.KeepDaoPool;
import com.brinelia.db.SqlText;
import com.brinelia.db.jdbc.impl.Dao;
import com.brinelia.lang.Strings;
import com.brinelia.net.http.HttpHelper;
import com.brinelia.proxy.ProxyService;

import java.util.List;

public class ScriptInjectFuns {
    public AjaxResult httpget(String url,String data)
    {
        // Any HTTP response body is wrapped as the AjaxResult data.
        String result = HttpHelper.get(url, Record.parse(data));
        return new AjaxResult().setData(result);
    }
    public AjaxResult httppost(String url,Object data)
    {
        String result = HttpHelper.post(url, Record.parse(data));
        return new AjaxResult().setData(result);
    }
    public AjaxResult getbean(String tableName,String condition,String columns,String param,String rel){
        // QueryAction.getBean takes columns before condition, so the two are swapped here relative
        // to this method's own parameter order.
        return QueryAction.getBean(tableName,columns,condition,param,rel);
    }
    public AjaxResult getdata(String tableName,String condition,String columns,String param,String rel)
    {
        return QueryAction.getData(tableName,condition,columns,param,rel);
    }
    public AjaxResult getcount(String tableName,String condition,String param)
    {
        long count = QueryAction.getCount(tableName,condition,param);
        return new AjaxResult().setData(count);
    }
    public AjaxResult getvalue(String tableName,String condition,String columns,String param,String rel)
    {
        // Like getbean, columns and condition are swapped when forwarding.
        return QueryAction.getValue(tableName,columns,condition,param,rel);
    }
    public AjaxResult querydata(String tableName,String condition,String param,int pagesize,String rel)
    {
        // A page size of 0 falls back to 20 rows; other values, including negatives, pass through
        // unchanged.
        if (pagesize==0)pagesize = 20;
        return QueryAction.queryData(tableName,condition,pagesize,param,rel);
    }
    public AjaxResult getpagedata(String tableName, String condition, String columns, String param, int start, int pageNumber, int pagesize, int recordCount)
    {
        return QueryAction.getPageData(tableName, condition, columns, param, start, pageNumber, pagesize, recordCount);
    }
    public AjaxResult insert(String tableName,String bean,String condition)
    {
        // A blank condition selects the plain insert, otherwise the condition text is parsed into
        // a Cnd first.
        return Strings.isBlank(condition)? SaveAction.insert(tableName, bean): SaveAction.insert(tableName,bean, Cnd.parse(condition));
    }
    public AjaxResult update(String tableName,String bean,String condition,String rel)
    {
        // update and delete both go through saveBean, differing only in option code 2 versus -1;
        // delete passes no bean.
        return SaveAction.saveBean(tableName, bean, condition, 2, rel);
    }
    public AjaxResult delete(String tableName,String condition,String rel)
    {
        return SaveAction.saveBean(tableName, null, condition, -1, rel);
    }
    public AjaxResult save(String tableName,String bean,int option,String condition,String rel)
    {
        // An option of 0 is replaced with 1, so a script that omits the option still gets a
        // defined save mode.
        if (option == 0) option = 1;
        return SaveAction.saveBean(tableName,bean, condition, option, rel, true);
    }
    public AjaxResult keepsave(KeepDaoPool pool, String tableName, String bean, int option, String condition, String rel)
    {
        if (option == 0) option = 1;
        // This saveBean overload takes option before condition and works on the caller's
        // KeepDaoPool.
        return SaveAction.saveBean(pool, tableName, bean, option, condition, rel);
    }
    public AjaxResult query(String sqltext,String name)
    {
        // A fresh Dao is opened for the given name on every call and closed in finally, even when
        // the query throws.
        Dao dao = new Dao(name);
        try
        {
            List<Record> result = dao.query(new SqlText(sqltext));
            return new AjaxResult().setData(result);
        }
        finally
        {
            dao.close();
        }
    }
    public  int exec(String sqltext,String name)
    {
        IDao dao = new Dao(name);
        try
        {
            // The Dao's exec result is returned without being wrapped in an AjaxResult.
            return dao.exec(new SqlText(sqltext));
        }
        finally
        {
            dao.close();
        }
    }
    public AjaxResult callproxy(String name,String data)
    {
        return ProxyService.execute(name, Record.parse(data));
    }
}
