/*
 * It holds the loader's map itself rather than a copy, so lists filled while the config is bound
 * become visible through an instance created earlier. getExtention returns null for a name with no
 * bound element. The cast to List<T> is unchecked, so a wrong T fails only when an element is
 * used.
 */
package mirevel.extention;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;

/**
 * 从配置绑定的扩展点对象, 按扩展点名字取.
 */
public class ExtentionPoints {
	/** 模块定义扩展点的方法 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface DefineExtentionPoint {}

	/** 配置绑定完成后调用的模块方法 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface AfterConfigExtentionPoint {}

	private final Map<String, List<Object>> extentions;

	public ExtentionPoints(Map<String, List<Object>> extentions) {
		this.extentions = extentions;
	}

	public <T> List<T> getExtention(String name) {
		return (List<T>) extentions.get(name);
	}
}
