/*
 * Builds and parses the byte frames exchanged with the device. Outgoing frames start from
 * generateFrame: print-type commands go through generatePrintDataFrame, storePrintData and
 * generateFromPrintData, which lay out a digit id, a four-digit length, the data and a two-byte
 * checksum, and storeData puts the type byte in front. encode then wraps the body in B_SOF/B_EOF
 * and escapes special bytes. Incoming bytes go the other way: decode collapses escape pairs, the
 * caller strips the framing bytes, and validData reads the type byte and fills the instance fields
 * for that type. Two static tables map command names to type bytes and back, and a static counter
 * supplies data ids.
 */
package com.ralnovex.paynet.ccdevice.p25;

import java.util.Hashtable;

/**
 * 通讯帧对象
 */

public class Frame {
    /**
     * 日志 信息
     */
    public static final String loginfo = "com.pnestec.client.model.Frame";
    /**
     * Width of the ASCII decimal length field in print-type frames; generateFromPrintData writes
     * it and checkPrintData reads it back with Integer.parseInt.
     */
    public static final int BYTES_OF_DATA_LENGTH = 4;
    public static final int FRAME_REQUEST = 1;
    public static final int FRAME_RESPONSE = 2;

    /**
     * Framing bytes: encode puts B_SOF first and B_EOF last, and any of B_SOF, B_EOF or B_TRANSFER
     * inside the body is sent as B_TRANSFER followed by the byte XORed with B_XOR.
     */
    public static final byte B_SOF = (byte) 0xc0;
    public static final byte B_EOF = (byte) 0xc1;
    public static final byte B_TRANSFER = (byte) 0x7d;
    public static final byte B_XOR = (byte) 0x20;

    public static final byte B_ENQ = (byte) 0x05;
    public static final byte B_ACK = (byte) 0x06;
    public static final byte B_NACK = (byte) 0x15;
    public static final byte B_ETX = (byte) 0x03;
    public static final byte B_EOT = (byte) 0x04;


    public static final byte FRAME_ENQ = (byte) 0x05;
    public static final byte FRAME_ACK = (byte) 0x06;
    public static final byte FRAME_NACK = (byte) 0x15;
    public static final byte FRAME_ETX = (byte) 0x03;
    public static final byte FRAME_EOT = (byte) 0x04;

    public static final byte FRAME_PRINT_DATA = (byte) 0x44;
    public static final byte FRAME_PRINT_DATA_MSR = (byte) 0x48;
    public static final byte FRAME_PRINT_DATA_IDLETIME = (byte) 0x55;
    public static final byte FRAME_PRINT_DATA_POWEROFFTIME = (byte) 0x56;
    public static final byte FRAME_SMARTCARD_READ = (byte) 0x4E;
    public static final byte FRAME_PIN = (byte) 0x4D;
    public static final byte FRAME_DL = (byte) 0x4C;
    public static final byte FRAME_RESPONSE_STATUS =(byte) 0x53;
    public static final byte FRAME_QUERY_STATUS = (byte) 0x51;
    public static final byte FRAME_GET_PRINTER_INFO =(byte) 0x9d;
    public static final byte FRAME_ENCRYPTED_MSR =(byte) 0x90;

    public static final byte NO_CRYPTO =(byte) 0x00;

    /**
     * Complete framed control commands; the single body byte needs no escaping, so these equal
     * what encode gives for that one byte.
     */
    public static final byte[] FRAME_ENQ_COMMAND = {B_SOF, B_ENQ, B_EOF};
    public static final byte[] FRAME_EOT_COMMAND = {B_SOF, B_EOT, B_EOF};
    public static final byte[] FRAME_ETX_COMMAND = {B_SOF, B_ETX, B_EOF};

    public static final int TYPE_LANGUAGE_ENGLISH = 0;
    public static final int TYPE_LANGUAGE_CHINESE = 1;
    public static final int TYPE_LANGUAGE_FRANCE = 0x0b;
    public static final int TYPE_LANGUAGE_GERMANY = 0x0c;
    public static final int TYPE_LANGUAGE_UK = 0x0d;
    public static final int TYPE_LANGUAGE_DENMARK2 = 0x0a;
    public static final int TYPE_LANGUAGE_DENMARK1 = 0x0e;
    public static final int TYPE_LANGUAGE_SWEDEN = 0x0f;
    public static final int TYPE_LANGUAGE_ITALY = 0x10;
    public static final int TYPE_LANGUAGE_NORWAY = 0x13;
    public static final int TYPE_LANGUAGE_SPAIN = 0x11;  
    public static final int TYPE_LANGUAGE_JAPAN = 0x12;

    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_IDLE_TIME = 3;
    public static final int TYPE_POWEROFF_TIME = 4;
    public static final int TYPE_ALIGN_LEFT = 5;
    public static final int TYPE_ALIGN_CENTER = 6;
    public static final int TYPE_ALIGN_RIGHT = 7;
    public static final int TYPE_ALIGN_FONTMULTIPLE = 8;

