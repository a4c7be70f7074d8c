/*
 * Wraps an open JDBC result set as an iterator of Record rows. When it closes, it releases the
 * result set, the statement and, if asked, the connection. Two tasks on a shared scheduler watch
 * each cursor. One is a one-shot idle-timeout check that reschedules itself while rows keep being
 * read. The other is a five-second monitor that closes the cursor once its creating thread has
 * ended or the HTTP response is committed and the cursor is idle. Both paths go through the
 * once-only close() and then pass a RuntimeException to the handler, or log it.
 */
package com.brinelia.db.jdbc.impl;

import com.brinelia.data.Record;
import com.brinelia.db.datasource.Database;
import com.brinelia.db.jdbc.Cursor;
import com.brinelia.db.jdbc.JdbcUtils;
import com.brinelia.lang.Times;
import com.brinelia.logger.LogForSql;
import com.brinelia.logger.Logger;
import com.brinelia.logger.LoggerFactory;
import com.brinelia.logger.Logs;
import com.brinelia.web.WebContext;
import com.brinelia.web.WebScope;
import com.brinelia.web.WebScopeOption;

import jakarta.servlet.http.HttpServletResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * 记录游标实现类
 * 实现Cursor<Record>接口，用于从ResultSet中逐条读取记录并自动关闭资源
 * 支持超时自动关闭功能，防止长时间不使用导致的数据库连接池资源耗尽
 * 支持线程死亡检测功能，当创建游标的线程结束时自动关闭游标
 * 支持HTTP响应状态检测，当HTTP上下文的响应已提交且游标闲置时自动关闭游标
 * 支持自定义超时时间、超时自动关闭时的异常处理
 */
public class RecordCursor implements Cursor<Record> {

    private static final Logger logger = LoggerFactory.getLogger(RecordCursor.class);

    // 游标超时调度器，用于定时检查游标是否超时
    private static final ScheduledExecutorService TIMEOUT_SCHEDULER = Executors.newScheduledThreadPool(
            2,
            r -> {
                // Both pool threads are shared by every cursor and are daemon threads, so pending
                // checks never keep the JVM running.
                Thread t = new Thread(r, "CursorTimeoutThread");
                t.setDaemon(true);
                return t;
            }
    );
    
    // 游标空闲超时时间（毫秒），默认1分钟
    private static final long IDLE_TIMEOUT_MS = 60 * 1000;
    
    private final Database database;
    private final Connection connection;
    private final PreparedStatement preparedStatement;
    private final ResultSet resultSet;
    private final ResultSetMetaData metaData;
    /**
     * Picks the conversion path in next(): true runs each value through JdbcUtils.handler, false
     * stores the driver's own object.
     */
    private final boolean serialize;
    private final LogForSql log;
    /**
     * When false, close() releases only the result set and statement and leaves the connection to
     * its owner.
     */
    private final boolean shouldCloseConnection;
    
    // 异常处理器
    private Consumer<RuntimeException> exceptionHandler;
    
    // 开关：是否启用超时监控
    private volatile boolean timeoutCheckEnabled = true;
    
    // 开关：是否启用线程监控
    private volatile boolean threadCheckEnabled = true;
    
