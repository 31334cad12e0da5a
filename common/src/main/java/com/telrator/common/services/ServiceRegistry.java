package com.telrator.common.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services of this process, one instance a type.
 */
public class ServiceRegistry
{
	/**
	 * Keyed by the Class object, so each type holds at most one instance. ConcurrentHashMap lets
	 * several threads register at once, but it rejects null keys and null values.
	 */
	private static final Map<Class<?>, Object> singletons = new ConcurrentHashMap<Class<?>, Object>();

	/**
	 * Registering a type a second time replaces the earlier instance. A null type or a null
	 * instance throws NullPointerException.
	 */
	public static <T> void registerSingleton(Class<T> type, T instance)
	{
		singletons.put(type, instance);
	}
}
