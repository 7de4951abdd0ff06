/*
 * A load puts this loader, the returned ExtentionPoints, an InvokerFactory and an ILog that
 * forwards to Log into the prototype Context before any module runs, so module parameters of those
 * types resolve. The define step has to come first because it fills the name-to-type table through
 * defineListExtention, and only root children with a registered name get bound. Bound objects go
 * into a map that the ExtentionPoints already holds, so after-config methods read them through the
 * same object. A parameter type with no Context entry arrives as null.
 */
package mirevel.core.module;

import com.google.common.base.Throwables;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import mirevel.annotations.Attr;
import mirevel.annotations.Tag;
import mirevel.annotations.Text;
import mirevel.compiler.InvokerFactory;
import mirevel.context.Context;
import mirevel.engine.context.Log;
import mirevel.extention.ExtentionPoints;
import mirevel.extention.ExtentionPoints.AfterConfigExtentionPoint;
import mirevel.extention.ExtentionPoints.DefineExtentionPoint;
import mirevel.log.ILog;

/**
 * 启动模块: 调用模块的 @DefineExtentionPoint 方法, 把配置中已定义的节点绑定成对象, 再调用 @AfterConfigExtentionPoint 方法.
 * 模块方法的参数按类型从 Context.getPrototype() 取.
 */
public class PluginLoader {
	/**
	 * Maps an element name to the class that such elements are bound to; registering a name again
	 * replaces the earlier type.
	 */
	private final Map<String, Class> types = new HashMap<>();

	public void defineListExtention(String name, Class type) {
		types.put(name, type);
	}

	public ExtentionPoints load(InputStream config, Object... modules) throws Exception {
		Map<String, List<Object>> bound = new HashMap<>();
		// The map is handed to ep while still empty and filled later, so anyone already holding ep
		// sees the bindings made below.
		ExtentionPoints ep = new ExtentionPoints(bound);
		Context context = Context.getPrototype();
		// These entries live in the process-wide prototype, so each load replaces those left by
		// the previous one.
		context.setInstance(PluginLoader.class, this);
		context.setInstance(ExtentionPoints.class, ep);
		context.setInstance(InvokerFactory.class, new InvokerFactory());
		context.setInstance(ILog.class, new ILog() {
			public void info(String fmt, Object... args) {
				Log.info(fmt, args);
			}

			public void error(String fmt, Object... args) {
				Log.error(fmt, args);
			}
		});
		// Must run before parsing, because it is what fills types; elements whose names are not
		// registered by then are ignored.
		callModules(modules, DefineExtentionPoint.class);
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config)
				.getDocumentElement();
		// Only direct children of the root are walked, and the Element check skips text and
		// comment nodes; for example, with only atc registered, <config><atc/><x/></config> binds
		// just the atc element.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			Class type = types.get(n.getNodeName());
			if (n instanceof Element && type != null)
				bound.computeIfAbsent(n.getNodeName(), k -> new ArrayList<>()).add(bind((Element) n, type));
		}
		callModules(modules, AfterConfigExtentionPoint.class);
		return ep;
	}

	/**
	 * Every public method the annotation marks is called, inherited ones included; their order
	 * within one module follows getMethods, which has no defined order.
	 */
	private static void callModules(Object[] modules, Class<? extends Annotation> point) throws Exception {
		for (Object module : modules) {
			for (Method m : module.getClass().getMethods()) {
				if (m.isAnnotationPresent(point))
					invoke(m, module, Arrays.stream(m.getParameterTypes()).map(Context::getInstance).toArray());
			}
		}
	}

	private static Object bind(Element e, Class type) throws Exception {
		Object obj = type.getDeclaredConstructor().newInstance();
		for (Field f : type.getDeclaredFields()) {
			Attr attr = f.getAnnotation(Attr.class);
			if (attr == null)
				continue;
			// For example, @Attr String name reads attribute name, while @Attr("package") reads
			// attribute package.
			String name = attr.value().isEmpty() ? f.getName() : attr.value();
			// An absent attribute leaves the field's initial value; the value is always set as a
			// String, so Field.set throws for a field of another type.
			if (e.hasAttribute(name)) {
				f.setAccessible(true);
				f.set(obj, e.getAttribute(name));
			}
		}
		for (Method m : type.getDeclaredMethods()) {
			Tag tag = m.getAnnotation(Tag.class);
			if (tag == null)
				continue;
			// getElementsByTagName searches all descendants, not only direct children, and returns
			// them in document order.
			NodeList children = e.getElementsByTagName(tag.value());
			for (int i = 0; i < children.getLength(); i++) {
				String text = children.item(i).getTextContent();
				// Each parameter annotated @Text receives this element's text, and every other
				// parameter gets null.
				invoke(m, obj, Arrays.stream(m.getParameterAnnotations())
						.map(anns -> Arrays.stream(anns).anyMatch(a -> a instanceof Text) ? text : null).toArray());
			}
		}
		return obj;
	}

	/** 被调用方法抛出的异常原样抛给调用者 */
	private static void invoke(Method m, Object target, Object[] args) throws Exception {
		// Needed for non-public methods, and for public methods declared in classes that are not
		// public.
		m.setAccessible(true);
		try {
			m.invoke(target, args);
		} catch (InvocationTargetException e) {
			// throwIfUnchecked rethrows a RuntimeException or Error cause directly, so the cast
			// below is reached only for a checked cause.
			Throwables.throwIfUnchecked(e.getCause());
			throw (Exception) e.getCause();
		}
	}
}