    /**
     * Command name to type byte, used by getFrameTypeByte when frames are built from names.
     */
    private static Hashtable htCmd = new Hashtable();
    static {
        htCmd.put("ACK", new Byte(FRAME_ACK));
        htCmd.put("NACK", new Byte(FRAME_NACK));
        htCmd.put("ENQ", new Byte(FRAME_ENQ));
        htCmd.put("D", new Byte(FRAME_PRINT_DATA));
        htCmd.put("U", new Byte(FRAME_PRINT_DATA_IDLETIME));
        htCmd.put("V", new Byte(FRAME_PRINT_DATA_POWEROFFTIME));
        htCmd.put("H", new Byte(FRAME_PRINT_DATA_MSR));
        htCmd.put("S", new Byte(FRAME_RESPONSE_STATUS));
        htCmd.put("Q", new Byte(FRAME_QUERY_STATUS));
        htCmd.put("EOT", new Byte(FRAME_EOT));
        htCmd.put("ETX", new Byte(FRAME_ETX));
        htCmd.put("DL", new Byte(FRAME_DL));
        htCmd.put("P", new Byte(FRAME_PIN));
        htCmd.put("SR", new Byte(FRAME_SMARTCARD_READ));
        htCmd.put("GetInfo", new Byte(FRAME_GET_PRINTER_INFO));
    }


    /**
     * Type byte to command name, used to label frames read back by validData and by
     * getFrameTypeString.
     */
    private static Hashtable htCmdStr = new Hashtable();
    static {
        htCmdStr.put(new Byte(FRAME_ACK), "ACK");
        htCmdStr.put(new Byte(FRAME_NACK), "NACK");
        htCmdStr.put(new Byte(FRAME_ENQ), "ENQ");
        htCmdStr.put(new Byte(FRAME_PRINT_DATA), "D");
        htCmdStr.put(new Byte(FRAME_RESPONSE_STATUS), "S");
        htCmdStr.put(new Byte(FRAME_PRINT_DATA_MSR), "H");
        htCmdStr.put(new Byte(FRAME_QUERY_STATUS), "Q");
        htCmdStr.put(new Byte(FRAME_EOT), "EOT");
        htCmdStr.put(new Byte(FRAME_ETX), "ETX");
        htCmdStr.put(new Byte(FRAME_DL), "DL");
        htCmdStr.put(new Byte(FRAME_PIN), "P");
        htCmdStr.put(new Byte(FRAME_SMARTCARD_READ), "SR");
        htCmdStr.put(new Byte(FRAME_GET_PRINTER_INFO), "GetInfo");
    }
    /**
     * First byte of the frame body; it selects how validData parses the rest.
     */
    private byte frameType;
    private String frameTypeName;
    /**
     * Whole unframed body including the type byte, set by the storeData overloads and, for
     * single-byte control frames, by validData.
     */
    private byte[] bufFrame;
    /**
     * Payload: the raw print data after checkPrintData, the bytes after the type byte for a status
     * response, or the generated id/length/data/checksum block after storePrintData.
     */
    private byte[] bufData;
    /**
     * FRAME_REQUEST or FRAME_RESPONSE; only read by toString.
     */
    private int frameMode;
    private byte dataID;
    private int dataLength;
    private byte[] checkSum;

    public Frame() {
    }

    public Frame(int frameType) {
        this.frameMode = frameType;
    }

    /**
     * Compares whole stored bodies byte for byte; bodies of different length are never equal.
     */
    public boolean equals(Frame frame) {
        boolean ret = false;

        if (bufFrame.length == frame.bufFrame.length) {
            ret = compareByteArray(bufFrame, 0, frame.bufFrame, 0, bufFrame.length);
        }
        return ret;
    }

