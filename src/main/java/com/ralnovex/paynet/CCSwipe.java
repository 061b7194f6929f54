package com.ralnovex.paynet;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Decodes swiped magnetic stripe card data into card number, holder name
 * and expiration date.
 */
public class CCSwipe 
{
	private String cardNum		= null;
	private String expireDate	= null;
	private String cardName		= null;
	private String cardExpMonth	= null;
	private String cardExpYear	= null;
	private String cardLastName	= "";
	private String cardFirstName= "";
	private String cardMiddleName= "";
	public String trackOne = null;
	public String trackTwo = null;
	public String trackData = null;
		
	/**
	 * Parsing runs here, so any instance that is constructed has a non-empty track 2 and card
	 * number. Otherwise the constructor throws.
	 */
	public CCSwipe(String cardData) throws CCDeviceException
	{
		this.trackData = cardData;
		this.parseSwipedCardData();
	}
		

	/**
	 * Method to parse the swiped card data into the data members.
	 * Cards whose number cannot be read are rejected.
	 */
	private void parseSwipedCardData() throws CCDeviceException 
	{
        // The input is a sequence of records, as built by convertRawToBB: a one-character track
        // id, a four-digit zero-padded length, then that many characters.
        String trackDataTemp = getTrackData();
        int datalen =trackDataTemp.length();
        int processedoffset = 0;
        while(processedoffset < datalen)
        {
            // Ids other than '1' and '2' are ignored, but their length is still consumed so the
            // next record stays aligned.
            char trackid = trackDataTemp.charAt(processedoffset++) ;
            // A non-numeric length throws NumberFormatException, and a length past the end throws
            // StringIndexOutOfBoundsException. Neither is wrapped in CCDeviceException.
            int ilen=Integer.parseInt(trackDataTemp.substring(processedoffset,processedoffset+4));
            processedoffset+=4;
            String trackinfo = trackDataTemp.substring(processedoffset,processedoffset+ilen);
            processedoffset +=ilen;
            
            if (trackid=='1')
            {
                trackOne = trackinfo;
                readTrack1(trackinfo);
            }
            else if (trackid=='2')
            {
                trackTwo = trackinfo;
                readTrack2(trackTwo);
            }

            // This runs after every record. A track that yields no card number rejects the swipe
            // even if a later track would have supplied one.
            if ( (trackTwo!=null || trackOne != null) && (cardNum==null || cardNum.length()==0) )
            {
                throw new CCDeviceException("Your card is not supported");
            }
        }

		// Throw an exception if not readable.
		if ((trackTwo == null || trackTwo.length() == 0)) {
			// Track 1 alone is not enough; track 2 must be present and non-empty.
			throw new CCDeviceException(
					"Please Swipe again. Card Read Error. Possible Scratched Card."
					);
		}

	}
	
	
	/**
	 * Parse the name into first name and last name.
	 * It handles lastname<blank>firstname, lastname/firstname and lastname only input.
	 * @param name
	 */
	private void parseNames(String name) throws CCDeviceException
	{
		// '/' and space both split, and a run of them counts as one break. "LAST/FIRST M" gives
		// last "LAST", first "FIRST" and middle "M", and tokens after the third are ignored. An
		// empty or delimiter-only name throws.
		TokenizeString nameSt = new TokenizeString(name, "/ ");
		if(!nameSt.hasMoreTokens()){
			/*The card data is only garbage.
			 * Throw the CCDevice exception.
			 */
			throw new CCDeviceException();
		}
		this.cardLastName = nameSt.nextToken();
		if(nameSt.hasMoreTokens()){
			this.cardFirstName = nameSt.nextToken();
		}else {
			this.cardFirstName = "";
		}
		
		if(nameSt.hasMoreTokens()){
			this.cardMiddleName = nameSt.nextToken();
		}else {
			this.cardMiddleName = "";
		}
	}
	
