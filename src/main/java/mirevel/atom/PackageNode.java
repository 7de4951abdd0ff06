/*
 * Configuration node for one atom package: a name plus classes loaded from comma-separated class
 * tags, each prefixed by the optional package attribute.
 */
package mirevel.atom;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.Set;

import mirevel.annotations.Attr;
import mirevel.annotations.Tag;
import mirevel.annotations.Text;
import mirevel.engine.context.Loader;

public class PackageNode {
	private static Splitter spliter = Splitter.on(',').trimResults();
	@Attr
	private String name;
	@Attr("package")
	private String packageName;
	/**
	 * A set, so a class listed twice is loaded once.
	 */
	private Set<Class> classes = Sets.newHashSet();
	public Set<Class> getClasses(){
		return classes;
	}
	@Tag("class")
	private void addClass(@Text String c) throws ClassNotFoundException{
		// Example: package "a.b" with text "X, Y" loads a.b.X and a.b.Y; a name that cannot be
		// loaded raises ClassNotFoundException.
		for(String s:spliter.split(c)){
			classes.add(Loader.loadClass(className(s)));
		}
	}
	private String className(String s){
		return packageName==null?s:packageName+"."+s;
	}
	public String getName() {
		return name;
	}
}
