package javay.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

// The project's base class of CMIDlet: a plain MIDlet, of which nothing calls a member.
public abstract class MIDhack extends MIDlet
{
}
