/*
 * Turns Java classes and static methods into named atom functions. Each is an IAtomFunction that
 * takes a list of Para values and returns a Callable<Integer> to run. Classes implementing
 * Callable are instantiated fresh and configured through setters. A static method annotated @Named
 * gets one provider per argument: matched by @Named/@Optional, or injected from Context when
 * unannotated. Functions collect in a name-keyed map, problems go into the Errors given to the
 * constructor, and build() returns the map only when those Errors hold none.
 */
package mirevel.atom;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.inject.Named;

import mirevel.Invoker;
import mirevel.annotations.Optional;
import mirevel.compiler.InvokerFactory;
import mirevel.context.Context;
import mirevel.engine.context.Err;
import mirevel.engine.context.IAtomFunction;
import mirevel.engine.context.Log;
import mirevel.engine.tags.action.Para;
import mirevel.exception.Errors;
import mirevel.exception.ErrorsException;
import mirevel.log.ILog;
import mirevel.type.TypeUtils;
import mirevel.util.MethodUtils;

public class AtomFactory {
	/**
	 * Name-to-function map filled by addAtcClass and staticMethodToAtom; registering an existing
	 * name again replaces the earlier function.
	 */
	private Map<String, IAtomFunction> atcs = Maps.newHashMap();
	private final InvokerFactory invokeF;
	/**
	 * Shared with whoever created this factory, so hasErrors and build also see errors recorded by
	 * other users of the same Errors.
	 */
	private final Errors errors;

	public AtomFactory(Errors errors, InvokerFactory invokeF) {
		super();
		this.errors = errors;
		this.invokeF = invokeF;
	}

	public AtomFactory addAtcClass(String name, final Class c, ILog log) {
		// classToAtom reports a class that is not Callable into errors rather than throwing.
		atcs.put(name, classToAtom(c, errors));
		log.info("成功装载原子函数%s from %s!", name, c.getName());
		return this;
	}

	public static IAtomFunction classToAtom(final Class c, Errors err) {
		// Only classes implementing Callable are accepted; anything else is reported under the
		// class name and gives null.
		if (!Callable.class.isAssignableFrom(c)) {
			err.withSource(c.getName()).addMessage("原子函数类不是可支持的类型(Callable)");
			return null;
		}
		return new IAtomFunction() {
			@Override
			public Callable<Integer> get(List<Para> paras) {
				Object ref;
				try {
					// A new instance is made on every get() through the no-argument constructor,
					// so setter state from one request never reaches another; checked failures are
					// rethrown unchecked.
					ref = c.newInstance();
				} catch (Exception e) {
					throw Throwables.propagate(e);
				}
				// Paras are applied in list order; a para that fails is reported through Err and
				// the remaining ones are still applied.
				for (Para p : paras) {
					setProperty(ref, p);
				}
				if (ref instanceof Callable) {
					return (Callable) ref;
				} else
					return null;
			}

			private void setProperty(Object ref, Para p) {
				try {
					// A setter taking String is tried first; only when none exists is a setter
					// taking Supplier looked up.
					Method sm = MethodUtils.getSetter(p.getName(),
							String.class, c);
					if (sm != null) {
						sm.invoke(ref, p.getValue());
					} else {
						sm = MethodUtils.getSetter(p.getName(),
								Supplier.class, c);
						if (sm != null) {
							Type ptype = TypeUtils
									.getActualTypeForFirstTypeVariable((sm
											.getGenericParameterTypes()[0]));
							// Example: a setter taking Supplier<Integer> gives ptype
							// Integer.class, so the para is converted via
							// getSupplierForType(Integer.class); a raw Supplier or
							// Supplier<Object> receives the Para object itself.
							if (ptype instanceof Class
									&& ptype != Object.class)
								sm.invoke(ref,
										p.getSupplierForType((Class) ptype));
							else
								sm.invoke(ref, p);
						} else {
							Err.addError("没有找到set方法，参数设置失败!%s", p.toString());
						}
					}
				} catch (Exception e) {
					// Any exception from lookup or invocation is reported, not thrown, so the
					// Callable is still returned.
					Err.addError(e, "参数设置失败%s", p.toString());
				}
			}

			@Override
			public IParam[] getParams() {
				// Setter-configured classes expose no parameter metadata.
				return null;
			}

			@Override
			public Class getDefineClass() {
				return c;
			}

			@Override
			public String getDefineMethod() {
				return null;
			}

		};
	}

