/*
 * Stand-in for the page's window that the browser's Java Plug-in handed to the applet (the host,
 * not served): only the members the applet calls. call() prints the function's name and its
 * arguments on standard output, one line, as the page's script would receive them.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String methodName, Object[] args) {
        StringBuilder line = new StringBuilder(methodName).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        System.out.println(line.append(')'));
        return null;
    }
}