    // 状态标识
    private boolean hasNextCached = false;
    /**
     * hasNext() moves the result set forward once and keeps the answer here until next() consumes
     * the row, so repeated hasNext() calls do not skip rows.
     */
    private boolean hasNextValue = false;
    /**
     * Atomic because close() can be reached from the caller and from a scheduler thread at the
     * same time; compareAndSet lets only one of them run the release steps.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    
    // 游标位置（当前已处理的记录数）
    private long position = 0;
    
    // 游标创建时间
    private final long createTime;
    
    // 最后访问时间
    private volatile long lastTime;
    
    // 超时定时任务
    private volatile ScheduledFuture<?> timeoutTask;
    
    // 自定义超时时间（毫秒），0=立即结束，-1=永不结束
    private volatile long customTimeoutMs = IDLE_TIMEOUT_MS;
    
    // 创建游标的线程
    private final Thread ownerThread;
    
    // 线程监控任务（用于检测创建线程和HTTP响应的状态）
    private volatile ScheduledFuture<?> threadMonitorTask;
    
    // HTTP响应上下文（可能为null）
    private volatile HttpServletResponse httpResponse;
    
    // 获取HttpResponse状态失败的累计次数
    private volatile int nullResponseCount = 0;

    /**
     * 构造函数
     *
     * @param database      数据库实例
     * @param connection    数据库连接
     * @param ps            预处理语句
     * @param rs            结果集
     * @param serialize     是否启用序列化
     * @param sqllog        SQL日志记录器
     * @param autoclose     是否自动关闭连接
     */
    public RecordCursor(Database database, Connection connection, PreparedStatement ps, ResultSet rs, boolean serialize, LogForSql sqllog, boolean autoclose) {
        this.database = database;
        this.connection = connection;
        this.preparedStatement = ps;
        this.resultSet = rs;
        this.serialize = serialize;
        this.log = sqllog;
        this.shouldCloseConnection = autoclose;

        this.createTime = System.currentTimeMillis();
        this.lastTime = this.createTime;
        // The monitor closes the cursor once this thread is no longer alive.
        this.ownerThread = Thread.currentThread(); // 记录创建游标的线程
        
        // 获取HTTP响应上下文（可能为null）
        try {
            // Outside a request the lookup may fail or give null; either way the HTTP check in the
            // monitor is skipped.
            this.httpResponse = WebContext.getResponse();
        } catch (Exception e) {
            this.httpResponse = null;
        }

        try {
            // Read once; next() uses it for the column count and labels of every row.
            this.metaData = rs.getMetaData();
        } catch (SQLException e) {
            throw new RuntimeException("获取结果集元数据失败", e);
        }

        // 启动超时检查（根据开关状态）
        if (timeoutCheckEnabled) {
            // Both flags start true, so the constructor always starts both tasks; setCheck can
            // turn them off afterwards.
            scheduleTimeoutCheck();
        }
        
        // 启动线程监控（根据开关状态）
        if (threadCheckEnabled) {
            scheduleThreadMonitor();
        }
    }
    
    /**
     * 设置异常处理器，当游标因超时或其他原因关闭时执行
     *
     * @param exceptionHandler 异常处理函数
     * @return 返回当前游标实例，支持链式调用
     */
    public RecordCursor onException(Consumer<RuntimeException> exceptionHandler) {
        // The handler is invoked only after the cursor has already been closed by a timeout or the
        // monitor.
        this.exceptionHandler = exceptionHandler;
        return this;
    }
    
    /**
     * 延长当前游标，手动重置超时时间
     */
    public RecordCursor renew() {
        // Has no effect on a closed cursor; otherwise the idle clock restarts from now and the
        // pending check is replaced.
        if (!closed.get()) {
            this.lastTime = System.currentTimeMillis();
            scheduleTimeoutCheck();
        }
        return this;
    }
    
    /**
     * 设置自定义超时时间
     *
     * @param timeoutMs 超时时间（毫秒）：0=立即结束，-1=永不结束，>0=自定义超时
     */
    @Override
    public RecordCursor setTimeout(long timeoutMs) {
        this.customTimeoutMs = timeoutMs;
        
        // 0 closes the cursor at once through handleTimeout, -1 cancels the pending check, and a
        // positive value reschedules it against the last access time; other negative values are
        // only stored.
        if (timeoutMs == 0) {
            // 立即结束
            handleTimeout();
        } else if (timeoutMs == -1) {
            // 永不结束，取消定时检查
            if (timeoutTask != null && !timeoutTask.isDone()) {
                timeoutTask.cancel(false);
            }
        } else if (timeoutMs > 0) {
            // 自定义超时时间，重新调度检查
            scheduleTimeoutCheck();
        }
        
        return this;
    }
    
