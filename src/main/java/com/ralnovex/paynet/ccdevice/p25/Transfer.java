/*
 * Bridges device responses and outgoing print data to Frame. getResponseData decodes a received
 * buffer, strips the leading B_SOF and trailing B_EOF when present, checks the body with
 * Frame.validData and returns its payload, which the parse methods turn into strings.
 * createSendData builds a print frame, by default prefixed with control bytes that depend on
 * DataModel.fontSize, and returns it encoded and framed for sending.
 */
package com.ralnovex.paynet.ccdevice.p25;

public class Transfer {

    public static final char MIN_DOUBLE_CHARACTER = 0x2000;
    
    /**
     * Besides returning the payload as text, stores a hex form of it in DataModel.trackData;
     * nothing is stored when validation fails.
     */
    public static String parseMSRData(byte[] data) {
        String ret = null;
        byte[] msrdata = getResponseData(data);
        if (msrdata != null) {
            ret = new String(msrdata, 0, msrdata.length);            
            DataModel.trackData = ByteConvert.buf2String("trackHex=", msrdata, true);
        }

        return ret;
    }

    public static String parsePrinterInfo(byte[] data) {
        String ret = null;
        byte[] printerInfo = getResponseData(data);
        if (printerInfo != null) {
            ret = new String(printerInfo, 0, printerInfo.length);
        }

        return ret;
    }

    public static byte[] createSendData(byte[] esc, String sMessageID, int len, String sData) {
        return createSendData(esc, sMessageID, len, sData, true);
    }

    /**
     * A null esc is replaced by generateEsc only when genIfNull is true; otherwise the frame
     * carries no prefix. Returns null when the command name produces no frame.
     */
    public static byte[] createSendData(byte[] esc, String sMessageID, int len, String sData, boolean genIfNull) {
        Frame frame = Frame.generateEscFrame(esc == null && genIfNull ? generateEsc() : esc, sMessageID, len, sData);

        if (frame == null) {
            return null;
        }   

        return Frame.encode(frame.toByteArray(), 0, frame.toByteArray().length);
    }
   
    /**
     * Builds a fixed 12-byte prefix in which only bytes 5, 8 and 11 depend on DataModel.fontSize;
     * a font size outside 0 to 5 leaves byte 5 at 0.
     */
    public static byte[] generateEsc() {
        byte[] retVal = new byte[12];
        retVal[0] = 27;
        retVal[1] = 75;
        retVal[2] = 49;
        retVal[3] = 27;
        retVal[4] = 33;              
        switch (DataModel.fontSize) {
            case 0:
                retVal[5] = 1;
                break;
            case 1:
                retVal[5] = 0x00;
                break;
            case 2:
                retVal[5] = 25;
                break;
            case 3:
                retVal[5] = 24;
                break;
            case 4:
                retVal[5] = 65;
                break;
            case 5:
                retVal[5] = 0x00;
                break;
            default:
                break;
        }
        retVal[6] = 27;
        retVal[7] = 45;
        if (DataModel.fontSize == 4)
            retVal[8] = 1;
        else
            retVal[8] = 0;
        if (DataModel.fontSize == 5) {
            retVal[9] = 29;
            retVal[10] = 66;
            retVal[11] = 1;
        } else {
            retVal[9] = 29;
            retVal[10] = 66;
            retVal[11] = 0;
        }
        return retVal;
    }

    public static byte[] getResponseData(byte[] buffer) {
        Frame frame = new Frame();              
        int offset = 0;
        // decode overwrites the start of buffer itself, so the caller's array is changed.
        byte[] data = Frame.decode(buffer, 0, buffer.length);
        int len = data.length;        
        if (data[0] == Frame.B_SOF){
            len--;
            offset = 1;
        }
        // After a leading B_SOF the range starts at 1 and is one byte shorter, so this checks the
        // last byte of the remaining range for B_EOF.
        if (data[offset + len - 1] == Frame.B_EOF)
            len--;
        byte[] temp = new byte[len];        
        System.arraycopy(data, offset, temp, 0, temp.length);
        boolean valid = frame.validData(temp , 0, temp.length);        
        byte[] result;
        if(valid) {
            System.out.println("ret is true");
            result = frame.getData();
        }
        else {
            System.out.println("ret is false");
            result = null;
        }       

        return result;
    }

    /**
     * 取得一个字符串实际要占用的宽度（汉字占2个宽度，ASCII 1个宽度）.
     * 
     * @param str 字符串
     * @return 字符串宽度
     */
    public static int stringDisplayLength(String str) {
        // Each char above 0x2000 counts twice, e.g. "a中" gives 1 + 1 + 1 = 3.
        int len = str.length();
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) > MIN_DOUBLE_CHARACTER) {
                len++;
            }
        }
        return len;
    }
}