	public AtomFactory staticMethodToAtom(Class c, ILog logger) {
		Errors err = errors.withSource(c.getName());
		// Used only in the success log message.
		String classFile = c.getResource(c.getSimpleName() + ".class")
				.toString();
		for (Method m : c.getMethods()) {
			// getMethods also returns inherited public methods; only those declared by c itself
			// are considered.
			if (m.getDeclaringClass() != c)
				continue;
			if (!m.isAnnotationPresent(Named.class))
				continue;
			Named n = m.getAnnotation(Named.class);
			// Non-static methods are reported and skipped, because buildAtc is called with a null
			// target object.
			if (!Modifier.isStatic(m.getModifiers())) {
				err.addMessage("原子函数%s不是静态方法", n.value());
				continue;
			}
			try {
				atcs.put(
						n.value(),
						buildAtc(n.value(), null, m,
								err.withSource(n.value())));
				logger.info("成功装载原子函数%s from %s!", n.value(), classFile);
			} catch (RuntimeException e) {
				err.addMessage(e, "装载原子函数%s失败", n.value());
			}
		}
		return this;
	}

	/**
	 * Base for per-argument providers; the defaults (no name, optional, not an array) describe a
	 * context-injected argument, which checkArgs ignores.
	 */
	abstract static class ParamProvider implements IParam {
		public abstract Supplier getParamSupplier(List<Para> paras);

		@Override
		public String getName() {
			return null;
		}

		@Override
		public boolean isRequired() {
			return false;
		}

		@Override
		public boolean isArrayParam() {
			return false;
		}
	}

	/**
	 * Accepted return types keyed by exact class: void becomes 0 and int passes through; any other
	 * type, including boxed Integer, is rejected in buildAtc.
	 */
	private final static ImmutableMap<Class, Function> returnConverters = new ImmutableMap.Builder()
			.put(void.class, Functions.<Integer> constant(0))
			.put(int.class, Functions.identity()).build();

	private static ParamProvider getParamProvider(final String fname,
			final Class pType, Annotation[] anns, Errors err) {
		// An argument with no annotations at all is injected from Context rather than taken from
		// the paras.
		if (anns.length == 0) {
			final Supplier s = new Supplier() {
				@Override
				public Object get() {
					// Lookup happens each time the supplier is read, i.e. at call time; a missing
					// instance is logged and fails the call with IllegalArgumentException.
					Object obj = Context.getInstance(pType);
					if (obj == null) {
						Log.error("原子函数%s参数注入失败！， 类型:%s", fname, pType.getName());
						throw new IllegalArgumentException(pType.getName());
					}
					return obj;
				}
			};
			return new ParamProvider() {

				@Override
				public Supplier getParamSupplier(List<Para> paras) {
					return s;
				}
			};
		}
		String name = null;
		// 是否标记@Optional
		boolean brequired = true;
		// Only @Named and @Optional are read, but any other annotation still makes the list
		// non-empty, so @Named becomes mandatory.
		for (Annotation annotation : anns) {
			if (annotation instanceof Named) {
				name = ((Named) annotation).value();
			} else if (annotation instanceof Optional) {
				brequired = false;
			}
		}
		if (Strings.isNullOrEmpty(name)) {
			err.addMessage("原子函数%s参数缺少@Named注释：%s", fname, pType.getName());
			return null;
		}
		// The name is uppercased, e.g. @Named("path") becomes "PATH" and matches a para named
		// "Path" or "path".
		return getNamedParamProvider(fname, pType, name.toUpperCase(),
				brequired);
	}

	public static ParamProvider getNamedParamProvider(final String fname,
			final Class pType, final String pName, final boolean required) {
		if (pType.isArray()) {
			final Class atype = pType.getComponentType();
			return new ParamProvider() {

				@Override
				public Supplier getParamSupplier(List<Para> paras) {
					final List<Supplier> value = Lists.newArrayList();
					// Every matching para is collected in order, e.g. paras x=1 and X=2 with pName
					// "X" give a two-element array.
					for (Para p : paras) {
						if (p.getName().toUpperCase().equals(pName)) {
							value.add(p.getSupplierForType(atype));
						}
					}
					// 检查是否已经获得了值
					if (required && value.isEmpty()) {
						Err.addError("原子函数%s缺少必需的参数%s"
								, fname, pName);
						return null;
					}
					// An optional array argument with no matches receives a new empty array on
					// each call.
					if (value.isEmpty()) {
						return new Supplier() {
							public Object get() {
								return Array.newInstance(atype, 0);
							}
						};
					} else {
						return new Supplier() {
							public Object get() {
								// The array is rebuilt on every get(), reading each element
								// supplier at that moment.
								Object array = Array.newInstance(atype,
										value.size());
								for (int i = 0; i < value.size(); i++) {
									Array.set(array, i, value.get(i).get());
								}
								return array;
							}
						};
					}
				}

				@Override
				public String getName() {
					return pName;
				}

				@Override
				public boolean isRequired() {
					return required;
				}

				@Override
				public boolean isArrayParam() {
					return true;
				}
			};

		} else {
			return new ParamProvider() {
				@Override
				public Supplier getParamSupplier(List<Para> paras) {
					Para value = null;
					// The first matching para wins; later paras with the same name are ignored.
					for (Para p : paras) {
						if (p.getName().toUpperCase().equals(pName)) {
							value = p;
							break;
						}
					}
					// 检查是否已经获得了值
					if (required && value == null) {
						Err.addError("原子函数%s缺少必需的参数%s",
								 fname, pName);
						return null;
					}
					// An optional argument with no match gets no supplier, so its slot is null
					// when the method is invoked.
					if (value == null) {
						return null;
					}
					return value.getSupplierForType(pType);
				}

				@Override
				public String getName() {
					return pName;
				}

				@Override
				public boolean isRequired() {
					return required;
				}
			};
		}
	}