    /**
     * 设置开关：是否启用超时监控和线程监控
     *
     * @param timeoutCheck 是否启用超时监控
     * @param threadCheck 是否启用线程监控
     * @return 返回当前游标实例，支持链式调用
     */
    @Override
    public RecordCursor setCheck(boolean timeoutCheck, boolean threadCheck) {
        // The flags are stored first because scheduleTimeoutCheck and scheduleThreadMonitor read
        // them to decide whether to schedule at all.
        this.timeoutCheckEnabled = timeoutCheck;
        this.threadCheckEnabled = threadCheck;
        
        // 根据开关状态重新调度或取消超时检查
        if (!timeoutCheck) {
            if (timeoutTask != null && !timeoutTask.isDone()) {
                timeoutTask.cancel(false);
            }
        } else {
            scheduleTimeoutCheck();
        }
        
        // 根据开关状态重新调度或取消线程监控
        if (!threadCheck) {
            if (threadMonitorTask != null && !threadMonitorTask.isDone()) {
                threadMonitorTask.cancel(false);
            }
        } else {
            scheduleThreadMonitor();
        }
        
        return this;
    }

    /**
     * 调度线程状态监控检查
     * 定期检查创建游标的线程和HTTP响应状态，用于检测线程是否已经死亡或响应已提交
     * 当线程死亡或响应已提交且游标闲置时，自动关闭游标，防止资源泄漏
     */
    private void scheduleThreadMonitor() {
        // 开关关闭或游标已关闭时，不启动线程监控
        if (!threadCheckEnabled || closed.get()) {
            return;
        }
        // 取消之前的监控任务，避免重复调度
        if (threadMonitorTask != null && !threadMonitorTask.isDone()) {
            threadMonitorTask.cancel(false);
        }
        // Fixed delay: the first run comes 5 seconds after scheduling, and each later run starts 5
        // seconds after the previous one finishes.
        threadMonitorTask = TIMEOUT_SCHEDULER.scheduleWithFixedDelay(
                () -> {
                    // A run that starts after close() does nothing, so a cancelled-but-running
                    // task cannot close twice or call the handler.
                    if (!closed.get()) {
                        boolean shouldClose = false;
                        String message = "";
                        
                        // 检查1：创建游标的线程是否已经结束
                        if (!ownerThread.isAlive()) {
                            shouldClose = true;
                            message = "创建游标的线程已结束，自动关闭游标。" +
                                    "创建时间: " + Times.sDT(new Date(createTime)) +
                                    ", 线程: " + ownerThread.getName() +
                                    ", 当前位置: " + position;
                        }
                        
                        // 检查2：HTTP响应状态（仅在线程仍然存活时检查）
                        // 响应提交后仍在读取的游标（如逐行输出到响应）不关闭，只关闭闲置超过一个检查间隔的游标
                        if (!shouldClose && httpResponse != null) {
                            // Reached only while the owner thread is alive, so a thread that has
                            // ended is always reported by the first check.
                            try {
                                boolean committed = httpResponse.isCommitted();
                                // The 5000 ms idle limit equals the monitor interval, so a cursor
                                // still being read into a committed response keeps refreshing
                                // lastTime and stays open.
                                if (committed && System.currentTimeMillis() - lastTime >= 5000) {
                                    shouldClose = true;
                                    message = "HTTP响应已提交，自动关闭游标。" +
                                            "创建时间: " + Times.sDT(new Date(createTime)) +
                                            ", 当前位置: " + position;
                                }
                            } catch (Exception e) {
                                // HttpResponse获取失败（可能是请求上下文已清除）
                                nullResponseCount++;
                                
                                // 累计失败3次，认为HttpResponse已失效，应该关闭游标
                                if (nullResponseCount >= 3) {
                                    // The counter is never reset on success, so any three failed
                                    // checks close the cursor, at the earliest on the third run,
                                    // about 15 seconds after creation.
                                    shouldClose = true;
                                    message = "HTTP响应对象已失效，自动关闭游标。" +
                                            "创建时间: " + Times.sDT(new Date(createTime)) +
                                            ", 当前位置: " + position +
                                            ", 异常: " + e.getMessage();
                                }
                            }
                        }
                        
                        // 执行关闭操作
                        if (shouldClose) {
                            RuntimeException exception = new RuntimeException(message);
                            // close() cancels this very task with cancel(false), which lets the
                            // current run finish and call the handler.
                            close();
                            
                            // 执行异常处理器（如果已设置）
                            if (exceptionHandler != null) {
                                try {
                                    exceptionHandler.accept(exception);
                                } catch (Exception e) {
                                    logger.warn("[线程监控] 异常处理器执行失败: " + e.getMessage());
                                }
                            } else {
                                // 如果没有异常处理器，至少记录日志
                                logger.warn("[线程监控] " + message);
                            }
                        }
                    }
                },
                5, // 初始延迟
                5, // 每次间隔
                TimeUnit.SECONDS
        );
    }

