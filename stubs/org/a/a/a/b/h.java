/* Stand-in for the outside notification framework: the proxy type. */
package org.a.a.a.b;

public interface h {
}
