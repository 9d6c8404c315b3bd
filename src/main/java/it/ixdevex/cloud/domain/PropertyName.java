/*
 * A namespace and local name pair, compared by value in both parts and used as the key of property
 * maps sent to the remote file system.
 */
package it.ixdevex.cloud.domain;

/**
 * A property of a resource, named by its namespace and its local name. Value equality, so it can
 * key property maps.
 */
public class PropertyName {
	public final String namespace;
	public final String name;

	private PropertyName(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * Each call builds a new instance. Because equality is by value, two calls with the same
	 * strings give the same map key.
	 */
	public static PropertyName prop(String namespace, String name) {
		return new PropertyName(namespace, name);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		PropertyName other = (PropertyName) obj;
		if (name == null) {
			if (other.name != null) return false;
		} else if (!name.equals(other.name)) return false;
		if (namespace == null) {
			if (other.namespace != null) return false;
		} else if (!namespace.equals(other.namespace)) return false;
		return true;
	}

	@Override
	public String toString() {
		// Namespace and name are joined with no separator, so different pairs can print alike,
		// such as ("a","bc") and ("ab","c"). Only equals tells them apart.
		return namespace + name;
	}
}