    /**
     * 调度超时检查
     * 定期检查游标是否长时间未被访问，如果超过设定的超时时间，则自动关闭游标
     */
    private void scheduleTimeoutCheck() {
        // 开关关闭时，不启动超时监控
        if (!timeoutCheckEnabled) {
            // The same flag also makes renew(), setTimeout and updateLastTime do nothing here
            // while timeout monitoring is off.
            return;
        }
        
        // 如果永不超时，不调度检查
        if (customTimeoutMs == -1) {
            return;
        }
        
        // Only one pending timeout task exists at a time; every reschedule replaces the previous
        // one.
        if (timeoutTask != null && !timeoutTask.isDone()) {
            timeoutTask.cancel(false);
        }

        long now = System.currentTimeMillis();
        long elapsedTime = now - lastTime;
        // Example: timeout 60000 ms with the last access 20000 ms ago gives 40000, so the check
        // fires 40 seconds from now.
        long remainingTime = customTimeoutMs - elapsedTime;
        
        // 如果已经超时，立即处理
        if (remainingTime <= 0) {
            // The deadline has already passed, so the cursor is closed right away on the calling
            // thread instead of through the scheduler.
            handleTimeout();
            return;
        }

        timeoutTask = TIMEOUT_SCHEDULER.schedule(
                () -> {
                    long currentTime = System.currentTimeMillis();
                    // lastTime may have moved since this task was scheduled. In that case the task
                    // does not close the cursor and schedules a new check for the time still
                    // remaining.
                    if (!closed.get() && (currentTime - lastTime) >= customTimeoutMs) {
                        handleTimeout();
                    } else if (!closed.get()) {
                        // 如果游标仍在使用，重新调度超时检查
                        scheduleTimeoutCheck();
                    }
                },
                remainingTime,
                TimeUnit.MILLISECONDS
        );
    }
    
    /**
     * 处理超时，创建异常并执行处理器
     */
    private void handleTimeout() {
        // Integer division, so the message shows whole seconds; 1500 ms appears as 1.
        String message = "数据库游标静止超时(" + (customTimeoutMs / 1000) + "秒)自动关闭。" +
                "创建时间: " + Times.sDT(new Date(createTime)) +
                ", 最后访问时间: " + Times.sDT(new Date(lastTime)) +
                ", 当前位置: " + position;
        
        RuntimeException timeoutException = new RuntimeException(message);
        
        // Closing comes before the handler, so the handler always sees a closed cursor.
        close();
        
        // 执行异常处理器（如果已设置）
        if (exceptionHandler != null) {
            try {
                exceptionHandler.accept(timeoutException);
            } catch (Exception e) {
                logger.warn("[超时监控] 异常处理器执行失败: " + e.getMessage());
            }
        } else {
            // 如果没有异常处理器，至少记录日志
            logger.warn("[超时监控] " + message);
        }
    }