	/**
	 * Parse the exp date into month and year.
	 * @param expireDate
	 */
	private void parseExpireDate(String expireDate) 
	{
		// The expiry is read year first: characters 0-1 are the year and 2-3 the month. Input
		// shorter than four characters throws StringIndexOutOfBoundsException.
		this.cardExpYear = expireDate.substring(0, 2);
		this.cardExpMonth = expireDate.substring(2, 4);
	}
	
	/**
	 * Method to read Track one data
	 * @param trackOneData
	 * @throws CCDeviceException
	 */
	private void readTrack1(String trackOneData) throws CCDeviceException 
	{

		// Read in the char array
		char[] track1 = trackOneData.toCharArray();

		/******************** Start parsing **********************/
		int nameStart = -1;
		int nameEnd = -1;
		// panStart is the first digit anywhere, nameStart is just after the first '^', and nameEnd
		// is the second '^'. The card number spans from panStart to the first '^', so a digit must
		// appear before that '^'.
		int panStart = -1;

		// Loop to the end of the buffer
		int trackLength = track1.length;
		for (int i = 0; i < trackLength; i++) {
			if (track1[i] >= '0' && track1[i] <= '9') {
				if (panStart == -1)
					panStart = i;
			}

			// If we hit the '^' chage and we haven't set nameStart, yet
			if (track1[i] == '^') {
				// Have we already set nameStart? Is so, then this character
				// must be the end
				if (nameStart != -1) {
					nameEnd = i;
					break; // break out of for-loop
				}
				// Otherwise, set nameStart and keep going
				else {
					nameStart = i + 1;
				}

			}
		}

		// verify that nameEnd has been set
		if (nameEnd != -1 && nameStart != -1) {
			// //////////////////////////////////
			// Set the the cardHolder name
			// //////////////////////////////////
			if (this.cardName == null || this.cardName.length() == 0) {
				// Each field is filled only while it is still empty, so the track that comes first
				// in the input wins for name, expiry and card number.
				this.cardName = new String(track1, nameStart, nameEnd
						- nameStart);
				this.cardName = cardName.trim();
				parseNames(cardName);

			}

			// //////////////////////////////////
			// Set the the cardExpiration date
			// //////////////////////////////////
			if (this.expireDate == null || this.expireDate.length() == 0) {
				// At least four characters must follow the second '^'.
				this.expireDate = new String(track1, nameEnd + 1, 4);
				parseExpireDate(this.expireDate);
			}

			// //////////////////////////////////
			// Set the card number
			// //////////////////////////////////
			if (this.cardNum == null || this.cardNum.length() == 0) {
				// Spaces inside the track 1 number are stripped. The track 2 number is kept as
				// read.
				this.cardNum = new String(track1, panStart, (nameStart - 1)
						- panStart);
				/*
				 * Remove any spaces.
				 */
				cardNum = this.cardNum.replaceAll(" ", "");
			}

		}

	}

	/**
	 * method to read track 2 data
	 * @param trackTwoData
	 * @throws CCDeviceException
	 */
	private void readTrack2(String trackTwoData) throws CCDeviceException 
	{
		// Parse Track2
		// Read in the char array
		char[] track2 = trackTwoData.toCharArray();

		/******************** Start parsing **********************/

		int panStart = -1;
		int panEnd = -1;

		// Loop to the end of the buffer
		int trackLength = track2.length;
		// The scan stops at the first '='. The card number runs from the first digit up to it, and
		// the four characters after it are the expiry. Without '=' nothing is set here.
		for (int i = 0; i < trackLength; i++) {
			if (track2[i] >= '0' && track2[i] <= '9') {
				if (panStart == -1)
					panStart = i;
			}

			// If we hit the '=' char. The card number ended.
			if (track2[i] == '=') {
				panEnd = i;
				break;
			}
		}

		// verify that CC numbere has been set
		if (panEnd != -1 && panStart != -1) {
			// //////////////////////////////////
			// Set the the cardExpiration date
			// //////////////////////////////////
			if (this.expireDate == null || this.expireDate.length() == 0) {
				this.expireDate = new String(track2, panEnd + 1, 4);
				parseExpireDate(this.expireDate);
			}

			// //////////////////////////////////
			// Set the card number
			// //////////////////////////////////
			if (this.cardNum == null || this.cardNum.length() == 0) {
				this.cardNum = new String(track2, panStart, (panEnd) - panStart);

			}

		}

	}

