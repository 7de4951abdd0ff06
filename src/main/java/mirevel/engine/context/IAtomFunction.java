package mirevel.engine.context;

import java.util.List;
import java.util.concurrent.Callable;

import mirevel.atom.IParam;
import mirevel.engine.tags.action.Para;

public interface IAtomFunction {
    /**
     * Builds the action from the given Para list; its Integer result comes from call().
     */
    Callable<Integer> get(List<Para> params);

    IParam[] getParams();

    /**
     * 实际的定义函数类 xxxx.xxxx.xxxx.class
     */
    Class getDefineClass();

    /**
     * 实际定义方法 [加括号和参数] 如 add(String a, Integer b)
     */
    String getDefineMethod();
}
