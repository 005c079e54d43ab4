/* Stand-in for the outside notification framework: the base of mediators. */
package org.a.a.a.c.c;

import org.a.a.a.b.d_2;
import org.a.a.a.b.e_2;

public abstract class a_2 implements d_2 {
	protected String f_2;
	protected String name;
	protected Object view;

	public a_2(String name, Object view) {
		a(name, view);
	}

	/** Sets the name and the view component. */
	public void a(String name, Object view) {
		this.name = name;
		this.view = view;
	}

	public String getName() {
		return name;
	}

	public Object af() {
		return view;
	}

	public void a() {
	}

	public void k() {
	}

	public String[] j() {
		return new String[0];
	}

	public void a(e_2 notification) {
	}

	public void a(String key) {
		f_2 = key;
	}

	/** The facade. */
	public org.a.a.a.c.b.a_2 ag() {
		return org.a.a.a.c.b.a_2.instance;
	}

	/** Sends a notification. */
	public void b(String name, Object body) {
		ag().a(name, body);
	}
}
