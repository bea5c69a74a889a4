/*
 * Stand-in for the browser page with the Java Plug-in that hosted the applet (the host, not
 * served): takes the applet's parameters as name=value arguments, gives CreateDocumentSignature an
 * AppletStub that answers getParameter from them, calls init() and start(), and shows it in a
 * window at the size its layout asks for.
 */
package plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import bcy.vgca.Applet.CreateDocumentSignature;

public class AppletPage implements AppletStub {

    private final Map<String, String> parameters = new HashMap<String, String>();

    AppletPage(String[] args) {
        for (String arg : args) {
            int i = arg.indexOf('=');
            parameters.put(arg.substring(0, i), arg.substring(i + 1));
        }
    }

    public static void main(String[] args) throws Exception {
        open(args);
    }

    /**
     * Builds the applet as the page did and shows it; returns it once it is shown.
     */
    public static Applet open(String[] args) throws Exception {
        final Applet applet = new CreateDocumentSignature();
        applet.setStub(new AppletPage(args));
        applet.init();
        applet.start();
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                JFrame window = new JFrame("VGCA");
                window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                window.add(applet);
                window.pack();
                window.setVisible(true);
            }
        });
        return applet;
    }

    @Override
    public boolean isActive() {
        // Always true here, even before start(), unlike a browser, where an applet is active only
        // between start and stop.
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return getCodeBase();
    }

    @Override
    public URL getCodeBase() {
        try {
            return new File(".").toURI().toURL();
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        // Null here, where a browser supplies a context.
        return null;
    }

    /**
     * Ignored here; a browser resizes the applet.
     */
    @Override
    public void appletResize(int width, int height) {
    }
}
