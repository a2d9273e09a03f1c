// Stand-in for com.diginet.digichat.client.DigiChatApplet of the chat service's Client.jar, which
// can't be had here. It is no chat client: it shows a logo and a login form and, like an applet,
// reaches the launcher only through the Applet API. There is no server and no network code.
package com.diginet.digichat.client;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import sun.plugin.javascript.JSContext;

/** The guest applet: a logo and a login form that opens a room window. */
public class DigiChatApplet extends Applet {
  private Image logo;

  @Override public void init() {
    setBackground(new Color(Integer.parseInt(getParameter("background"), 16)));
    setForeground(new Color(Integer.parseInt(getParameter("textcolor"), 16)));
    resize(Integer.parseInt(getParameter("width")), Integer.parseInt(getParameter("height")));
    logo = getImage(getDocumentBase(), "images/logo.gif");
    final TextField nickname = new TextField(10);
    TextField password = new TextField(10);
    password.setEchoChar('*');
    Button login = new Button("Login");
    login.addActionListener(new ActionListener() {
      @Override public void actionPerformed(ActionEvent event) { login(nickname.getText()); }
    });
    Panel form = new Panel();
    form.add(nickname);
    form.add(password);
    form.add(login);
    setLayout(new BorderLayout());
    add(form, BorderLayout.SOUTH);
  }

  private void login(String nickname) {
    // An empty nickname only asks for one.
    if (nickname.isEmpty()) {
      showStatus("Please enter a nickname.");
      return;
    }
    Object location = ((JSContext) getAppletContext()).getJSObject().eval("location.href");
    showStatus("Logging in " + nickname + " to site " + getParameter("siteid") + " on ports " +
        getParameter("ports") + " from " + location);
    final Frame room = new Frame(getDocumentBase().getHost() + ": " + nickname);
    room.addWindowListener(new WindowAdapter() {
      @Override public void windowClosing(WindowEvent event) { room.dispose(); }
    });
    room.setSize(320, 200);
    room.setVisible(true);
  }

  @Override public void paint(Graphics g) {
    g.drawImage(logo, 10, 10, this);
  }
}
