// Stand-in for the MMAPI RateControl interface, which MicroEmulator lacks (its players never return one).
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control
{
  int setRate(int millirate);

  int getRate();

  int getMinRate();

  int getMaxRate();
}
