/* Stand-in for the outside notification framework: the command type. */
package org.a.a.a.b;

public interface a_2 {
	/** Executes for one notification. */
	void a(e_2 notification);

	/** Sets the facade key. */
	void a(String key);
}
