/*
 * Stand-in for the UniMag audio-jack card reader SDK (IDTech.MSR), which cannot be had here: only
 * the members this app calls. No audio is decoded: the reader counts as connected while something
 * is plugged into the headset jack, and a card passed through it is given by passCard.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

/** What the reader reports to its app. */
public interface uniMagReaderMsg {
	void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);
	void onReceiveMsgConnected();
	void onReceiveMsgDisconnected();
	void onReceiveMsgFailureInfo(int index, String strMessage);
	void onReceiveMsgSDCardDFailed(String message);
	void onReceiveMsgTimeout(String message);
	void onReceiveMsgToConnect();
	void onReceiveMsgToSwipeCard();
	boolean getUserGrant(int type, String strMessage);
	void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn);
	void onReceiveMsgAutoConfigProgress(int progressValue);
	void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);
	void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);
	void onReceiveMsgProcessingCardData();
	void onReceiveMsgToCalibrateReader();
}
