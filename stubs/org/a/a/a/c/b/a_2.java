/* Stand-in for the outside notification framework: the facade, a registry of mediators, proxies and commands.
   Sending is synchronous: the command registered for a name runs first, then each interested mediator. */
package org.a.a.a.c.b;

import org.a.a.a.b.d_2;
import org.a.a.a.b.e_2;
import org.a.a.a.b.h;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class a_2 {
	public static a_2 instance;
	private final LinkedHashMap<String, d_2> mediators = new LinkedHashMap<String, d_2>();
	private final HashMap<String, h> proxies = new HashMap<String, h>();
	private final HashMap<String, org.a.a.a.b.a_2> commands = new HashMap<String, org.a.a.a.b.a_2>();

	protected a_2() {
		instance = this;
	}

	/** Registers a mediator and runs its a(). */
	public void a(d_2 mediator) {
		if (mediators.containsKey(mediator.getName())) {
			return;
		}
		mediator.a("");
		mediators.put(mediator.getName(), mediator);
		mediator.a();
	}

	public boolean i(String name) {
		return mediators.containsKey(name);
	}

	public d_2 j(String name) {
		return mediators.get(name);
	}

	/** Removes a mediator and runs its k(). */
	public d_2 removeMediator(String name) {
		d_2 mediator = mediators.remove(name);
		if (mediator != null) {
			mediator.k();
		}
		return mediator;
	}

	/** Registers a proxy and runs its registration hook. */
	public void a(h proxy) {
		org.a.a.a.c.e.a_2 p = (org.a.a.a.c.e.a_2) proxy;
		p.a("");
		proxies.put(p.getName(), proxy);
		p.onRegister();
	}

	public boolean h(String name) {
		return proxies.containsKey(name);
	}

	public h k(String name) {
		return proxies.get(name);
	}

	public h removeProxy(String name) {
		return proxies.remove(name);
	}

	/** Registers the command that runs for a name. */
	public void a(String name, org.a.a.a.b.a_2 command) {
		command.a("");
		commands.put(name, command);
	}

	public boolean e(String name) {
		return commands.containsKey(name);
	}

	public void d(String name) {
		commands.remove(name);
	}

	public void a(String name, Object body) {
		a(name, body, null);
	}

	public void l(String name) {
		a(name, null, null);
	}

	/** Sends a notification: the command for its name, then each mediator interested in it. */
	public void a(String name, Object body, String type) {
		e_2 notification = new e_2(name, body, type);
		org.a.a.a.b.a_2 command = commands.get(name);
		if (command != null) {
			command.a(notification);
		}
		for (d_2 mediator : new ArrayList<d_2>(mediators.values())) {
			String[] interests = mediator.j();
			if (interests == null) {
				continue;
			}
			for (String interest : interests) {
				if (name.equals(interest)) {
					mediator.a(notification);
					break;
				}
			}
		}
	}
}
