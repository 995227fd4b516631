// Stand-in for the MMAPI MIDIControl interface, which MicroEmulator lacks (its players never return one).
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control
{
  void setChannelVolume(int channel, int volume);
}
