/*
 * Wraps a single reflected constructor or method together with its parameter types, so the beans
 * layer can inspect and call either kind through one descriptor type. Method calls go through
 * BeansWrapper.invokeMethod, while constructor calls use reflection directly. Which constructor
 * the object was built with decides whether isConstructor is true and which of the two invoke
 * methods applies.
 */
package freemarker.ext.beans;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class MemberExecutable extends CallableMemberDescriptor {

	public final Member member;
	/**
	 * Stored exactly as passed in and returned unchanged by getParamTypes; it is never read from
	 * member.
	 */
	public final Class[] parameterTypes;

	public MemberExecutable(Constructor member, Class[] parameterTypes) {
		this.member = member;
		this.parameterTypes = parameterTypes;
	}

	public MemberExecutable(Method member, Class[] parameterTypes) {
		this.member = member;
		this.parameterTypes = parameterTypes;
	}

	@Override
	public boolean isStatic() {
		// Tests the STATIC bit of the modifier mask, so for a wrapped constructor the result is
		// false.
		return (member.getModifiers() & Modifier.STATIC) != 0;
	}

	@Override
	public boolean isVarargs() {
		return _MethodUtil.isVarargs(member);
	}

	@Override
	public String getDeclaration() {
		return _MethodUtil.toString(member);
	}

	@Override
	public TemplateModel invokeMethod(
			BeansWrapper beansWrapper, Object object, Object[] args)
			throws IllegalAccessException,
			InvocationTargetException, TemplateModelException {
		// The cast requires that a Method was wrapped; a Constructor here raises
		// ClassCastException.
		return beansWrapper.invokeMethod(object, (Method) member, args);
	}

	@Override
	public Object invokeConstructor(BeansWrapper beansWrapper, Object[] args)
			throws IllegalAccessException, InstantiationException,
			InvocationTargetException {
		// The args must already fit the constructor's parameters, or newInstance throws
		// IllegalArgumentException.
		return ((Constructor) member).newInstance(args);
	}

	@Override
	public boolean isConstructor() {
		// True only when the Constructor overload built this object.
		return member instanceof Constructor<?>;
	}

	@Override
	public Class[] getParamTypes() {
		return parameterTypes;
	}

	@Override
	String getName() { return member.getName(); }

}