	/**
	 * 将method生成原子函数
	 */
	private IAtomFunction buildAtc(final String name, final Object obj,
			final Method m, Errors err) {
		Class[] pTypes = m.getParameterTypes();
		Annotation[][] pAnns = m.getParameterAnnotations();
		final int pnum = pTypes.length;
		// The invoker is created once here and reused for every call of this function.
		final Invoker invocable = invokeF.getInvoker(m);
		// Lookup uses the exact declared return type, so only void and int methods pass.
		final Function retFun = returnConverters.get(m.getReturnType());
		if (retFun == null) {
			err.addMessage("原子函数%s不能识别的返回类型:%s", name, m.getReturnType()
					.getName());
			return null;
		}
		// A method taking a single Para[] receives all paras as given, with no name matching,
		// checking or parameter metadata.
		if (pnum == 1 && pTypes[0].isArray()
				&& pTypes[0].getComponentType() == Para.class) {
			return new IAtomFunction() {

				@Override
				public Callable<Integer> get(List<Para> paras) {
					// Paras are copied when get() runs, so later changes to the list do not affect
					// the returned Callable.
					final Para[] ps = new Para[paras.size()];
					paras.toArray(ps);
					return new Callable<Integer>() {

						@Override
						public Integer call() throws Exception {
							Object retValue = invocable
									.invoke(obj, new Object[] { ps });
							return (Integer) retFun.apply(retValue);
						}
					};
				}

				@Override
				public IParam[] getParams() {
					return null;
				}

				@Override
				public Class getDefineClass() {
					return m.getDeclaringClass();
				}

				@Override
				public String getDefineMethod() {
					return m.getName();
				}

			};
		}
		final ParamProvider[] providers = new ParamProvider[pnum];

		boolean needCheck = false;
		// Name checking is switched on only when at least one argument is named; methods whose
		// arguments are all injected skip it.
		for (int i = 0; i < pnum; i++) {
			providers[i] = getParamProvider(name, pTypes[i], pAnns[i], err);
			if (providers[i].getName() != null) {
				needCheck = true;
			}
		}
		final boolean check = needCheck;
		return new IAtomFunction() {
			@Override
			public Callable<Integer> get(final List<Para> paras) {
				// Reports para names that no argument declares before the suppliers are resolved.
				checkArgs(paras);
				// Suppliers are resolved once per get(), but their values are read on every
				// call(), so repeated calls draw fresh injected or converted values.
				final Supplier[] ps = new Supplier[providers.length];
				for (int i = 0; i < pnum; i++) {
					ps[i] = providers[i].getParamSupplier(paras);
				}
				return new Callable<Integer>() {
					@Override
					public Integer call() throws Exception {
						Object[] params = new Object[pnum];
						for (int i = 0; i < pnum; i++) {
							// A missing supplier becomes a null argument.
							params[i] = ps[i] == null ? null
									: ps[i].get();
						}
						Object retValue = invocable.invoke(obj, params);
						// The converter maps void's null result to 0 and leaves an int unchanged
						// before the cast.
						return (Integer) retFun.apply(retValue);
					}
				};
			}

			// Example: paras A, b and C against named arguments A and B leave only "C", reported
			// as an undefined parameter.
			public boolean checkArgs(final List<Para> paras) {
				if (!check)
					return true;
				StringBuffer buf = new StringBuffer();
				Set args = new HashSet();
				for (Para p : paras) {
					args.add(p.getName().toUpperCase());
				}
				for (ParamProvider p : providers) {
					if (p.getName() != null)
						args.remove(p.getName());
				}
				for (Object n : args) {
					buf.append("未定义参数:").append(n).append('\n');
				}
				if (buf.length() > 0) {
					Err.addError("原子函数%s错误 : %s",
							name, buf.toString());
					return false;
				}
				return true;
			}

			@Override
			public IParam[] getParams() {
				// Exposes the providers as metadata, including injected ones whose name is null.
				return providers;
			}

			@Override
			public Class getDefineClass() {
				return m.getDeclaringClass();
			}

			@Override
			public String getDefineMethod() {
				return m.getName();
			}

		};
	}

	public Map<String, IAtomFunction> build() throws ErrorsException {
		// Any recorded error, from this factory or from others sharing errors, prevents the map
		// from being returned.
		if (errors.hasErrors())
			throw errors.toException();
		return atcs;
	}

	public boolean hasErrors() {
		return errors.hasErrors();
	}

}
