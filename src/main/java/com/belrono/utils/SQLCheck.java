/*
 * Screens SQL text for the controllers in two layers. checkBlackList rejects input that contains
 * any listed keyword or symbol as an uppercase substring. check uppercases a whole statement and
 * validates it with SQLParser; only if that throws does it use Druid's PostgreSQL parser, which
 * accepts a single SELECT whose columns, table and WHERE clause pass the filters here. If Druid
 * also throws, filter's pattern and prefix rules decide, and otherwise SQLException is raised.
 */
package com.belrono.utils;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBooleanExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLDateExpr;
import com.alibaba.druid.sql.ast.expr.SQLDateTimeExpr;
import com.alibaba.druid.sql.ast.expr.SQLDoubleExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLNotExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumericLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLQueryExpr;
import com.alibaba.druid.sql.ast.expr.SQLTimeExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.dialect.postgresql.ast.stmt.PGSelectStatement;
import com.alibaba.druid.util.JdbcConstants;
import com.belrono.exception.SQLException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SQLCheck {
    /**
     * Druid expression classes allowed as WHERE operands; contains compares exact runtime classes,
     * so an unlisted subclass is rejected.
     */
    private static ArrayList allowExpr = new ArrayList();
    static {
        allowExpr.add(SQLTimeExpr.class);
        allowExpr.add(SQLNullExpr.class);
        allowExpr.add(SQLNumericLiteralExpr.class);
        allowExpr.add(SQLNotExpr.class);
        allowExpr.add(SQLIntegerExpr.class);
        allowExpr.add(SQLNumberExpr.class);
        allowExpr.add(SQLDateExpr.class);
        allowExpr.add(SQLDoubleExpr.class);
        allowExpr.add(SQLCharExpr.class);
        allowExpr.add(SQLBooleanExpr.class);
        allowExpr.add(SQLAllColumnExpr.class);
        allowExpr.add(SQLDateTimeExpr.class);
        allowExpr.add(SQLIdentifierExpr.class);
    }

    /**
     * Returns true if any of three plain string tests passes, tried in order; no parsing happens
     * here.
     */
    public static boolean filter(String sql) {

        // 判断是否为有效的变量名
        if (StringUtil.matches(sql, "^[a-zA-Z0-9_]*$")) {
            return true;
        }
        // Both tests are case-sensitive, and the spaces around USER_DEFINE are part of the match.
        if (sql.contains(" USER_DEFINE ") || (sql.startsWith("SELECT") && sql.contains("VIEW"))) {
            return true;
        }

        // 检查前缀白名单
        for (String whitePrefix : getWhitePrefix()) {
            // Any one listed prefix is enough; the comparison is case-sensitive.
            if (sql.startsWith(whitePrefix)) {
                return true;
            }
        }

        return false; // 不匹配白名单
    }

    public static boolean checkBlackList(String sql) {
        // Every entry is uppercase, so uppercasing the input makes the match case-insensitive; a
        // null argument throws here.
        sql = sql.toUpperCase();
        for (String temp : getBlackList()){
            // This is a substring test, not word matching: "Store" becomes STORE, which contains
            // "OR", so it is rejected.
            if (sql.contains(temp)){
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a fresh list on each call; repeated entries such as "COPY" and "IMPORT" do not change
     * the result, since the first hit returns.
     */
    private static List<String> getBlackList() {
        List<String> black = new ArrayList<>();
        black.add("SELECT");
        black.add("UNION");
        black.add("INSERT");
        black.add("ALTER");
        black.add("SLEEP");
        black.add("DELETE");
        black.add("--");
        black.add(";");
        black.add("#");
        black.add("&");
        black.add("/*");
        black.add("OR");
        black.add("EXEC");
        black.add("CREATE");
        black.add("AND");
        black.add("DROP");
        black.add("DO");
        black.add("COPY");
        black.add("SET");
        black.add("VACUUM");
        black.add("SHOW");
        black.add("CURSOR");
        black.add("TRUNCATE");
        black.add("CAST");
        black.add("BEGIN");
        black.add("PERFORM");
        black.add("END");
        black.add("CASE");
        black.add("WHEN");
        black.add("ALL");
        black.add("TABLE");
        black.add("UPDATE");
        black.add("TRIGGER");
        black.add("FUNCTION");
        black.add("PROCEDURE");
        black.add("DECLARE");
        black.add("RETURNING");
        black.add("TABLESPACE");
        black.add("VIEW");
        black.add("SEQUENCE");
        black.add("INDEX");
        black.add("LOCK");
        black.add("GRANT");
        black.add("REVOKE");
        black.add("SAVEPOINT");
        black.add("ROLLBACK");
        black.add("IMPORT");
        black.add("COMMIT");
        black.add("PREPARE");
        black.add("EXECUTE");
        black.add("EXPLAIN");
        black.add("ANALYZE");
        black.add("DATABASE");
        black.add("PASSWORD");
        black.add("CONNECT");
        black.add("DISCONNECT");
        black.add("PG_SLEEP");
        black.add("MERGE");
        black.add("USING");
        black.add("LIMIT");
        black.add("OFFSET");
        black.add("RETURN");
        black.add("ESCAPE");
        black.add("LIKE");
        black.add("ILIKE");
        black.add("RLIKE");
        black.add("EXISTS");
        black.add("BETWEEN");
        black.add("IS");
        black.add("NULL");
        black.add("NOT");
        black.add("GROUP");
        black.add("BY");
        black.add("HAVING");
        black.add("ORDER");
        black.add("WINDOW");
        black.add("PARTITION");
        black.add("OVER");
        black.add("FOREIGN KEY");
        black.add("REFERENCE");
        black.add("RAISE");
        black.add("LISTEN");
        black.add("NOTIFY");
        black.add("LOAD");
        black.add("SECURITY");
        black.add("OWNER");
        black.add("RULE");
        black.add("CLUSTER");
        black.add("COMMENT");
        black.add("CONVERT");
        black.add("COPY");
        black.add("CHECKPOINT");
        black.add("REINDEX");
        black.add("RESET");
        black.add("LANGUAGE");
        black.add("PLPGSQL");
        black.add("PLPYTHON");
        black.add("SECDEF");
        black.add("NOCREATEDB");
        black.add("NOCREATEROLE");
        black.add("NOINHERIT");
        black.add("NOREPLICATION");
        black.add("BYPASSRLS");
        black.add("FILE");
        black.add("PG_");
        black.add("IMPORT");
        black.add("EXPORT");

        return black;
    }

    public static List<String> getWhitePrefix() {
        List<String> whiteList = new ArrayList<>();
        whiteList.add("delete from test where ");
        whiteList.add("update test set ");
        whiteList.add("select * from test"); // 允许从 test 表中选择所有字段
        return whiteList;
    }

    /**
     * Names are uppercase and compared exactly by filterTableName and SQLParser.processSelect,
     * which match because check uppercases the statement first.
     */
    public static List<String> getWhiteTable() {
        List<String> whiteTable = new ArrayList<>();
        whiteTable.add("USERS");
        whiteTable.add("MESSAGES");
        whiteTable.add("MESSAGE_USERS");
        return whiteTable;
    }

    public static Boolean filterTableName(SQLExprTableSource sqlExprTableSource){
        // The cast expects a plain identifier; another table expression or a missing FROM throws,
        // and checkValid's outer catch then falls back to filter.
        SQLIdentifierExpr tableExpr = (SQLIdentifierExpr)sqlExprTableSource.getExpr();
        String tableName = tableExpr.getName();
        return getWhiteTable().contains(tableName);
    }
    private static boolean checkValid(String sql){
        try {
            // SQLParser's answer is final whether true or false; Druid is used only when SQLParser
            // throws.
            return SQLParser.parse(sql);
        } catch (SQLException e) {
            try {
                List<SQLStatement> sqlStatements = SQLUtils.parseStatements(sql, JdbcConstants.POSTGRESQL);
                // A string holding several statements is refused outright.
                if (sqlStatements != null && sqlStatements.size() > 1){
                    return false;
                }
                for(SQLStatement sqlStatement : sqlStatements){
                    // Only the first PostgreSQL SELECT decides; other statements fall through to
                    // the false at the end.
                    if (sqlStatement instanceof PGSelectStatement){
                        SQLSelectStatement sqlSelectStatement = (SQLSelectStatement)sqlStatement;
                        SQLSelect sqlSelect = sqlSelectStatement.getSelect();
                        SQLSelectQuery sqlSelectQuery = sqlSelect.getQuery();
                        //不支持union查询
                        if (sqlSelectQuery instanceof SQLUnionQuery){
                            return false;
                        }
                        // After the union test, the query is taken to be a single block; any other
                        // kind throws ClassCastException, which is handled below.
                        SQLSelectQueryBlock sqlSelectQueryBlock = (SQLSelectQueryBlock) sqlSelectQuery;
                        if (!filterFields(sqlSelectQueryBlock.getSelectList())){
                            return false;
                        }
                        if (!filterTableName((SQLExprTableSource)sqlSelectQueryBlock.getFrom())){
                            return false;
                        }

                        // filterWhere casts its argument, so a SELECT with no WHERE throws here
                        // and is judged by filter instead.
                        if (!filterWhere(sqlSelectQueryBlock.getWhere())){
                            return false;
                        }
                        return true;
                    }
                }
                return false;
            }catch (Exception ex){
                // Every exception from the Druid path ends here; filter gets one last chance
                // before the parse error is raised.
                if(filter(sql)){
                    return true;
                }
                throw new SQLException("SQL Parsing Exception~");
            }

        }
    }

    /**
     * Rejects a select list that holds a sub-query item; an empty list passes.
     */
    private static boolean filterFields(List<SQLSelectItem> selectList){
        for (int i = 0; i < selectList.size(); i++) {
            SQLExpr expr = selectList.get(i).getExpr();
            if(expr instanceof SQLQueryExpr){
                return false;
            }
        }
        return true;

    }

    private static boolean filterWhere(SQLExpr where){
        // where must be a binary operation such as ID = 1; a null or a lone value throws, and
        // checkValid catches it.
        SQLExpr left =  ((SQLBinaryOpExpr)where).getLeft();
        SQLExpr right = ((SQLBinaryOpExpr)where).getRight();
        // Sides that are binary operations are checked recursively first, so a failing inner
        // comparison rejects the whole clause.
        if (left instanceof SQLBinaryOpExpr){
            if(!filterWhere(left)){
                return false;
            }
        }
        if (right instanceof SQLBinaryOpExpr){
            if(!filterWhere(right)){
                return false;
            }
        }
        // For ID = 1, the left side is an identifier and the right an integer literal; both are
        // listed, so this returns true.
        if(allowExpr.contains(left.getClass()) && allowExpr.contains(right.getClass())){
            return true;
        }else{
            return false;
        }
    }

    public static boolean check(String sql) {
        // Uppercasing lets table names match getWhiteTable; it also uppercases string literals,
        // but only inside this check.
        sql = sql.toUpperCase();
        return checkValid(sql);
    }

}
