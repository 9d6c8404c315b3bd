/*
 * A one-method test that Predicates negates or combines into all-of checks.
 */
package it.ixdevex.cloud.utils;

public interface Predicate<T> {
    
	boolean matches(T param);
}
