/*
 * Holds one named parameter for an atom action and resolves it on demand from a literal string, a
 * parsed expression evaluated through Msg, or a supplier. The getters check these sources in the
 * order value, expression, supplier, so the first one set wins, and they return null when none is
 * set. The value and supplier setters refuse each other and log an error instead of throwing.
 */
package mirevel.engine.tags.action;

import com.google.common.base.Supplier;

import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.expr.functions.TdExprException;

/**
 * 用于把参数转成原子动作的参数.参数可以是以下类型的其中一种：值、表达式、动态 supplier.
 */
public class Para implements Supplier {

    private String name; // 参数名
    private String value; // 值类型参数
    private Object expr; // 表达式
    private Supplier<?> supplier;// 动态取值

    /**
     * Untyped resolution that also logs the name and the resolved value.
     */
    @Override
    public Object get() {
        Object ret = null;
        if (value != null)
            ret = value;
        else if (expr != null) {
            try {
                ret = Msg.getExpValue(expr);
            } catch (TdExprException e) {
                Log.error(e, "表达式[%s]取值失败", expr);
                // Logged and then rethrown, so a failing expression still aborts the caller.
                throw e;
            }
        } else if (supplier != null)
            ret = supplier.get();

        Log.info("[%s]=[%s]", this.name, String.valueOf(ret));
        return ret;
    }

    /**
     * Typed resolution: a literal is converted by Msg.getValue, and a supplier result is only cast
     * unchecked, so a type mismatch shows up where the caller uses it. Unlike get(), it does not
     * log.
     */
    public <T> T get(Class<T> type) {
        T ret = null;
        if (value != null)
            ret = Msg.getValue(value, type);
        else if (expr != null) {
            try {
                ret = Msg.getExpValue(expr, type);
            } catch (TdExprException e) {
                Log.error(e, "表达式[%s:%s]取值失败", expr, type.getName());
                throw e;
            }
        } else if (supplier != null)
            ret = (T) supplier.get();
        return ret;
    }

    /**
     * Resolves lazily, so each call re-reads the sources and re-evaluates any expression.
     */
    public <T> Supplier<T> getSupplierForType(Class<T> type) {
        return new Supplier<T>() {
            @Override
            public T get() {
                T v = Para.this.get(type);
                 Log.info("[%s]=[%s]", Para.this.name, String.valueOf(v));
                return v;
            }
        };
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // When a supplier is already present the value is dropped and only an error is logged.
        // setExpr has no such check.
        if (supplier != null)
            Log.error("节点 Para 不能同时配置 [value] [sql]");
        else
            this.value = value;
    }

    public Supplier<?> getSupplier() {
        return supplier;
    }

    public void setSupplier(Supplier<?> supplier) {
        if (value != null)
            Log.error("节点 Para 不能同时配置 [value] [sql]");
        else
            this.supplier = supplier;
    }


    public void setExpr(String expr) {
        // Parsed once here and evaluated on every get.
        this.expr = expr == null ? null : Msg.parseExp(expr);
    }

    public String getExpr() {
        return expr == null ? null : expr.toString();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Para [name=");
        builder.append(name);
        builder.append(", value=");
        builder.append(value);
        builder.append(", expr=");
        builder.append(expr);
        if (supplier != null) {
            builder.append(", ");
            builder.append(supplier);
        }
        builder.append("]");
        return builder.toString();
    }
}
