/*
 * Loading has to finish first, because each function is then looked up in the prototype Context by
 * the prefixed name that the load registered. para builds a parameter from a literal value or an
 * expression, and call prints the result and hands back the callable.
 */
package example;

import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import mirevel.atom.TdAtcSupportModule;
import mirevel.context.Context;
import mirevel.core.module.PluginLoader;
import mirevel.engine.context.IAtomFunction;
import mirevel.engine.tags.action.Para;

/** 示例: 从 atc.xml 装载原子函数包 demo, 然后调用其中的函数 */
public class Main {
	public static void main(String[] args) throws Exception {
		try (InputStream config = Main.class.getResourceAsStream("atc.xml")) {
			new PluginLoader().load(config, new TdAtcSupportModule());
		}
		// Expected result: a evaluates 1+2 and b evaluates 4, so add returns 7.
		call("demo.add", para("a", null, "1+2"), para("b", null, "4"));
		// The digits 4 then 2 form 42.
		call("demo.number", para("digit", null, "4"), para("digit", null, "2"));
		call("demo.hello", para("who", "mirevel", null));
		call("demo.count", para("x", "1", null), para("y", null, "2*3"));
		// The callable returned here is the Greeting instance itself, which is why the cast below
		// can read its text.
		Callable<Integer> greet = call("demo.greet", para("name", "Bob", null), para("times", null, "1+1"),
				para("mark", "!", null));
		System.out.println("demo.greet text: " + ((Greeting) greet).getText());
	}

	public static Para para(String name, String value, String expr) {
		Para p = new Para();
		p.setName(name);
		p.setValue(value);
		p.setExpr(expr);
		return p;
	}

	static Callable<Integer> call(String name, Para... paras) throws Exception {
		// Null for an unregistered name, which makes the next line throw NullPointerException.
		IAtomFunction f = Context.getInstance(IAtomFunction.class, name);
		Callable<Integer> c = f.get(Arrays.asList(paras));
		System.out.println(name + Arrays.toString(paras) + " returns " + c.call());
		return c;
	}
}
