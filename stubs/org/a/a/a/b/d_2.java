/* Stand-in for the outside notification framework: the mediator type. */
package org.a.a.a.b;

public interface d_2 {
	/** The name it is registered under. */
	String getName();

	/** Run when registered, and again when a command reuses it. */
	void a();

	/** The view component. */
	Object af();

	/** The notification names it is interested in. */
	String[] j();

	/** Handles one notification. */
	void a(e_2 notification);

	/** Run when removed. */
	void k();

	/** Sets the facade key. */
	void a(String key);
}
