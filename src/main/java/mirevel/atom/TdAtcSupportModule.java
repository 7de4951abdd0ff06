/*
 * Registers "atc" as a list of PackageNode entries and, after configuration, builds the atom
 * functions they name. Classes are grouped by package name, and each group gets its own
 * AtomFactory; all factories report into one Errors instance. Any error stops loading with an
 * exception. Otherwise every function is published under "package.function" as the IAtomFunction
 * map in the Context prototype.
 */
package mirevel.atom;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Named;

import mirevel.compiler.InvokerFactory;
import mirevel.context.Context;
import mirevel.core.module.PluginLoader;
import mirevel.engine.context.IAtomFunction;
import mirevel.exception.Errors;
import mirevel.exception.ErrorsException;
import mirevel.extention.ExtentionPoints;
import mirevel.extention.ExtentionPoints.AfterConfigExtentionPoint;
import mirevel.extention.ExtentionPoints.DefineExtentionPoint;
import mirevel.log.ILog;

public class TdAtcSupportModule {
	private static final String atc = "atc";

	@DefineExtentionPoint
	public void defineAtcTag(PluginLoader loader) {
		loader.defineListExtention(atc, PackageNode.class);
	}

	@AfterConfigExtentionPoint
	public void loadAtc(ExtentionPoints ep, ILog log, InvokerFactory invokerF)
			throws ErrorsException {
		List<PackageNode> packages = ep.getExtention(atc);
		Errors err = new Errors();
		// Nodes sharing a name are merged into one group, and the same class under one name
		// appears once.
		Multimap<String, Class> multimap = HashMultimap.create();
		if(packages != null){
			for(PackageNode p : packages){
				for(Class c : p.getClasses()){
					multimap.put(p.getName(), c);
				}
			}
		}
		Map<String, AtomFactory> factorys = Maps.newHashMap();
		for(String p : multimap.keySet()){
			// Every factory reports into the same err, so the single check after this loop covers
			// all packages.
			AtomFactory f = new AtomFactory(err, invokerF);
			loadPackage(log,f , multimap.get(p),err.withSource("package:"+p));
			factorys.put(p, f);
		}
		if(err.hasErrors()){
			ErrorsException e = err.toException("装载原子函数失败!");
			log.error(e.formatErrors());
			throw e;
		}
		ImmutableMap.Builder<String, IAtomFunction> builder = ImmutableMap.builder();
		for(Map.Entry<String, AtomFactory> entry : factorys.entrySet()){
			// Example: package "str" with function "len" is registered as "str.len".
			String prefix = entry.getKey()+".";
			for(Map.Entry<String, IAtomFunction> f : entry.getValue().build().entrySet()){
				builder.put(prefix+f.getKey(), f.getValue());
			}
		}
		Map<String, IAtomFunction> atcPackages = builder.build();
		Context.getPrototype().setMapInstance(IAtomFunction.class,atcPackages);
	}
	void loadPackage(ILog log,AtomFactory f ,Collection<Class> cs,Errors err){
		for(Class c : cs){
			// A class annotated @Named becomes one Callable-based function under that name; any
			// other class contributes its static @Named methods.
			if(c.isAnnotationPresent(Named.class)){
				Named name = (Named) c.getAnnotation(Named.class);
				f.addAtcClass(name.value(), c,log);
			}else{
				f.staticMethodToAtom(c,log);
			}
		}
	}
}
