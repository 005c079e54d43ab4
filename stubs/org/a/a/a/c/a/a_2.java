/* Stand-in for the outside notification framework: the base of commands. */
package org.a.a.a.c.a;

public abstract class a_2 {
	protected String f_2;

	/** The facade. */
	public org.a.a.a.c.b.a_2 ag() {
		return org.a.a.a.c.b.a_2.instance;
	}
}
