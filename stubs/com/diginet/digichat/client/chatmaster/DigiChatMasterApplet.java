// Stand-in for com.diginet.digichat.client.chatmaster.DigiChatMasterApplet of the chat service's
// ChatMaster.jar, which can't be had here. The launcher calls nothing more on it than on the guest
// applet, so it adds nothing.
package com.diginet.digichat.client.chatmaster;

import com.diginet.digichat.client.DigiChatApplet;

/** The ChatMaster and Admin applet. */
public class DigiChatMasterApplet extends DigiChatApplet {
}
