/*
 * Wraps the ID TECH uniMag reader SDK for card swipes. The constructor creates the reader,
 * registers for its messages, copies the bundled XML configuration into private storage and loads
 * it. The connected flag follows the SDK's connect and disconnect callbacks. beginSwipe works only
 * while connected; it stores the listener and starts a swipe. The next card-data, timeout or
 * failure message clears inSwipe and calls that listener. cancelSwipe clears the swipe state
 * without notifying the listener.
 */
package com.ralnovex.paynet.util;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;

import com.ralnovex.paynet.CCSwipe;
import com.ralnovex.paynet.PaynetApplication;
import com.ralnovex.paynet.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UnimagDeviceHandler implements uniMagReaderMsg {

  /**
   * Name of the private copy of the bundled reader configuration; getFileFromRaw writes it, and
   * the constructor points the reader at it.
   */
  private static final String UNIMAG_CONFIG_FILE = "idt_unimagcfg_default.xml";
  private uniMagReader reader = null;
  private boolean connected  = false;
  /**
   * True from beginSwipe until the first card-data, timeout or failure message, or until
   * cancelSwipe. Callbacks that find it false are ignored, so each swipe produces at most one
   * listener call.
   */
  private boolean inSwipe = false;
  private PaynetApplication application = null;

  private UnimagSwipeListener swipeListener = null;

  public UnimagDeviceHandler(PaynetApplication application) {

    this.application = application;
    reader = new uniMagReader(this, application);
    reader.setVerboseLoggingEnable(false);
    reader.registerListen();

    // getFileFromRaw returns null if copying failed, and isFileExist treats null as missing, so in
    // that case the reader gets a null path.
    String fileNameWithPath  = getFileFromRaw();
    final boolean override     = true;

    if(isFileExist(fileNameWithPath) == false)
    {
      fileNameWithPath = null;
    }

    reader.setXMLFileNameWithPath(fileNameWithPath);
    reader.loadingConfigurationXMLFile(override);
  }

  private boolean isFileExist(String path) {
    boolean exist     = false;
    if(path != null)
    {
      File file       = new File(path);
      if(file.exists()== true)
      {
        exist           = true;
      }
    }
    return exist;
  }

  // Copies the bundled reader configuration into app storage and returns its full path
  private String getFileFromRaw()
  {
    String result = null;
    try
    {
      InputStream in            = application.getResources().openRawResource(R.raw.idt_unimagcfg_default);
      int length                = in.available();
      byte[] buffer             = new byte[length];
      in.read(buffer);
      in.close();

      // Deleting first means each construction replaces the stored copy with the bundled one.
      application.deleteFile(UNIMAG_CONFIG_FILE);
      FileOutputStream  fout    = application.openFileOutput(UNIMAG_CONFIG_FILE, Context.MODE_PRIVATE);
      fout.write(buffer);
      fout.close();

      File fileDir                = application.getFilesDir();
      // Joining the parent and the name rebuilds the same directory that getFilesDir names; the
      // config file name is then appended to it.
      String fileNameWithPath  = fileDir.getParent()+File.separator+fileDir.getName();
      fileNameWithPath         = fileNameWithPath+File.separator+UNIMAG_CONFIG_FILE;
      result                   = fileNameWithPath;

    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    return result;
  }


  public void cancelSwipe() 
  {
    // State is cleared before the reader stops, so card data or a timeout that arrives afterwards
    // is ignored and the old listener is not called.
    inSwipe = false;
    swipeListener = null;
    if(isConnected())
    {

    	reader.stopSwipeCard();
    }
  }


	
	public boolean beginSwipe(UnimagSwipeListener listener) {
		boolean started = true;
		// Only onReceiveMsgConnected sets connected, so this returns false, without storing the
		// listener, until the reader reports a connection.
		if(!isConnected())
		{

			started = false;
		}
		else
		{
			inSwipe = true;
			swipeListener = listener;
			reader.startSwipeCard();
		}
		return started;
	}


	public void disconnect() {
    if(isConnected())
    {
    	cancelSwipe();
    	// Message delivery from the reader stops here; this happens only while connected.
    	reader.unregisterListen();
    	connected = false;
    }
  }

	public boolean isConnected() {
		return connected; 
	}

  public void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData) {
    if(inSwipe)
    {
      inSwipe = false;

          // Only bit 0x04 of the flag is tested: when it is clear, the data is parsed; when it is
          // set, a device error is reported.
          byte trackFlag = (byte) (flagOfCardData & 0x04);
          if (trackFlag == 0x00)
          {

            try
            {
              String ret = CCSwipe.convertRawToBB(new String(cardData));
              // A failure in convertRawToBB or in CCSwipe parsing becomes a retry message that
              // keeps the original exception as its cause.
              swipeListener.onUnimagDataReceived(new CCSwipe(ret));
            }catch(Exception ex)
            {
              swipeListener.onUnimagError(new Exception("Please Swipe again. Card Read Error. Possible Scratched Card.\n\n"+ex.getMessage(), ex));
            }
            swipeListener = null;
            

          }
          else
          {
            swipeListener.onUnimagError(new Exception("Device exception.  Plesae try again"));

          }
    }
  }

  public void onReceiveMsgConnected() {
    if(!connected)
    {

      // The connection state comes only from this callback and onReceiveMsgDisconnected.
      connected = true;
    }
  }

  public void onReceiveMsgDisconnected() {

    if(connected)
    {

      connected = false;
    }
  }

  public void onReceiveMsgFailureInfo(int index, String strMessage) {
	  // Failures reach the swipe listener exactly like a timeout; index and strMessage are not
	  // passed on.
	  onReceiveMsgTimeout(strMessage);
	  
	 
  }

  public void onReceiveMsgSDCardDFailed(String message) 
  {


  }

  public void onReceiveMsgTimeout(String message) {

    if(inSwipe)
    {
      inSwipe = false;
      
      swipeListener.onUnimagError(new Exception("Swipe Card timeout."));
      swipeListener = null;
      
    }

  }

  @Override
  public void onReceiveMsgToConnect() {


  }

  @Override
  public void onReceiveMsgToSwipeCard() {


  }

  @Override
  public boolean getUserGrant(int type, String strMessage) {

    // Every request the SDK makes for user permission is granted without asking.
    return true;
  }

  @Override
  public void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn) {

  }

  @Override
  public void onReceiveMsgAutoConfigProgress(int progressValue) {

  }

  @Override
  public void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName) {

  }

  @Override
  public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile) {

  }

  @Override
  public void onReceiveMsgProcessingCardData() {

  }

  @Override
  public void onReceiveMsgToCalibrateReader() {

  }

  public static interface UnimagSwipeListener
  {
    public void onUnimagDataReceived(CCSwipe cc);
    public void onUnimagError(Exception ex);
  }
}