    /**
     * Parses an unframed body already stripped of B_SOF and B_EOF; len counts the type byte. An
     * unknown type byte falls through the switch and returns false.
     */
    public boolean validData(byte[] buf, int offset, int len) {
        boolean ret = false;

        if (buf == null) {
            ret = false;
        } else {
            frameType = buf[offset];
            frameTypeName = (String) htCmdStr.get(new Byte(frameType));

            // Each case fills different fields: control frames set only bufFrame, print-type
            // frames set dataID, dataLength, bufData and checkSum, and a status response sets only
            // bufData.
            switch (frameType) {
                case FRAME_ACK:
                case FRAME_EOT:
                case FRAME_ETX:
                case FRAME_NACK:
                case FRAME_ENQ:
                case FRAME_QUERY_STATUS:
                    bufFrame = new byte[1];
                    bufFrame[0] = frameType;
                    ret = true;
                    break;
                case FRAME_SMARTCARD_READ:
		case FRAME_PRINT_DATA:
		case FRAME_PRINT_DATA_MSR:
                case FRAME_PIN:
		case FRAME_GET_PRINTER_INFO:
                    ret = checkPrintData(buf, offset, len);
                    System.out.println("isValid=" + ret);
                    break;
                case FRAME_RESPONSE_STATUS:
                    ret = checkResponseStatus(buf, offset, len);
                    break;
            }
        }
        return ret;
    }