	public String getTrackData() 
	{
		return this.trackData;
	}

	public String getTrackOneData()
	{
		return this.trackOne;
	}
	
	
	public String getCardNum()
	{
		
			return this.cardNum;
	}

	
	public String getCardName()
	{
		return this.cardName;
	}
	
	public String getCardExpMonth()
	{
		return this.cardExpMonth;
	}
	
	public String getCardExpYear()
	{
		return this.cardExpYear;
	}
	
	/**
	 * Turns a raw swipe into the record format parseSwipedCardData reads. The input is trimmed and
	 * split on ';', the ';' is restored on the second piece only, and each piece is prefixed with
	 * its 1-based index and padded length. "AB;CD" becomes "10002AB20003;CD". Input with no text
	 * after a ';' gives one record, which parseSwipedCardData rejects as a card read error.
	 */
	public static String convertRawToBB(String cardData)
	{
		/*
		 * Remove any possible leading and trailing spaces
		 */
		String s = cardData.trim();
		String [] tracks = s.split(";");
		if (tracks.length > 1)
			tracks[1] = ";"+tracks[1];
		String ret = "";
		for (int i = 0; i<tracks.length;i++)
		{
			ret = ret+(i+1)+padLen(tracks[i].length())+tracks[i];
		}		
		return ret;
	}
	
	/**
	 * Left-pads with zeros to four digits, so 37 becomes "0037". Lengths above 9999 come back with
	 * more than four digits.
	 */
	private static String padLen(int length)
	{
	    String ret = Integer.toString(length);
	    while (ret.length()<4)
	    	ret = "0"+ret;
	    return ret;
	}
	
	
	/**
	 * Class that lets an application tokenize a String. The tokens that can be
	 * returned by this class are delimited by "break characters", the
	 * delimiters. Also the delimiters are not returned as tokens by this class.
	 * 
	 */
	class TokenizeString implements Enumeration
	{
	    private int currentPosition=0;
	    private String str;
	    private int maxPosition;
	    private String delimiters;
	    private boolean isRetTokens;
	    private boolean isDelimsChanged;
	    private char maxDelimChar;
	    
	    private void setMaxDelimChar(){
	        if (delimiters == null)
	        {
	            maxDelimChar = 0;
	            return;
	        }
	        
	        char m = 0;
	        for (int i = 0; i < delimiters.length(); i++)
	        {
	            char c = delimiters.charAt(i);
	            if (m < c )
	                m = c;
	        }
	        maxDelimChar = m;
	    }
	    
	    /**
	     * When isReturnTokens is true, delimiters are not skipped, and each one is returned as its
	     * own one-character token.
	     */
	    public TokenizeString(String str, String delim, boolean isReturnTokens)
	    {
	        this.str = str;
	        maxPosition = str.length();
	        delimiters = delim;
	        isRetTokens = isReturnTokens;
	    }
	    
	    public TokenizeString(String str, String delim)
	    {
	        this(str, delim, false);
	    }
	    
	    public TokenizeString(String str)
	    {
	        this(str, " \t\n\r", false);
	    }
	    
	    private void skipDelimiters()
	    {
	        if (isRetTokens)
	            return;
	        
	        while (currentPosition < maxPosition  &&
	               delimiters.indexOf(str.charAt(currentPosition)) >= 0) {
	            currentPosition++;
	        }
	    }
	    
