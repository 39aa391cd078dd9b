/*
 * Stand-in for the jtpl template engine (net.sf.jtpl), which no package registry serves. Only the
 * members the app calls: blocks are marked <!-- BEGIN: name --> ... <!-- END: name -->, nested,
 * and variables are written {NAME}. parse("main.a.b") renders block b with the values assigned so
 * far and adds the result where b sits in a; parsing a block again repeats it. out() returns what
 * parse("main") rendered. Unassigned variables come out empty.
 */
package net.sf.jtpl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {
	private static final Pattern TAG = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w-]+)\\s*-->");
	private static final Pattern VAR = Pattern.compile("\\{([A-Z0-9_]+)\\}");
	private static final Pattern SLOT = Pattern.compile("\\{_BLOCK_\\.([\\w.-]+)\\}");

	private final Map<String, String> blocks = new HashMap<String, String>();
	private final Map<String, StringBuilder> parsed = new HashMap<String, StringBuilder>();
	private final Map<String, String> vars = new HashMap<String, String>();

	public Template(String text) {
		Deque<String> names = new ArrayDeque<String>();
		Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
		texts.push(new StringBuilder());
		Matcher m = TAG.matcher(text);
		int last = 0;
		while (m.find()) {
			texts.peek().append(text, last, m.start());
			last = m.end();
			if (m.group(1).equals("BEGIN")) {
				String name = names.isEmpty() ? m.group(2) : names.peek() + "." + m.group(2);
				texts.peek().append("{_BLOCK_.").append(name).append('}');
				names.push(name);
				texts.push(new StringBuilder());
			} else if (!names.isEmpty()) {
				blocks.put(names.pop(), texts.pop().toString());
			}
		}
	}

	public Template(Reader reader) throws IOException {
		this(readAll(reader));
	}

	private static String readAll(Reader reader) throws IOException {
		StringBuilder b = new StringBuilder();
		char[] buffer = new char[4096];
		int n;
		while ((n = reader.read(buffer)) > 0) {
			b.append(buffer, 0, n);
		}
		return b.toString();
	}

	public void assign(String var, String value) {
		vars.put(var, value);
	}

	public void parse(String block) {
		String text = blocks.get(block);
		if (text == null) {
			throw new IllegalArgumentException("No block " + block);
		}
		StringBuilder out = new StringBuilder();
		Matcher v = VAR.matcher(text);
		while (v.find()) {
			String value = vars.get(v.group(1));
			v.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
		}
		v.appendTail(out);
		Matcher s = SLOT.matcher(out.toString());
		StringBuilder done = new StringBuilder();
		while (s.find()) {
			StringBuilder child = parsed.remove(s.group(1));
			s.appendReplacement(done, Matcher.quoteReplacement(child == null ? "" : child.toString()));
		}
		s.appendTail(done);
		StringBuilder into = parsed.get(block);
		if (into == null) {
			parsed.put(block, into = new StringBuilder());
		}
		into.append(done);
	}

	public String out() {
		StringBuilder main = parsed.get("main");
		return main == null ? "" : main.toString();
	}
}
