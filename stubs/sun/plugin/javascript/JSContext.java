// Stand-in for sun.plugin.javascript.JSContext of the old Java browser plug-in, which no JDK here
// has: only the one member the launcher implements.
package sun.plugin.javascript;

import netscape.javascript.JSObject;

/** Hands an applet the page's script object. */
public interface JSContext {
  JSObject getJSObject();
}
