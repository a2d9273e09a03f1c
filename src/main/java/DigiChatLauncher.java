/*
 * Hosts a chat applet outside a browser. main reads the flags, and the constructor loads
 * connection.properties and a TrueType font and fills the parameter map. open then runs on the
 * event thread: it creates the applet class chosen by the master flag, places it in a Frame, and
 * calls init and then start. The launcher acts as the applet's stub, applet context and script
 * context, so every parameter, image, audio, stream and page-URL request from the applet comes
 * back to these methods. Extra arguments schedule timers that save window screenshots, dump
 * threads and fonts, or fill in and submit the login form.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import sun.plugin.javascript.JSContext;

/** Launches the original DigiChat applet in a desktop frame. */
public final class DigiChatLauncher implements AppletStub, AppletContext, JSContext {
  private final URL codeBase;
  /**
   * Every key is stored in lower case, and getParameter lower-cases the name it is asked for, so
   * parameter lookups ignore case.
   */
  private final Map<String, String> parameters = new HashMap<String, String>();
  /**
   * Keyed by the URL's external form. A failed download is cached as a placeholder, so it is never
   * retried.
   */
  private final Map<String, Image> cachedImages = new HashMap<String, Image>();
  private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
  /**
   * Assigned only by open, together with frame.
   */
  private Applet applet;
  private Frame frame;
  /**
   * False until open has shown the frame, and set back to false when the window closes.
   */
  private boolean active;
  private Font arabicFont;
  private final URL documentBase;
  private final boolean admin;
  private final boolean master;

  @SuppressWarnings("deprecation")
  private DigiChatLauncher(boolean forceAdmin, boolean forceMaster) throws Exception {
    // The file is read from the working directory. If it is missing, the constructor throws and
    // main never schedules open.
    Properties connection = new Properties();
    InputStream connectionFile = new FileInputStream("connection.properties");
    try { connection.load(connectionFile); } finally { connectionFile.close(); }
    String role = connection.getProperty("role", "guest");
    // Admin implies master. For example, role=guest with --master gives admin false and master
    // true, so the name is ChatMaster and the archive is ChatMaster.jar.
    admin = forceAdmin || "admin".equals(role);
    master = admin || forceMaster || "master".equals(role);
    String assetBase = connection.getProperty("assets",
        "https://chat.chathost.example/DigiChat/");
    // URL resolution replaces everything after the last slash. Without the trailing slash,
    // ".../DigiChat" would resolve to ".../DigiClasses/" instead of ".../DigiChat/DigiClasses/".
    if (!assetBase.endsWith("/")) {
      assetBase = assetBase + "/";
    }
    documentBase = new URL(assetBase);
    codeBase = new URL(documentBase, "DigiClasses/");
    parameters.put("siteid", admin ? "0" : connection.getProperty("siteid", "1000"));
    parameters.put("ports", connection.getProperty("ports", "19814"));
    parameters.put("language", "arabic.lang");
    parameters.put("background", "ffffff");
    parameters.put("textcolor", "000000");
    parameters.put("width", "325");
    parameters.put("height", "156");
    parameters.put("name", admin ? "Admin" : (master ? "ChatMaster" : "Chat"));
    parameters.put("archive", master ? "ChatMaster.jar" : "Client.jar");
    parameters.put("cabbase", master ? "ChatMaster.cab" : "Client.cab");
    parameters.put("mayscript", "true");
    // The path is relative to the working directory, and createFont throws if the file is absent.
    // The check below tests the Arabic letter alef, U+0627.
    arabicFont = Font.createFont(Font.TRUETYPE_FONT, new File("fonts/Arial.ttf"));
    System.out.println("Arabic font loaded: " + arabicFont.getFontName() +
        ", glyph supported: " + arabicFont.canDisplay('\u0627'));
  }

