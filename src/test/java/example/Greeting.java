/*
 * Properties are set through setters before the call. call reads times once, appends the greeting
 * that many times to text, and returns the count.
 */
package example;

import com.google.common.base.Supplier;

import java.util.concurrent.Callable;

import javax.inject.Named;

/** 示例: Callable 类原子函数, 参数由 set 方法设置 */
@Named("greet")
public class Greeting implements Callable<Integer> {
	private String name;
	private Supplier<Integer> times;
	private Supplier mark;
	private String text = "";

	public void setName(String name) {
		this.name = name;
	}

	public void setTimes(Supplier<Integer> times) {
		this.times = times;
	}

	public void setMark(Supplier mark) {
		this.mark = mark;
	}

	public String getText() {
		return text;
	}

	@Override
	public Integer call() {
		int n = times.get();
		for (int i = 0; i < n; i++)
			text += "Hello, " + name + mark.get();
		return n;
	}
}
