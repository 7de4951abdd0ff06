/*
 * Each member breaks one loading rule: a String return type, a parameter without @Named, and a
 * nested class that is not Callable.
 */
package mirevel.atom;

import javax.inject.Named;

import mirevel.annotations.Optional;

/** 装载失败的原子函数 */
public class Faulty {
	@Named("text")
	public static String text() {
		return "";
	}

	@Named("unnamed")
	public static int unnamed(@Optional String s) {
		return 0;
	}

	@Named("plain")
	public static class Plain {
	}
}