    /**
     * 更新最后访问时间
     * 避免频繁调度超时检查
     */
    private void updateLastTime() {
        long now = System.currentTimeMillis();
        long timeSinceLastUpdate = now - lastTime;
        // lastTime is always updated, so the pending check sees the latest access even when no
        // reschedule happens.
        lastTime = now;

        // 只有当距离上一次更新超过1秒时才重新调度检查
        if (timeSinceLastUpdate > 1000) {
            // Example: rows read 10 ms apart only move lastTime; rescheduling happens when more
            // than a second passed since the previous access.
            scheduleTimeoutCheck();
        }
    }

    @Override
    public boolean hasNext() {
        if (closed.get()) {
            // A closed cursor reports no more rows instead of throwing, so a loop over it simply
            // ends.
            return false;
        }

        if (!hasNextCached) {
            try {
                hasNextValue = resultSet.next();
                hasNextCached = true;
                
                if (hasNextValue) {
                    // Counted here at read-ahead time, so position includes a row that hasNext()
                    // has fetched but next() has not yet returned.
                    position++;
                    updateLastTime();
                }
            } catch (SQLException e) {
                throw new RuntimeException("检查下一条记录失败", e);
            }
        }

        return hasNextValue;
    }

    @Override
    public Record next() {
        if (closed.get()) {
            throw new IllegalStateException("游标已关闭");
        }

        // Either consumes the row already fetched by an earlier hasNext() or fetches one now.
        if (!hasNext()) {
            throw new NoSuchElementException("没有更多记录");
        }

        updateLastTime();

        try {
            Record record = new Record();
            
            // JDBC columns are numbered from 1, hence i + 1 throughout.
            for (int i = 0; i < metaData.getColumnCount(); i++) {
                Object value = null;
                boolean isError = false;
                
                try {
                    value = resultSet.getObject(i + 1);
                } catch (Exception e1) {
                    isError = true;
                    try {
                        // If getObject fails, the string form is tried, and a null is stored if
                        // that also fails. The isError flag then makes the value go into the
                        // record as is, without the second read or conversion below.
                        value = resultSet.getString(i + 1);
                    } catch (Exception e2) {
                        value = null;
                    }
                }
                
                // Labels are lowercased, so record keys are lowercase whatever case the database
                // reports.
                String columnLabel = metaData.getColumnLabel(i + 1).toLowerCase();
                if (serialize) {
                    record.put(columnLabel, isError ? value : JdbcUtils.handler(value, resultSet, metaData, i + 1));
                } else {
                    record.put(columnLabel, isError ? value : resultSet.getObject(i + 1));
                }
            }
            
            // Clearing the cache lets the next hasNext() move the result set forward again.
            hasNextCached = false;
            return record;
        } catch (SQLException e) {
            throw new RuntimeException("读取记录失败", e);
        }
    }

    @Override
    public void close() {
        // Only the first call runs the release steps; later calls from any thread return at once.
        if (closed.compareAndSet(false, true)) {
            // 取消超时定时任务
            if (timeoutTask != null) {
                // cancel(false) does not interrupt a task that is running, which matters when the
                // monitor or timeout task itself calls close().
                timeoutTask.cancel(false);
            }
            
            // 取消线程监控定时任务
            if (threadMonitorTask != null) {
                threadMonitorTask.cancel(false);
            }
            
            // 关闭ResultSet
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    logger.warn("关闭ResultSet时发生异常: " + e.getMessage());
                }
            }
            
