/*
 * Each static method is one function: its name and its parameter names come from @Named, and the
 * tests reach them under an atc prefix, such as demo.add.
 */
package example;

import javax.inject.Named;

import mirevel.annotations.Optional;
import mirevel.engine.tags.action.Para;
import mirevel.log.ILog;

/** 示例: 静态方法原子函数 */
public class Calc {
	@Named("add")
	public static int add(@Named("a") int a, @Named("b") int b) {
		return a + b;
	}

	/** 各位数字依次组成一个十进制数 */
	@Named("number")
	public static int number(@Named("digit") int[] digits) {
		// Worked example: digits {2,1,3} give ((0*10+2)*10+1)*10+3 = 213, and an empty array gives
		// 0.
		int n = 0;
		for (int d : digits)
			n = n * 10 + d;
		return n;
	}

	/** log 由 Context 注入 */
	@Named("hello")
	public static void hello(@Optional @Named("who") String who, ILog log) {
		log.info("Hello, %s!", who == null ? "world" : who);
	}

	@Named("count")
	public static int count(Para[] paras) {
		return paras.length;
	}
}
