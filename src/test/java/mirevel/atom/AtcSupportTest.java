/*
 * Each test feeds an inline config of atc elements to a new PluginLoader together with
 * TdAtcSupportModule. It then finds functions in the prototype Context under names of the form atc
 * name, a dot, then the function name. Log checks rely on the per-instance LoggedMessages, which
 * the @After method detaches after every test.
 */
package mirevel.atom;

import static example.Main.para;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Named;

import org.junit.After;
import org.junit.Test;

import example.Calc;
import example.Greeting;
import mirevel.LoggedMessages;
import mirevel.context.Context;
import mirevel.core.module.PluginLoader;
import mirevel.engine.context.IAtomFunction;
import mirevel.engine.tags.action.Para;
import mirevel.exception.ErrorsException;

public class AtcSupportTest {
	/**
	 * The demo atc, listing both example classes, comma separated with a space.
	 */
	private static final String DEMO = "<atc name='demo' package='example'><class>Calc, Greeting</class></atc>";
	/**
	 * JUnit creates a new test instance for each test method, so each test listens with its own
	 * handler.
	 */
	private final LoggedMessages logged = new LoggedMessages();

	/** 没有注释的参数从 Context 取, 而 Context 中没有 Thread */
	@Named("lacks")
	public static int lacks(Thread t) {
		return 0;
	}

	@After
	public void stopListening() {
		logged.close();
	}

	static void load(String atcs) throws Exception {
		// The wrapping root makes each atc element a direct child of the root, which is the only
		// level PluginLoader binds.
		new PluginLoader().load(new ByteArrayInputStream(("<config>" + atcs + "</config>")
				.getBytes(StandardCharsets.UTF_8)), new TdAtcSupportModule());
	}

	static IAtomFunction atom(String name) {
		// Null when no function is registered under that name.
		return Context.getInstance(IAtomFunction.class, name);
	}

	static Callable<Integer> get(String name, Para... paras) {
		return atom(name).get(Arrays.asList(paras));
	}

	@Test
	public void atcNodesRegisterTheirFunctionsUnderTheirOwnPrefix() throws Exception {
		// Names exist only as prefix.function: more lists only Calc, so more.greet is absent, and
		// no bare name such as add is registered.
		load(DEMO + "<atc name='more' package='example'><class>Calc</class></atc>");
		for (String name : new String[] { "demo.add", "demo.number", "demo.hello", "demo.count", "demo.greet",
				"more.add" })
			assertNotNull(name, atom(name));
		assertNull(atom("more.greet"));
		assertNull(atom("add"));
	}

	@Test
	public void staticMethodAtomsGetTheirParameters() throws Exception {
		load(DEMO + "<atc name='t' package='mirevel.atom'><class>AtcSupportTest</class></atc>");
		// Parameter names match regardless of case (A matches a), and values mix with expressions:
		// 1+2 and 4 give 7.
		assertEquals(7, (int) get("demo.add", para("A", null, "1+2"), para("b", "4", null)).call());
		// Repeated digit entries in any case collect into the array in order: 2, 1 and 3 give 213.
		assertEquals(213, (int) get("demo.number", para("digit", null, "2"), para("Digit", null, "1"),
				para("DIGIT", "3", null)).call());
		// Without who, hello logs the default greeting, and its void call yields 0.
		assertEquals(0, (int) get("demo.hello").call());
		assertTrue(logged.messages.contains("Hello, world!"));
		// count receives every Para, so two entries give 2 whatever their names.
		assertEquals(2, (int) get("demo.count", para("x", "1", null), para("y", null, "2")).call());
		// Getting the callable does not fail; the failure surfaces only when it is called.
		Callable<Integer> lacks = get("t.lacks");
		assertThrows(IllegalArgumentException.class, lacks::call);
		assertTrue(logged.startingWith("原子函数lacks参数注入失败"));
	}

	@Test
	public void callableClassAtomsGetANewInstanceWithTheirProperties() throws Exception {
		load(DEMO);
		// Greeting has no setter for colour, so it is logged and skipped while the other three are
		// set; the prefix check depends on Para's toString form.
		List<Para> paras = Arrays.asList(para("name", "Bob", null), para("times", null, "1+1"),
				para("mark", "!", null), para("colour", "red", null));
		Callable<Integer> greet = atom("demo.greet").get(paras);
		assertTrue(logged.startingWith("没有找到set方法，参数设置失败!Para [name=colour"));
		// times is the expression 1+1, so the greeting repeats twice.
		assertEquals(2, (int) greet.call());
		assertEquals("Hello, Bob!Hello, Bob!", ((Greeting) greet).getText());
		// Each get builds a new instance, so text from this call does not carry into the next.
		assertNotSame(greet, atom("demo.greet").get(paras));
	}

	@Test
	public void loadErrorsAreCollectedAndThrown() throws Exception {
		// All of Faulty's problems are gathered into one ErrorsException, each tagged with a
		// [class > function] source, instead of stopping at the first.
		ErrorsException e = assertThrows(ErrorsException.class,
				() -> load("<atc name='bad' package='mirevel.atom'><class>Faulty, Faulty$Plain</class></atc>"));
		String errors = e.formatErrors();
		assertTrue(errors, errors.startsWith("装载原子函数失败!"));
		assertTrue(errors, errors.contains("[mirevel.atom.Faulty$Plain] 原子函数类不是可支持的类型(Callable)"));
		assertTrue(errors, errors.contains("[mirevel.atom.Faulty > text] 原子函数text不能识别的返回类型:java.lang.String"));
		assertTrue(errors, errors.contains("[mirevel.atom.Faulty > unnamed] 原子函数unnamed参数缺少@Named注释"));
		// The same formatted report is also logged as a single message.
		assertTrue(logged.messages.contains(errors));
		// An unknown class name is not collected; it propagates as ClassNotFoundException.
		assertThrows(ClassNotFoundException.class,
				() -> load("<atc name='none' package='example'><class>Missing</class></atc>"));
	}

	@Test
	public void callErrorsAreReported() throws Exception {
		load(DEMO);
		// c is not a parameter of add and b is missing; both are logged while the callable is
		// built, not thrown.
		Callable<Integer> add = get("demo.add", para("a", null, "1"), para("c", null, "2"));
		assertTrue(logged.startingWith("原子函数add错误 : 未定义参数:C"));
		assertTrue(logged.startingWith("原子函数add缺少必需的参数B"));
		// b 得到 null, 不能传给 int
		assertThrows(IllegalArgumentException.class, add::call);
	}

	@Test
	public void loadedFunctionsDescribeThemselves() throws Exception {
		load(DEMO);
		IParam digit = atom("demo.number").getParams()[0];
		// Parameter names are reported in upper case, as DIGIT and WHO show.
		assertEquals("DIGIT", digit.getName());
		assertTrue(digit.isRequired());
		assertTrue(digit.isArrayParam());
		IParam[] hello = atom("demo.hello").getParams();
		assertEquals("WHO", hello[0].getName());
		assertFalse(hello[0].isRequired() || hello[0].isArrayParam());
		// The injected ILog parameter has no name.
		assertNull(hello[1].getName());
		// The metadata points back to the declaring class and the method name.
		assertEquals(Calc.class, atom("demo.add").getDefineClass());
		assertEquals("add", atom("demo.add").getDefineMethod());
	}
}