  @SuppressWarnings("deprecation")
  private void open() throws Exception {
    // Failure here is caught by main's Runnable, which shows an error dialog and exits with status
    // 1.
    applet = (Applet)
        Class.forName(master
            ? "com.diginet.digichat.client.chatmaster.DigiChatMasterApplet"
            : "com.diginet.digichat.client.DigiChatApplet").newInstance();
    // The stub must be set before init so the applet can read parameters and the code base during
    // init.
    applet.setStub(this);
    applet.setFont(arabicFont.deriveFont(Font.PLAIN, 13));
    frame = new Frame(admin ? "DigiChat Admin" : (master ? "DigiChat ChatMaster" : "DigiChat"));
    frame.setLayout(new BorderLayout());
    frame.add(applet, BorderLayout.CENTER);
    frame.setSize(365, 220);
    // Teardown runs in applet order, stop before destroy, and only then disposes the frame and
    // ends the JVM.
    frame.addWindowListener(new WindowAdapter() {
      @Override public void windowClosing(WindowEvent event) {
        active = false;
        applet.stop();
        applet.destroy();
        frame.dispose();
        System.exit(0);
      }
    });
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
    // Set before init so isActive already reports true while the applet initialises.
    active = true;
    applet.init();
    applet.start();
    // Runs once after start. Components the applet adds later are not visited by this pass.
    useArabicFonts(applet, arabicFont);
    // Periodically rewrite host-branded window titles to plain "DigiChat".
    new Timer(true).schedule(new TimerTask() {
      @Override public void run() {
        EventQueue.invokeLater(new Runnable() {
          @Override public void run() {
            for (Frame w : Frame.getFrames()) {
              String title = w.getTitle();
              // The pattern ignores case and is anchored at the start of the title. It matches
              // only when the brand word is followed by a colon, whitespace, a hyphen or the end,
              // so a longer word with the same opening letters is left alone, and only that prefix
              // is replaced.
              String replacement = title.replaceFirst(
                  "(?i)^(?:samplehost(?:\\.example)?|chathost\\.example|digicafe|digichat)(?=[:\\s-]|$)",
                  "DigiChat");
              if (!title.equals(replacement)) {
                w.setTitle(replacement);
              }
            }
          }
        });
      }
    }, 0, 1000);
    System.out.println("Original DigiChat applet started.");
  }

