package it.ixdevex.cloud;

/**
 * An object can implement Cache if it has to be cleared on demand by
 * other objects.
 * 
 */
public interface Cache {
	/**
	 * Called by other objects when this cache must be cleared; there are no arguments, so the
	 * whole cache is cleared at once.
	 */
	void invalidate();
}
