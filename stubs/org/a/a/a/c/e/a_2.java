/* Stand-in for the outside notification framework: the base of proxies. */
package org.a.a.a.c.e;

import org.a.a.a.b.h;

public class a_2 implements h {
	protected String f_2;
	protected String name;

	public a_2() {
	}

	public a_2(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Sets the facade key. */
	public void a(String key) {
		f_2 = key;
	}

	/** Run when registered. */
	protected void b(String name) {
	}

	/** Called by the facade on registration: runs b(String) with the proxy's name. */
	public void onRegister() {
		b(name);
	}

	/** Sends a notification without a body. */
	public void u(String name) {
		org.a.a.a.c.b.a_2.instance.a(name, null, null);
	}

	/** Sends a notification with a body. */
	public void b(String name, Object body) {
		org.a.a.a.c.b.a_2.instance.a(name, body, null);
	}

	/** Sends a notification with a body and a type. */
	public void a(String name, Object body, String type) {
		org.a.a.a.c.b.a_2.instance.a(name, body, type);
	}
}