    /**
     * Expected layout from offset: type byte, ASCII digit id, four ASCII length digits, data, two
     * checksum bytes. For 3 data bytes len must be 3 + 1 + 1 + 4 + 2 = 11.
     */
    private boolean checkPrintData(byte[] buf, int offset, int len) {
        boolean ret = false;
        int dataLen;
        dataID = buf[offset + 1];

        // data id must be an ASCII digit '0'..'9'
        if (dataID >= 0x30 && dataID <= 0x39) {           
            try {
                // A non-numeric length field makes parseInt throw, which is caught below and
                // rejects the frame.
                String sLenth = new String(buf, offset + 1 + 1, BYTES_OF_DATA_LENGTH);
                dataLen = Integer.parseInt(sLenth);
                dataLength = dataLen;
                if (dataLen < 0) {
                    return ret;
                }
                // The declared length must account for every byte of len exactly, so a truncated
                // or padded frame is rejected before the checksum is read.
                if (dataLen + 1 + 1 + BYTES_OF_DATA_LENGTH + 2 != len) {
                    return ret;
                }
            } catch (Exception e) {
                return ret;
            }
            
            // The checksum covers only the data bytes, not the type, id or length field, matching
            // what generateFromPrintData computes when sending.
            byte[] sum = calCheckSum(buf, offset + 1 + 1 + BYTES_OF_DATA_LENGTH, dataLength);
            if(sum[0] == buf[offset + len - 2] &&
                    sum[1] == buf[offset + len - 1]){
                // Fields are filled only after the checksum matches, so a failed check leaves
                // bufData from any earlier parse in place.
                bufData = new byte[dataLength];
                System.arraycopy(buf, offset + 1 + 1 + BYTES_OF_DATA_LENGTH, bufData, 0, bufData.length);
                checkSum = new byte[2];
                checkSum[0] = sum[0];
                checkSum[1] = sum[1];            
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Keeps everything after the type byte unchecked; offset is used for reading but not for the
     * length, which is len - 1.
     */
    private boolean checkResponseStatus(byte[] buf, int offset, int len) {
        bufData = new byte[len - 1];
        System.arraycopy(buf, offset + 1, bufData, 0, bufData.length);
        return true;
    }

    /**
     * Copies a ready-made body and sets the type from the name; the type byte inside buf is not
     * checked against it.
     */
    public boolean storeData(byte[] buf, int offset, int length, String frameType) {
        boolean ret = false;
        if (buf.length >= offset + length && buf != null){

            this.frameType = getFrameTypeByte(frameType);
            this.frameTypeName = frameType;
            bufFrame = new byte[length];
            System.arraycopy(buf, offset, bufFrame, 0, bufFrame.length);
            ret = true;
        }
        
        return ret;
    }

    /**
     * Copies a raw body without setting frameType and clears bufData, so getData returns null
     * afterwards.
     */
    public boolean storeData(byte[] buf, int offset, int length) {
        boolean ret = false;
        if (buf.length >= offset + length && buf != null) {
            bufFrame = new byte[length];
            System.arraycopy(buf, offset, bufFrame, 0, bufFrame.length);
            this.bufData = null;
            ret = true;
        }
        return ret;
    }

    /**
     * Builds the body as the type byte for the name followed by the given bytes; an unknown name
     * gives type byte 0xff.
     */
    public boolean storeData(String strFrameType, byte[] bufVariableData) {
        boolean ret = false;

        this.frameType = getFrameTypeByte(strFrameType);
        this.frameTypeName = strFrameType;

        bufFrame = new byte[1 + bufVariableData.length];
        bufFrame[0] = getFrameTypeByte(strFrameType);
        System.arraycopy(bufVariableData, 0, bufFrame, 1, bufVariableData.length);

        ret = true;
        return ret;
    }
    
    /**
     * bufData becomes the generated block, so dataID is its first byte, an ASCII digit, while
     * dataLength keeps the raw print length rather than the block length.
     */
    public boolean storePrintData(String strFrameType, byte[] bufPrint, int offset, int length)
    {
        bufData =  generateFromPrintData(bufPrint, offset, length);
        this.dataID = bufData[0];
        this.dataLength = length;
        System.out.println("strFrameType=" + strFrameType);
        return storeData(strFrameType, bufData);
    }

    public String getFrameTypeName() {
        if (this.frameTypeName != null) {
            return this.frameTypeName;
        } else {
            return getFrameTypeString(frameType);
        }
    }

    public byte getFrameType() {
        return frameType;
    }

    /**
     * Pairs a response with its request: a status query (Q) is answered by S, and print data (D)
     * by ETX; every other pairing returns false.
     */
    public boolean matchRequest(Frame request) {
        boolean ret = false;

        if ((request.getFrameType() == FRAME_QUERY_STATUS && frameType == FRAME_RESPONSE_STATUS)              
                || (request.getFrameType() == FRAME_PRINT_DATA && frameType == FRAME_ETX)) {
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    public boolean like(Frame request) {
        boolean ret = false;
        if (this.getFrameType() == request.getFrameType()) {
            ret = true;
        }
        return ret;
    }

    /**
     * If either range holds fewer than length bytes, the arrays match only when both remaining
     * lengths are equal, and then just that many bytes are compared.
     */
    private static boolean compareByteArray(byte[] src, int srcOffset, byte[] tag, int tagOffset, int length) {
        boolean ret = false;
        int minRealLen = length;
        int lenSrcReal = src.length - srcOffset;
        int lenTagReal = tag.length - tagOffset;

        if (!(lenSrcReal >= minRealLen && lenTagReal >= minRealLen)) {
            if (lenSrcReal != lenTagReal) {
                return ret;
            } else {
                minRealLen = lenSrcReal;
            }
        }

        ret = true;
        for (int i = 0; i < minRealLen; i++) {
            if (src[srcOffset + i] != tag[tagOffset + i]) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    public byte[] getData() {
        return bufData;
    }

    /**
     * Returns a copy, so callers can change the result without touching bufFrame; an empty array
     * stands for no body.
     */
    public byte[] toByteArray() {
        byte[] buf = null;
        if (bufFrame == null) {
            buf = new byte[0];
        } else {
            buf = new byte[bufFrame.length];
            System.arraycopy(bufFrame, 0, buf, 0, bufFrame.length);
        }
        return buf;
    }

    public int getFrameMode() {
        return frameMode;
    }

    public void setFrameMode(int frameMode) {
        this.frameMode = frameMode;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        switch (frameMode) {
            case FRAME_REQUEST:
                sb.append("FrameType[REQUEST]");
                break;
            case FRAME_RESPONSE:
                sb.append("FrameType[RESPONSE]");
                break;
            default:
                sb.append("FrameType[Wrong!!! Unsported]");
        }
        sb.append("\t frameType [");
        sb.append(Integer.toHexString(this.getFrameType()));
        sb.append("] ");
        sb.append("[");
        sb.append(this.getFrameTypeName());
        sb.append("]");
        sb.append("\t FrameLength [");
        if (bufFrame == null) {
            sb.append("0");
        } else {
            sb.append(bufFrame.length);
        }
        sb.append("]");

        sb.append("\t BufferData[");
        if (bufFrame == null) {
            sb.append("null");
        } else {
            sb.append(ByteConvert.buf2String("", this.bufFrame, 0, this.bufFrame.length, false));
        }
        sb.append("]");

        return sb.toString();
    }


    public static Frame generateRequest(String strFrameType, int variableDataLength, String strVariableData) {
        return (Frame) generateFrame(null, FRAME_REQUEST, strFrameType, variableDataLength, strVariableData);
    }

    public static Frame generateEscFrame(byte[] esc, String strFrameType, int variableDataLength, String strVariableData) {
        return (Frame) generateFrame(esc, FRAME_REQUEST, strFrameType, variableDataLength, strVariableData);
    }

    private static int printDataID = 0;
    /**
     * Cycles 1, 2, …, 9, 0, 1 across all frames in the process; the first call returns 1, and the
     * value plus 0x30 is the ASCII digit that checkPrintData accepts.
     */
    private static int getPrintDataID() {
        printDataID++;
        if (printDataID >= 10) {
            printDataID = 0;
        }
        return printDataID;
    }
    
    /**
     * Output layout: id digit, four length digits, data, two checksum bytes, giving length + 7
     * bytes.
     */
    public static byte[] generateFromPrintData(byte[] bufPrint, int offset, int length) {
        byte[] bufGen = new byte[1 + BYTES_OF_DATA_LENGTH + length + 2];

        bufGen[0] = (byte)(getPrintDataID() + 0x30);//data id
        // Adding 10000 and dropping the leading digit zero-pads the length, e.g. 37 gives "10037"
        // and then "0037"; this holds only for lengths below 10000.
        byte[] bufDataLength = String.valueOf(length + 10000).getBytes();
        System.arraycopy(bufDataLength, 1, bufGen, 1, bufDataLength.length - 1);

        System.arraycopy(bufPrint, offset, bufGen, 1 + BYTES_OF_DATA_LENGTH, length);
        // Checksum is taken over the source print bytes, which are the same bytes copied into the
        // data part just above.
        byte[] checkSum = calCheckSum(bufPrint, offset, length);
        bufGen[bufGen.length - 2] = checkSum[0];
        bufGen[bufGen.length - 1] = checkSum[1];
        
        return bufGen;
    }

    /**
     * Only the print-data names and the control names produce a frame; every other name, including
     * null, returns null. The mode argument is not stored on the result.
     */
    public static Frame generateFrame(byte[] esc, int iFrameMode, String strFrameType, int printDataLength, String strPrintData) {
        Frame fReturn = null;
        if (strFrameType == null)
            return fReturn;

        if (strFrameType.equals("D") || strFrameType.equals("U") || strFrameType.equals("V")
                || strFrameType.equals("H") || strFrameType.equals("P") || strFrameType.equals("SR")|| strFrameType.equals("GetInfo")) {
            //print data frame request
            fReturn = generatePrintDataFrame(esc, strFrameType, printDataLength, strPrintData);
        } else if (strFrameType.equals("S")){
           
        }else if (strFrameType.equals("ACK") || strFrameType.equals("NACK") || strFrameType.equals("ENQ")  || strFrameType.equals("Q") || strFrameType.equals("EOT") || strFrameType.equals("ETX")) {
            fReturn = new Frame();
            fReturn.storeData(strFrameType, new byte[0]);
        }
        return fReturn;
    }

    /**
     * When esc is given, its bytes come before the encoded string so the control prefix is sent as
     * part of the print data and counted in the length field.
     */
    private static Frame generatePrintDataFrame(byte[] esc, String strFrameType, int printDataLength, String strPrintData) {
        Frame fReturn = new Frame();
        byte[] bufPrintData;
        
        if(esc != null) {
            byte[] data;
            data =  string2Bytes(strPrintData);
            bufPrintData = new byte[esc.length + data.length];
            System.arraycopy(esc,0,bufPrintData,0,esc.length);
            System.arraycopy(data,0,bufPrintData,esc.length,data.length);
        }
        else {            
            bufPrintData = string2Bytes(strPrintData);
        }
        System.out.println(ByteConvert.buf2String("bufPrintData", bufPrintData));
        if (bufPrintData == null) {
            bufPrintData = new byte[0];
        }
        fReturn = new Frame();
        fReturn.storePrintData(strFrameType, bufPrintData, 0, bufPrintData.length);
        return fReturn;
    }    

    /**
     * Method string2Bytes.
     * @param str
     *            String
     * @return byte[] 返回对象实例
     */
    private static byte[] string2Bytes(String str) {
        byte[] bufReturn = null;
        if (str == null) {
            bufReturn = new byte[0];
        } else {
            try {
                bufReturn = str.getBytes();
            } catch (Exception e) {
                bufReturn = new byte[str.length()];
                e.printStackTrace();
            }
            System.out.println(bufReturn.length);
            System.out.println(ByteConvert.buf2String("bufReturn", bufReturn));
        }
        return bufReturn;
    }

    /**
     * Method getFrameBuf.
     * @return byte[] 返回对象实例
     */
    public byte[] getFrameBuf() {
        return (bufFrame != null && bufFrame.length > 0) ? bufFrame : null;
    }

    public void setFrameTypeName(String frameTypeName) {
        this.frameTypeName = frameTypeName;
        this.frameType = getFrameTypeByte(frameTypeName);
    }

    /**
     * Unknown or null names map to 0xff, which is not a type byte that validData handles.
     */
    public static byte getFrameTypeByte(String str) {
        Object o = htCmd.get(str);
        return (o == null) ? (byte) 0xff : ((Byte) o).byteValue();
    }

    /**
     * Returns the empty string for bytes with no name in the table.
     */
    public static String getFrameTypeString(byte b) {
        Object o = htCmdStr.get(new Byte(b));
        if (o == null) {
            o = "";
        } else {
            o = (String) o;
        }
        return (String) o;
    }

    /**
     * XORs bytes at even positions from offset into sum[0] and odd positions into sum[1]; e.g. 01
     * 02 03 gives sum[0] = 01 ^ 03 = 02 and sum[1] = 02. Zero length gives 00 00.
     */
    public static byte[] calCheckSum(byte[] buf, int offset, int len){
        byte[] sum = new byte[2];
        sum[0] = 0;
        sum[1] = 0;
        boolean oddnumber = true;
        for(int i = 0; i < len; i++){
            if(oddnumber){
                sum[0] = (byte)(buf[offset + i] ^ sum[0]);
            }
            else {
                sum[1] = (byte)(buf[offset + i] ^ sum[1]);
            }
            if(oddnumber) {
                oddnumber = false;
            } else {
                oddnumber = true;
            }
        }
        return sum;
    }

    /**
     * A null buffer yields just B_SOF B_EOF; a range that does not fit in buf returns null.
     */
    public static byte[] encode(byte[] buf, int offset, int len) {
        byte[] bufWork = null;
        if (buf == null) {
            bufWork = new byte[2];
            bufWork[0] = B_SOF;
            bufWork[1] = B_EOF;
        } else if (offset >= 0 && len >= 0
                && (offset < 0
                || len < 0
                || offset + len <= buf.length)) {
            // Output size is the two framing bytes, the body, and one extra byte per special byte,
            // which takes two bytes once escaped.
            bufWork = new byte[2 + len + countSpecialBytes(buf, offset, len)];

            int pos = 0;
            bufWork[pos] = B_SOF;
            pos++;
            for (int i = offset; i < len + offset; i++) {
                // Escaped forms: c0 becomes 7d e0, c1 becomes 7d e1, and 7d becomes 7d 5d.
                if (buf[i] == B_SOF || buf[i] == B_EOF || buf[i] == B_TRANSFER) {
                    bufWork[pos] = B_TRANSFER;
                    pos++;
                    bufWork[pos] = (byte) ((buf[i]^B_XOR)&0xff);
                    pos++;
                } else {
                    bufWork[pos] = buf[i];
                    pos++;
                }
            }
            bufWork[pos] = B_EOF;
            
            return bufWork;
        }
        return bufWork;
    }

    /**
     * Removes the escape bytes from the given range, decoding in place.
     *
     * @param buf
     * @param offset
     * @param len
     * @return the decoded bytes, or null if the arguments are invalid
     */
    public static byte[] decode(byte[] buf, int offset, int len) {
        if (buf == null || offset < 0 || len < 0
                || offset + len > buf.length) {
            return null;
        }

        // Writing at pos while reading at i works because pos never passes i, so the output
        // overwrites only input bytes already consumed; buf is changed by this call.
        int pos = 0;
        for (int i = offset; i < len + offset; i++) {
            // Framing bytes are not stripped here. Only B_TRANSFER pairs are collapsed, so 7d e0
            // becomes c0. A B_TRANSFER that ends the range has nothing to escape and is dropped.
            if (buf[i] == B_TRANSFER) {
                if (++i == len + offset) break;
                buf[pos] = (byte) ((buf[i]^B_XOR)&0xff);
            } else {
                buf[pos] = buf[i];
            }
            pos++;
        }
        byte[] bufReturn = new byte[pos];
        System.arraycopy(buf, 0, bufReturn, 0, bufReturn.length);

        return bufReturn;
    }

    /**
     * Counts bytes that encode must escape, giving the extra size of the framed output.
     */
    private static int countSpecialBytes(byte[] buf, int offset, int len) {
        int count = 0;

        for (int i = offset; i < len + offset; i++) {
            if (buf[i] == B_SOF || buf[i] == B_EOF || buf[i] == B_TRANSFER) {
                count++;
            }
        }
        return count;
    }

}