	    /**
	     * Tests if there are more tokens available from this tokenizer's string.
	     * 
	     * @return boolean - true if there are more tokens; false otherwise.
	     * @see java.util.StringTokenizer#hasMoreTokens()
	     * @see java.util.Enumeration
	     * @see java.util.Enumeration#hasMoreElements() 
	     */
	    public boolean hasMoreTokens ()
	    {
	        skipDelimiters();
	        return currentPosition < maxPosition;
	    }
	    
	    /** 
	     * Returns the same value as the hasMoreTokens method.
	     * It exists so that this class can implement the Enumeration interface. 
	     * 
	     * @return boolean - true if there are more tokens; false otherwise.
	     * @see java.util.StringTokenizer
	     * @see java.util.Enumeration 
	     */
	    public boolean hasMoreElements ()
	    {
	        return hasMoreTokens();
	    }
	    
	    /**
	     * Returns the same value as the nextToken method.
	     * It exists so that this class can implement the Enumeration interface.
	     * 
	     * @return Object
	     */
	    public Object nextElement ()
	    {
	        return nextToken();
	    }

	    /** 
	     * Returns the next token from this string tokenizer. 
	     * 
	     * @return java.lang.String - next token from this string tokenizer
	     * @see java.util.StringTokenizer#nextToken
	     * @see java.util.NoSuchElementException
	     */
	    public String nextToken ()
	    {
	        skipDelimiters();
	        if (currentPosition >= maxPosition)
	        {
	            throw new NoSuchElementException ();        }
	        
	        int start = currentPosition;
	        
	        while (currentPosition < maxPosition && 
	               delimiters.indexOf (str.charAt(currentPosition)) < 0)
	        {
	            currentPosition++;
	        }
	        
	        // If it needs to return the delimiter, it does here
	        if (isRetTokens && 
	            (start == currentPosition) && 
	            (delimiters.indexOf (str.charAt(currentPosition)) >= 0) )
	        {
	            // This is reached only when the current character is a delimiter, so that
	            // character becomes a single-character token.
	            currentPosition++;
	        }

	        return str.substring(start, currentPosition);
	    }
	    
	    /** 
	     * Returns the total number of tokens in the string tokenizer.
	     * 
	     * @return int - total number of tokens in the string tokenizer
	     * @see java.util.StringTokenizer#countTokens
	     */
	    public int countTokens ()
	    {
	        int count   = 0;
	        // The count works on a copy of the position, so counting does not consume tokens.
	        int currpos = currentPosition;
	        
	        while (currpos < maxPosition)
	        {
	            if (!isRetTokens)
	            {
	                while (currpos < maxPosition && 
	                       delimiters.indexOf (str.charAt(currpos)) >= 0) {
	                    currpos++;
	                }           }
	            
	            if (currpos >= maxPosition) {
	                break;
	            }
	            
	            int start = currpos;
	            
	            while (currpos < maxPosition && 
	                   delimiters.indexOf (str.charAt(currpos)) < 0)
	            {
	                currpos++;
	            }
	            
	            if (isRetTokens  && (start == currpos) && 
	                (delimiters.indexOf (str.charAt(currpos)) >= 0))
	            {
	                currpos++;
	            }
	            
	            count++;
	        }
	        
	        return count;
	    }
	    
	    /** 
	     * Returns the next token in the string tokenizer's string. 
	     * 
	     * @param newDelim The new delimiters.
	     * @return java.lang.String - next token in the string tokenizer's string
	     * @see java.util.StringTokenizer#nextToken
	     * @see java.util.StringTokenizer#nextToken(java.lang.String) 
	     */
	    public String nextToken (String newDelim)
	    {
	        // The new delimiters stay in effect for all later calls, not just this one.
	        delimiters = newDelim;
	        isDelimsChanged = true;
	        setMaxDelimChar();
	        return nextToken();
	    }
	}
}
