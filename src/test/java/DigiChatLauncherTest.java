/*
 * Tests the launcher in two ways. In-process tests use one launcher built through its private
 * constructor and opened on the event thread, after settings and a font are written into the
 * working directory. Other tests start a second JVM whose main class is this one: its main runs
 * the launcher, waits the -Dclose milliseconds, prints each showing window and then closes them
 * all. The parent searches that combined output, which ends in "exit=N". The guest run started
 * once in open is shared by several tests, which only read its output, so open must finish before
 * any test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The launcher's jobs. Runs in target/ (see pom.xml) against a launcher opened in this process;
 * starts with other files or roles, or that exit, run main in a separate process.
 */
class DigiChatLauncherTest {
  /**
   * siteid and ports come back unchanged from getParameter. The assets address points at port 1 on
   * the loopback host, where downloads are expected to fail, as the image test relies on.
   */
  private static final String SETTINGS = "siteid=7\nports=1 2\nassets=http://127.0.0.1:1/DigiChat\n";
  /**
   * Resolved against the starting directory once, so copies into child temp directories still find
   * the file.
   */
  private static final Path FONT = Path.of("../fonts/Arial.ttf").toAbsolutePath();
  /**
   * The leading space and trailing newline match main's "Window: title class" line, so only a
   * whole class name matches.
   */
  private static final String MASTER = " com.diginet.digichat.client.chatmaster.DigiChatMasterApplet\n";
  /**
   * Shared by the in-process tests and opened once in open; the tests change its streams and
   * images, so its state carries between them.
   */
  private static DigiChatLauncher launcher;
  private static Path guestDir;
  private static String guest;