  /**
   * Swaps in the Arabic font only where the current font cannot show alef, keeping that font's
   * style and size. Components with no font are skipped, but their children are still visited.
   */
  private static void useArabicFonts(Component c, Font arabic) {
    Font f = c.getFont();
    if (f != null && !f.canDisplay('\u0627')) {
      c.setFont(arabic.deriveFont(f.getStyle(), f.getSize()));
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        useArabicFonts(child, arabic);
      }
    }
  }

  private static void describe(Component c) {
    Font f = c.getFont();
    System.out.println("UI component: " + c.getClass().getName() +
        ", font: " + (f == null ? "none" : f.getFontName() +
        ", Arabic: " + f.canDisplay('\u0627')));
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        describe(child);
      }
    }
  }

  /**
   * In each container, every unmasked TextField (echo char 0) gets "testuser" and the last Button
   * among the direct children is remembered. Nested containers are handled recursively, so one
   * button may be fired per container level that has buttons.
   */
  private static void testLogin(Container c) {
    Button button = null;
    for (Component child : c.getComponents()) {
      if (child instanceof TextField && ((TextField) child).getEchoChar() == 0) {
        ((TextField) child).setText("testuser");
      }
      if (child instanceof Button) {
        button = (Button) child;
      }
      if (child instanceof Container) {
        testLogin((Container) child);
      }
    }
    if (button != null) {
      ActionEvent event = new ActionEvent(button,
          ActionEvent.ACTION_PERFORMED, button.getActionCommand());
      for (ActionListener listener : button.getActionListeners()) {
        listener.actionPerformed(event);
      }
    }
  }

  static void capture(File directory) {
    // Each call restarts the index at 0, so later captures overwrite the earlier files.
    directory.mkdirs();
    int index = 0;
    for (Window window : Window.getWindows()) {
      if (!window.isShowing() || window.getWidth() < 1 || window.getHeight() < 1) {
        continue;
      }
      try {
        BufferedImage image = new BufferedImage(
            window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        // Painted white first because printAll may not cover every pixel of the opaque RGB image.
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        window.printAll(g);
        g.dispose();
        // Hidden or empty windows never advance the index. The file name is built before the
        // write, so a failed write still uses up its index.
        ImageIO.write(image, "png", new File(directory, "client-window-" + index++ + ".png"));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public static void main(String[] args) throws Exception {
    boolean admin = false;
    boolean master = false;
    // --admin and --master count wherever they appear.
    for (int i = 0; i < args.length; i++) {
      if ("--admin".equals(args[i])) admin = true;
      if ("--master".equals(args[i])) master = true;
    }
    final DigiChatLauncher launcher = new DigiChatLauncher(admin, master);
    EventQueue.invokeLater(new Runnable() {
      @Override public void run() {
        try {
          launcher.open();
        } catch (Exception e) {
          e.printStackTrace();
          JOptionPane.showMessageDialog(null, e.toString(),
              "DigiChat", JOptionPane.ERROR_MESSAGE);
          System.exit(1);
        }
      }
    });
    // Capture mode needs "--capture" as the first argument and the output directory as the second.
    if (args.length >= 2 && "--capture".equals(args[0])) {
      final File directory = new File(args[1]);
      new Timer(true).schedule(new TimerTask() {
        @Override public void run() {
          EventQueue.invokeLater(new Runnable() {
            @Override public void run() { capture(directory); }
          });
        }
      }, 8000, 8000);
      // Runs once after 12 s. It prints up to ten frames for each thread with a default "Thread-"
      // name, then the component font tree on the event thread.
      new Timer(true).schedule(new TimerTask() {
        @Override public void run() {
          for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (!entry.getKey().getName().startsWith("Thread-")) continue;
            System.out.println("Client thread: " + entry.getKey().getName() +
                " " + entry.getKey().getState());
            for (int i = 0; i < Math.min(10, entry.getValue().length); i++) {
              System.out.println("  " + entry.getValue()[i]);
            }
          }
          EventQueue.invokeLater(new Runnable() {
            @Override public void run() { describe(launcher.applet); }
          });
        }
      }, 12000);
    }
    // Only takes effect with exactly three arguments, that is, alongside capture mode, and submits
    // the login once after 5 s.
    if (args.length == 3 && "--test-login".equals(args[2])) {
      new Timer(true).schedule(new TimerTask() {
        @Override public void run() {
          EventQueue.invokeLater(new Runnable() {
            @Override public void run() { testLogin(launcher.applet); }
          });
        }
      }, 5000);
    }
  }

  @Override public boolean isActive() { return active; }
  @Override public URL getDocumentBase() { return documentBase; }
  @Override public URL getCodeBase() { return codeBase; }
  /**
   * Locale.ENGLISH keeps locale-specific case rules, such as Turkish dotted and dotless i, from
   * changing the key.
   */
  @Override public String getParameter(String name) { return parameters.get(name.toLowerCase(Locale.ENGLISH)); }
  @Override public AppletContext getAppletContext() { return this; }
  /**
   * Adds the frame insets so the content area gets the requested size. For example, a width of 325
   * with 8-pixel left and right insets gives a frame width of 341.
   */
  @Override public void appletResize(int width, int height) {
    frame.setSize(width + frame.getInsets().left + frame.getInsets().right,
        height + frame.getInsets().top + frame.getInsets().bottom);
  }

  /** Maps a URL under the document base to an existing file inside the local "assets" directory, or null. */
  private File localAsset(URL url) {
    String requested = url.getPath();
    String root = documentBase.getPath();
    // The host and path prefix must both match, but the protocol and port are not compared. For
    // example, with root /DigiChat/, /DigiChat/img/a.gif maps to assets/img/a.gif.
    if (!requested.startsWith(root) || !url.getHost().equals(documentBase.getHost())) {
      return null;
    }
    String relative = requested.substring(root.length());
    try {
      File assets = new File("assets").getCanonicalFile();
      File file = new File(assets, relative).getCanonicalFile();
      // Comparing canonical paths rejects ".." paths that resolve outside assets, and the
      // separator suffix rejects a sibling folder such as "assets2".
      return file.getPath().startsWith(assets.getPath() + File.separator) &&
          file.isFile() ? file : null;
    } catch (IOException e) {
      return null;
    }
  }

  @Override public AudioClip getAudioClip(URL url) {
    File local = localAsset(url);
    // Falls back to the remote URL when there is no local copy, and any exception yields null.
    try { return Applet.newAudioClip(local == null ? url : local.toURI().toURL()); }
    catch (Exception e) { return null; }
  }

  /**
   * synchronized guards the cache map against concurrent callers.
   */
  @Override public synchronized Image getImage(URL url) {
    String key = url.toExternalForm();
    Image image = cachedImages.get(key);
    if (image != null) return image;
    File local = localAsset(url);
    if (local != null) {
      image = Toolkit.getDefaultToolkit().getImage(local.getPath());
    } else {
      try {
        // The 4 s timeouts bound both connecting and reading. The body is read fully into memory
        // and the stream closed before createImage runs.
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(4000);
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
          byte[] buffer = new byte[8192];
          int count;
          while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        } finally { in.close(); }
        image = Toolkit.getDefaultToolkit().createImage(out.toByteArray());
      } catch (IOException e) {
        // The failure becomes a transparent 1x1 image, which is cached like a real one.
        image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
      }
    }
    cachedImages.put(key, image);
    return image;
  }
  @Override public Applet getApplet(String name) { return applet; }
  @Override public Enumeration<Applet> getApplets() {
    return Collections.enumeration(Collections.singletonList(applet));
  }
  @Override public void showDocument(URL url) { showDocument(url, "_blank"); }
  /**
   * The target is ignored, and nothing happens when desktop browsing is unsupported.
   */
  @Override public void showDocument(URL url, String target) {
    try { if (Desktop.isDesktopSupported()) Desktop.getDesktop().browse(url.toURI()); }
    catch (Exception e) { e.printStackTrace(); }
  }
  @Override public void showStatus(String status) { System.out.println("DigiChat: " + status); }
  @Override public void setStream(String key, InputStream stream) throws IOException { streams.put(key, stream); }
  @Override public InputStream getStream(String key) { return streams.get(key); }
  @Override public Iterator<String> getStreamKeys() { return streams.keySet().iterator(); }

  /**
   * A new object is returned on each call. eval answers only the page-URL expressions, returning
   * the document base, and call forwards only eval. Every other script access throws JSException.
   */
  @Override public JSObject getJSObject() {
    return new JSObject() {
      @Override public Object call(String method, Object[] args) {
        if ("eval".equals(method) && args.length > 0) {
          return eval(String.valueOf(args[0]));
        }
        throw new JSException("This script needs a browser.");
      }
      @Override public Object eval(String expression) {
        if ("location.href".equals(expression) ||
            "window.location.href".equals(expression)) {
          System.out.println("Desktop page URL supplied for login.");
          return getDocumentBase().toExternalForm();
        }
        throw new JSException("This script needs a browser.");
      }
      @Override public Object getMember(String name) { throw new JSException("This script needs a browser."); }
      @Override public void setMember(String name, Object value) { throw new JSException("This script needs a browser."); }
      @Override public void removeMember(String name) { throw new JSException("This script needs a browser."); }
      @Override public Object getSlot(int index) { throw new JSException("This script needs a browser."); }
      @Override public void setSlot(int index, Object value) { throw new JSException("This script needs a browser."); }
    };
  }
}