            // 关闭PreparedStatement
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                } catch (SQLException e) {
                    logger.warn("关闭PreparedStatement时发生异常: " + e.getMessage());
                }
            }
            
            // 关闭Connection（如果需要自动关闭）
            if (shouldCloseConnection && connection != null) {
                // With a Database present, the connection is given back through it; otherwise it
                // is closed directly.
                if (database != null) {
                    database.closeConnection(connection);
                } else {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        logger.warn("关闭Connection时发生异常: " + e.getMessage());
                    }
                }
            }
            
            // 记录日志
            if (log != null) {
                // The end time is set for every cursor with a log, but the entry is written only
                // when SqlDebug is unset or true in the web scope.
                log.setEnd();
                Object isSqlDebug = WebScope.getValue(WebScopeOption.SqlDebug);
                if (isSqlDebug == null || isSqlDebug.equals(true)) {
                    Logs.write(log);
                }
            }
        }
    }

    @Override
    public long getPosition() {
        // Counts rows fetched by hasNext(), not rows returned by next().
        return position;
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }
    
    /**
     * 获取游标创建时间
     *
     * @return 游标创建时间戳（毫秒）
     */
    public long getCreateTime() {
        return createTime;
    }
    
    /**
     * 获取游标最后访问时间
     *
     * @return 游标最后访问时间戳（毫秒）
     */
    public long getLastTime() {
        return lastTime;
    }
    
    /**
     * 获取当前自定义超时时间
     *
     * @return 超时时间（毫秒），0=立即结束，-1=永不结束，>0=自定义超时
     */
    public long getIdleTimeoutMs() {
        return customTimeoutMs;
    }
    
    /**
     * 判断游标是否接近超时（空闲时间 > 超时时间 × 80%）
     *
     * @return 如果接近超时返回true，否则返回false
     */
    public boolean isNearTimeout() {
        // 永不结束时返回false，立即结束时返回true
        if (customTimeoutMs == -1) {
            return false;
        }
        // With a zero timeout the cursor is treated as already at its limit.
        if (customTimeoutMs == 0) {
            return true;
        }
        
        long now = System.currentTimeMillis();
        // Example: with 60000 ms this is true once idle time exceeds 48000 ms.
        return (now - lastTime) > (customTimeoutMs * 0.8);
    }
    
    /**
     * 重置超时计时器，更新最后访问时间
     */
    public void resetTimeout() {
        // Unlike renew(), no closed check is made, and the check is rescheduled only if more than
        // a second passed since the last access.
        updateLastTime();
    }
    
    /**
     * 获取游标使用统计信息
     * 用于监控游标的使用情况，包括创建时间、存活时间、空闲时间、当前状态等
     *
     * @return 包含游标状态信息的字符串
     */
    public String getUsageStats() {
        long now = System.currentTimeMillis();
        long totalTime = now - createTime;
        long idleTime = now - lastTime;
        // Times and state are taken at call time without locking, so the values may not match each
        // other exactly if another thread changes them meanwhile.
        return String.format(
                "游标统计 - 创建时间: %s, 总存活时间: %d ms, 空闲时间: %d ms, 当前位置: %d, 是否关闭: %b, 创建线程: %s, 线程存活: %b, 超时检查: %b, 线程检查: %b",
                Times.sDT(new Date(createTime)),
                totalTime,
                idleTime,
                position,
                isClosed(),
                ownerThread.getName(),
                ownerThread.isAlive(),
                timeoutCheckEnabled,
                threadCheckEnabled
        );
    }
    
    /**
     * 获取创建游标的线程对象
     * 用于调试和监控游标的生命周期
     *
     * @return 创建游标的线程对象
     */
    public Thread getOwnerThread() {
        return ownerThread;
    }
    
    /**
     * 检查创建游标的线程是否仍然存活
     * true表示线程仍在运行，false表示线程已结束
     *
     * @return 线程是否存活
     */
    public boolean isOwnerThreadAlive() {
        return ownerThread.isAlive();
    }
    
    /**
     * 检查超时监控是否已启用
     *
     * @return 是否启用超时监控
     */
    public boolean isTimeoutCheckEnabled() {
        return timeoutCheckEnabled;
    }
    
    /**
     * 检查线程监控是否已启用
     *
     * @return 是否启用线程监控
     */
    public boolean isThreadCheckEnabled() {
        return threadCheckEnabled;
    }
}