  /**
   * Settings and font are written before the launcher is built and opened, since a launcher
   * started without either exits before showing a window.
   */
  @BeforeAll static void open() throws Exception {
    Files.writeString(Path.of("connection.properties"), SETTINGS);
    Files.createDirectories(Path.of("fonts"));
    Files.copy(FONT, Path.of("fonts/Arial.ttf"), StandardCopyOption.REPLACE_EXISTING);
    launcher = create(false, false);
    // open is private, so it is reached through call, and invokeAndWait makes it finish on the
    // event thread before any test runs.
    EventQueue.invokeAndWait(() -> call("open", launcher));
    // The README's guest start with capture and test login, closed after the 12 s dump.
    guestDir = Files.createTempDirectory("guest");
    Files.createDirectories(guestDir.resolve("assets/images"));
    // A real 9 by 9 GIF, so the guest applet's images/logo.gif has a decodable file behind it.
    ImageIO.write(new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB), "gif",
        guestDir.resolve("assets/images/logo.gif").toFile());
    // 12500 ms keeps the child alive just past the 12 s dump before main closes its windows.
    guest = run(guestDir, "role=guest\nassets=http://samplehost.example/DigiChat\n", true,
        System.getProperty("java.class.path"), 12500, "--capture", "cap", "--test-login");
  }

  /** Runs the launcher's main, then lists the showing windows and closes them. */
  public static void main(String[] args) throws Exception {
    // Runs in the child JVM, whose working directory holds the settings and font that run wrote.
    DigiChatLauncher.main(args);
    // A thread with a default "Thread-N" name, for the capture's dump.
    new Thread(() -> { try { Thread.sleep(30000); } catch (InterruptedException e) { } }).start();
    // The close property is always set by run; without it, unboxing the null Long would throw.
    Thread.sleep(Long.getLong("close"));
    EventQueue.invokeAndWait(() -> {
      List<Window> showing = new ArrayList<Window>();
      for (Window w : Window.getWindows()) {
        if (!w.isShowing()) continue;
        showing.add(w);
        // Each showing window is printed as a Frame, or otherwise as a Dialog, plus the class of
        // its first child when it has one, e.g. "Window: DigiChat Admin
        // com.diginet.digichat.client.chatmaster.DigiChatMasterApplet".
        System.out.println("Window: " + (w instanceof Frame ? ((Frame) w).getTitle()
            : ((Dialog) w).getTitle()) + (w.getComponentCount() > 0
            ? " " + w.getComponent(0).getClass().getName() : ""));
      }
      // Closing happens only after every line is printed, so the printed list reflects all windows
      // that were showing at the close time.
      for (Window w : showing) w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
    });
  }

  /**
   * Null settings leave the settings file out and false leaves the font out, which is how the
   * failure tests build their cases.
   */
  private static String run(Path dir, String settings, boolean font, String classPath, long close,
      String... args) throws Exception {
    if (settings != null) Files.writeString(dir.resolve("connection.properties"), settings);
    if (font) Files.copy(FONT, Files.createDirectories(dir.resolve("fonts")).resolve("Arial.ttf"));
    // Uses the same Java installation as the tests and passes the close delay as a system property
    // for main.
    List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"),
        "bin", "java").toString(), "-Dclose=" + close, "-cp", classPath, "DigiChatLauncherTest"));
    command.addAll(Arrays.asList(args));
    // stderr is merged into stdout so stack traces such as ClassNotFoundException appear in the
    // returned text.
    Process process = new ProcessBuilder(command).directory(dir.toFile())
        .redirectErrorStream(true).start();
    // readAllBytes blocks until the child closes its output, and only then is the exit code read
    // and appended.
    return new String(process.getInputStream().readAllBytes()) + "exit=" + process.waitFor();
  }

  /**
   * Each call gets a fresh temporary directory, the current class path and a 3 s close.
   */
  private static String run(String settings, boolean font, String... args) throws Exception {
    return run(Files.createTempDirectory("launcher"), settings, font,
        System.getProperty("java.class.path"), 3000, args);
  }

  /**
   * The two flags are admin and master, in that order, matching the roles checked in the parameter
   * test.
   */
  private static DigiChatLauncher create(boolean admin, boolean master) throws Exception {
    Constructor<DigiChatLauncher> constructor =
        DigiChatLauncher.class.getDeclaredConstructor(boolean.class, boolean.class);
    constructor.setAccessible(true);
    return constructor.newInstance(admin, master);
  }

  /** Calls a private method of the launcher by name. */
  private static void call(String name, Object target, Object... args) {
    try {
      for (Method method : DigiChatLauncher.class.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterCount() == args.length) {
          method.setAccessible(true);
          method.invoke(target, args);
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Test void startsAsGuest() {
    assertTrue(guest.contains("Arabic font loaded: DejaVu Sans, glyph supported: true"), guest);
    assertTrue(guest.contains("Original DigiChat applet started."), guest);
    assertTrue(guest.contains("Window: DigiChat com.diginet.digichat.client.DigiChatApplet\n"), guest);
  }

  @Test void startsAsMasterWithTheFlag() throws Exception {
    // Only the --master flag picks the role here, since the settings name none.
    String out = run("assets=http://127.0.0.1:1/\n", true, "--master");
    assertTrue(out.contains("Window: DigiChat ChatMaster" + MASTER), out);
  }

  @Test void startsAsAdminFromTheRole() throws Exception {
    String out = run("role=admin\nassets=http://127.0.0.1:1/\n", true);
    assertTrue(out.contains("Window: DigiChat Admin" + MASTER), out);
  }

  @Test void parametersFollowTheRoleInAnyCase() throws Exception {
    // Keys match in any letter case, and archive falls back to Client.jar for the guest role.
    assertEquals("7", launcher.getParameter("SiteID"));
    assertEquals("1 2", launcher.getParameter("PORTS"));
    assertEquals("Client.jar", launcher.getParameter("Archive"));
    DigiChatLauncher master = create(false, true);
    assertEquals("7", master.getParameter("siteid"));
    assertEquals("ChatMaster", master.getParameter("name"));
    assertEquals("ChatMaster.cab", master.getParameter("cabbase"));
    // Admin implies master and forces siteid 0.
    DigiChatLauncher admin = create(true, false);
    assertEquals("0", admin.getParameter("siteid"));
    assertEquals("Admin", admin.getParameter("name"));
    assertEquals("ChatMaster.jar", admin.getParameter("archive"));
  }

  @Test void basesResizeAndApplets() throws Exception {
    // The document base is the assets address plus a slash, and the code base adds DigiClasses/.
    assertEquals("http://127.0.0.1:1/DigiChat/", launcher.getDocumentBase().toString());
    assertEquals("http://127.0.0.1:1/DigiChat/DigiClasses/", launcher.getCodeBase().toString());
    // Any name returns the one applet, the same object that getApplets enumerates first.
    Applet applet = launcher.getApplet("any");
    assertSame(applet, launcher.getApplets().nextElement());
    EventQueue.invokeAndWait(() -> {
      launcher.appletResize(300, 120);
      // validate lays the parent out, so the new 300 by 120 size reaches the applet.
      applet.getParent().validate();
    });
    assertEquals(300, applet.getWidth());
    assertEquals(120, applet.getHeight());
  }

  @Test void servesOnlyTheAssetsFolderAndCachesImages() throws Exception {
    Files.createDirectories(Path.of("assets/images"));
    Files.createDirectories(Path.of("assets2"));
    Files.writeString(Path.of("assets/images/a.gif"), "GIF");
    Files.writeString(Path.of("assets2/a.gif"), "GIF");
    Path link = Path.of("assets/out");
    Files.deleteIfExists(link);
    // assets/out is a symbolic link leading outside the assets folder.
    Files.createSymbolicLink(link, Path.of("assets2").toAbsolutePath());
    // A file inside assets comes back as a toolkit image rather than a BufferedImage.
    assertFalse(launcher.getImage(new URL("http://127.0.0.1:1/DigiChat/images/a.gif"))
        instanceof BufferedImage);
    // Each case leaves the allowed path: a dot-dot escape, the symbolic link, and a different host
    // name for the same address.
    for (String url : new String[] {"http://127.0.0.1:1/DigiChat/images/../../assets2/a.gif",
        "http://127.0.0.1:1/DigiChat/out/a.gif", "http://localhost:1/DigiChat/images/a.gif"}) {
      // Not served from disk, and the download from the closed port fails.
      Image image = launcher.getImage(new URL(url));
      assertEquals(1, image.getWidth(null), url);
      // A second request returns the same 1-pixel image, so failed downloads are cached as well.
      assertSame(image, launcher.getImage(new URL(url)));
    }
  }

  @Test void statusAndStreams() throws Exception {
    assertTrue(guest.contains("DigiChat: Logging in testuser"), guest);
    launcher.setStream("k", new ByteArrayInputStream(new byte[1]));
    // The second stream under the same key replaces the first, so available reports 2.
    launcher.setStream("k", new ByteArrayInputStream(new byte[2]));
    assertEquals(2, launcher.getStream("k").available());
    assertEquals("k", launcher.getStreamKeys().next());
  }

  @Test void pageScriptAnswersOnlyTheLocation() {
    assertTrue(guest.contains("Desktop page URL supplied for login."), guest);
    JSObject page = launcher.getJSObject();
    assertEquals("http://127.0.0.1:1/DigiChat/",
        page.call("eval", new Object[] {"window.location.href"}));
    assertThrows(JSException.class, () -> page.eval("document.cookie"));
    assertThrows(JSException.class, () -> page.call("alert", new Object[] {"location.href"}));
  }

  @Test void swapsOnlyFontsWithoutArabic() throws Exception {
    Font arabic = Font.createFont(Font.TRUETYPE_FONT, FONT.toFile());
    Font kept = arabic.deriveFont(Font.ITALIC, 11);
    Panel panel = new Panel();
    panel.setFont(new Font("Dialog", Font.BOLD, 20) {
      // The base font cannot show characters from U+0600 on, the start of the Arabic block, so it
      // should be swapped.
      @Override public boolean canDisplay(char c) { return c < '\u0600'; }
    });
    Button child = new Button();
    child.setFont(kept);
    panel.add(child);
    // Static, so the target is null; the Arabic font takes the panel font's style 1 (bold) and
    // size 20.
    call("useArabicFonts", null, panel, arabic);
    assertEquals(arabic.getFontName(), panel.getFont().getFontName());
    assertEquals(Font.BOLD, panel.getFont().getStyle());
    assertEquals(20, panel.getFont().getSize());
    // The child's font is left as the same instance, since it can already show Arabic.
    assertSame(kept, child.getFont());
  }

  @Test void renamesBrandedTitles() throws Exception {
    assertTrue(guest.contains("Window: DigiChat: testuser\n"), guest);
    // Host names and "DIGICAFE" at the start of a title become DigiChat, in any case.
    // "samplehostess" is left alone because the name runs on, and "chathost: a" because the bare
    // chathost is not replaced.
    String[] titles = {"samplehost.example: a", "SampleHost", "chathost.example-b", "DIGICAFE c",
        "samplehostess", "chathost: a", "My digichat"};
    String[] renamed = {"DigiChat: a", "DigiChat", "DigiChat-b", "DigiChat c",
        "samplehostess", "chathost: a", "My digichat"};
    List<Frame> frames = new ArrayList<Frame>();
    for (String title : titles) frames.add(new Frame(title));
    // Renaming is expected within 1.5 s of the frames being built, not at construction.
    Thread.sleep(1500);
    for (int i = 0; i < titles.length; i++) {
      assertEquals(renamed[i], frames.get(i).getTitle());
      frames.get(i).dispose();
    }
  }

  @Test void capturesShowingWindowsAndDumps() throws Exception {
    assertTrue(Files.isRegularFile(guestDir.resolve("cap/client-window-1.png")));
    assertTrue(guest.contains("Client thread: Thread-"), guest);
    assertTrue(guest.contains("UI component: java.awt.TextField, font: DejaVu Sans"), guest);
    Frame hidden = new Frame();
    hidden.setSize(50, 50);
    File directory = Files.createTempDirectory("capture").toFile();
    int[] showing = new int[1];
    EventQueue.invokeAndWait(() -> {
      // Counted and captured on the event thread, so the set of showing windows does not change
      // between the two steps.
      for (Window w : Window.getWindows()) if (w.isShowing()) showing[0]++;
      DigiChatLauncher.capture(directory);
    });
    hidden.dispose();
    // The never-shown frame adds no file, so the files match the showing count.
    assertEquals(showing[0], directory.list().length);
  }

  @Test void testLoginFillsPlainFieldsAndFiresLastButtons() throws Exception {
    assertTrue(guest.contains("Logging in testuser to site 1000 on ports 19814 from "
        + "http://samplehost.example/DigiChat/"), guest);
    Panel form = new Panel();
    Panel inner = new Panel();
    TextField plain = new TextField();
    TextField password = new TextField();
    password.setEchoChar('*');
    List<String> fired = new ArrayList<String>();
    for (String label : new String[] {"first", "last", "inner"}) {
      Button button = new Button(label);
      button.addActionListener(event -> fired.add(event.getActionCommand()));
      (label.equals("inner") ? inner : form).add(button);
    }
    form.add(plain);
    form.add(password);
    form.add(inner);
    // Plain fields get testuser, and the field with an echo character stays empty.
    call("testLogin", null, form);
    assertEquals("testuser", plain.getText());
    assertEquals("", password.getText());
    // The last button of each container fires, innermost first, so "first" never fires.
    assertEquals(List.of("inner", "last"), fired);
  }

  @Test void closingExitsWithZero() {
    // The guest child is closed by main's closing events and is expected to exit with 0.
    assertTrue(guest.endsWith("exit=0"), guest);
  }

  @Test void failsBeforeAnyWindowWithoutSettingsOrFont() throws Exception {
    String noSettings = run(null, true);
    // The missing settings file is reported by name; the missing font leaves no such hint but
    // fails the same way.
    assertTrue(noSettings.contains("FileNotFoundException: connection.properties"), noSettings);
    String noFont = run(SETTINGS, false);
    for (String out : new String[] {noSettings, noFont}) {
      assertFalse(out.contains("Window:"), out);
      assertTrue(out.endsWith("exit=1"), out);
    }
  }

  @Test void missingAppletShowsErrorDialogAndExitsWithOne() throws Exception {
    // The launcher's classes without the applet stand-ins, then these tests.
    Path copy = Files.createTempDirectory("classes");
    Files.createDirectories(copy.resolve("sun/plugin/javascript"));
    // Only top-level classes and JSContext are copied, so the com.diginet applet classes cannot be
    // loaded.
    for (File file : new File("classes").listFiles()) {
      if (file.isFile()) Files.copy(file.toPath(), copy.resolve(file.getName()));
    }
    Files.copy(Path.of("classes/sun/plugin/javascript/JSContext.class"),
        copy.resolve("sun/plugin/javascript/JSContext.class"));
    String out = run(Files.createTempDirectory("launcher"), SETTINGS, true,
        copy + File.pathSeparator + new File("test-classes").getAbsolutePath(), 3000);
    assertTrue(out.contains("ClassNotFoundException: com.diginet.digichat.client.DigiChatApplet"), out);
    // The error appears in a Swing dialog, which main lists as a showing window before exit 1.
    assertTrue(out.contains("Window: DigiChat javax.swing.JRootPane"), out);
    assertTrue(out.endsWith("exit=1"), out);
  }
}
