/*
 * Stand-in for the UniMag audio-jack card reader SDK (IDTech.MSR), which cannot be had here: only
 * the members this app calls. No audio is decoded: the reader counts as connected while something
 * is plugged into the headset jack, and a card passed through it is given by passCard.
 */
package IDTech.MSR.XMLManager;

/** A phone's audio settings for the reader, as found by auto-configuration. */
public class StructConfigParameters {
}
