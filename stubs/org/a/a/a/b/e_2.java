/* Stand-in for the outside notification framework: one notification, its name, body and type. */
package org.a.a.a.b;

public class e_2 {
	private final String name;
	private final Object body;
	private final String type;

	public e_2(String name, Object body, String type) {
		this.name = name;
		this.body = body;
		this.type = type;
	}

	/** The notification's name. */
	public String a() {
		return name;
	}

	/** The notification's body. */
	public Object b() {
		return body;
	}

	/** The notification's type. */
	public String c() {
		return type;
	}
}
