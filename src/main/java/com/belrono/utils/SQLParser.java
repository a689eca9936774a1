/*
 * Validates an uppercased statement with JSqlParser for SQLCheck. A SELECT passes when it reads
 * from one whitelisted table and its WHERE clause, if any, is made only of binary operations over
 * literals and columns; an INSERT always passes. Other statements return false. Any exception, a
 * syntax error included, becomes SQLException, which SQLCheck.checkValid catches before trying
 * Druid.
 */
package com.belrono.utils;

import com.belrono.exception.SQLException;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;

public class SQLParser {
    /**
     * The exact runtime classes accepted as leaves of a WHERE expression: literal values and
     * column references.
     */
    private static Class[] restrictExprCls = new Class[]{
            LongValue.class,
            StringValue.class,
            NullValue.class,
            TimeValue.class,
            TimestampValue.class,
            DateValue.class,
            DoubleValue.class,
            Column.class
    };


    public static boolean parse(String sql){
        try {
            CCJSqlParserManager parserManager = new CCJSqlParserManager();
            Statement statement = parserManager.parse(new StringReader(sql));
            if(statement instanceof Select){
                return processSelect((Select)statement);
            } else if (statement instanceof Insert) {
                return processInsert((Insert)statement);
            } else {
                return false;
            }
        } catch (Exception e) {
            // The thrown exception does not carry the original exception or its message.
            throw new SQLException("SQL error");
        }
    }

    /**
     * Accepts every INSERT without looking at its table or values.
     */
    private static boolean processInsert(Insert statement) {
        return true;
    }
    private static boolean restrictExpr(BinaryExpression expression){
        Expression left_expr = expression.getLeftExpression();
        Expression right_expr = expression.getRightExpression();
        if(!allowedExpr(left_expr) || !allowedExpr(right_expr)){
            return false;
        }
        return true;
    }

    // a condition is checked in turn, any other expression must be a plain value or column
    private static boolean allowedExpr(Expression expression){
        // Recursion passes through binary nodes, which in JSqlParser include AND, OR and
        // comparisons, so ID = 1 AND NAME = 'X' passes. A function call such as LOWER(NAME) is not
        // a listed leaf, so it fails.
        return expression instanceof BinaryExpression ? restrictExpr((BinaryExpression) expression)
                : Arrays.asList(restrictExprCls).contains(expression.getClass());
    }

    private static boolean processSelect(Select statement) {

        SelectBody selectBody = statement.getSelectBody();
        // Unions and other set operations are not PlainSelect and fall to the false at the end.
        if(selectBody instanceof PlainSelect){
            PlainSelect plainSelect = (PlainSelect)selectBody;

            FromItem fromItem = plainSelect.getFromItem();
            if(fromItem instanceof Table){
                Table table = (Table) fromItem;
                // The name as written, here uppercase, must equal a whitelisted entry exactly.
                String tablename = table.getName();
                List<String> whiteTable = SQLCheck.getWhiteTable();
                if(!whiteTable.contains(tablename)){
                    return false;
                }
                Expression expression = plainSelect.getWhere();
                if(expression != null && !allowedExpr(expression)){
                    return false;
                }
                return true;
            }
        }
        return false;
    }
}
