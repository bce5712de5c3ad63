package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;

public class MettlerScaleD06Imp implements MettlerScaleD06, MettlerScaleConst,BaseCommunicationEventCallback {
	
		private String communicationType;
	    
		public MettlerScaleD06Imp(String communicationType){
			this.communicationType=communicationType;
			System.out.println(">>MettlerScaleD06Imp::communicationType{}"+this.communicationType);
			communicationFactory=new MettlerBaseCommunicationFactory(this.communicationType);
			communicationInstance=communicationFactory.createInstance();
		}
		
		private MettlerBaseCommunicationFactory communicationFactory;
		
	    private MettlerBaseCommunication communicationInstance;
	
	    /*
	     * Event callback for the communication channel
	     */
	    private BaseCommunicationEventCallback eventCallback=this;
	    
	    /*
	     * Responses from scale are delimited with ETX (scale signal end of command reception with ACK/NAK answer)
	     */
	    private String delimiters = "\u0003\u0006\u0015";
	    
	    /*
	     * Driver state, set through setDeviceEnabled
	     */
	    private boolean deviceEnabled = false;
	    
	    /*
	     *Tracer class instance 
	     */
	    private Tracer tracer = null;
	    
	    private boolean waitForData = false;
	    private boolean isDataAvailable = false;
    
    
/*******************************************************************************
 * Helper functions
 ******************************************************************************/

    
    /*
     * Compute checksum corresponding to CMD_CHECKSUM command and verify if correct    
     */        
    private int checkSum(short randomLeft,short randomRight,long timeout) {

    	String TRACE_PREFIX="[MettlerScaleD06Imp->checkSum]";
    	
        String  sendScaleBuffer = new String();
        byte[]  receiveScaleBuffer = null;
        
        int     returnValue = 0;
        long	lValue;
        
        lValue = System.currentTimeMillis();
        trace(TRACE_PREFIX,"Start check sum sequence. Timeout is "+timeout+" milliseconds");
        debug(TRACE_PREFIX,"Timestamp = "+lValue+ "- "+DateFormat.getTimeInstance().format(lValue));

        //Compute time out
        if (timeout == -1) {
        	timeout = 1500;
        }
        else if(timeout == 0) {
        	timeout = 10000;
        }
        
    	//Send CMD_CHECKSUM
        sendScaleBuffer = sendScaleBuffer + EOT;
        sendScaleBuffer = sendScaleBuffer + EOT;
        sendScaleBuffer = sendScaleBuffer + STX;
    	sendScaleBuffer = sendScaleBuffer + "10";        
        sendScaleBuffer = sendScaleBuffer + ESC;
        sendScaleBuffer = sendScaleBuffer + formatCheckSum((short)18193,randomLeft,0);
        sendScaleBuffer = sendScaleBuffer + formatCheckSum((short)-3274,randomRight,1);
        sendScaleBuffer = sendScaleBuffer + ETX;
        consumeUnwantedData();
         if (writeCommnad(sendScaleBuffer) != 0)
                 return SCALE_XMIT;
        
        debug(TRACE_PREFIX,"Finished writing command at timestamp = "+lValue+ "- "+DateFormat.getTimeInstance().format(lValue));
        if ((receiveScaleBuffer = readResponse(1500,delimiters)) == null)
                returnValue = SCALE_NODATA;
        else if (receiveScaleBuffer[0] == NAK) {
                trace(TRACE_PREFIX,"Receive NAK.");
                returnValue = SCALE_NO_ACK;
        } else if (receiveScaleBuffer[0] == ACK) {
                trace(TRACE_PREFIX,"Receive ACK");
                returnValue = 0;
        }
        else {
                trace(TRACE_PREFIX,"Receive ERR");
                returnValue = SCALE_RESPONSE_ERROR;
        }
        
        if (returnValue != 0)
                return returnValue;
        
        sendScaleBuffer = new String();
        sendScaleBuffer = sendScaleBuffer + EOT;
        sendScaleBuffer = sendScaleBuffer + EOT;
        sendScaleBuffer = sendScaleBuffer + ENQ;
        consumeUnwantedData();
         if (writeCommnad(sendScaleBuffer) != 0)
                 return SCALE_XMIT;
        
        if ((receiveScaleBuffer = readResponse(1500,delimiters)) == null)
                returnValue = SCALE_NODATA;
        else if (receiveScaleBuffer[0] == NAK) {
                trace(TRACE_PREFIX,"Receive NAK. Send again");
                returnValue = SCALE_NO_ACK;
        } else if ((receiveScaleBuffer[0] == STX) && (receiveScaleBuffer[1] == '1') && (receiveScaleBuffer[2] == '1') &&
                (receiveScaleBuffer[3] == ESC) && (receiveScaleBuffer[5] == ETX)) {
                if (receiveScaleBuffer[4] == '1') {
                        returnValue = 0;
                        trace(TRACE_PREFIX,"Receive CHECKSUM OK");
                } else if (receiveScaleBuffer[4] == '0') {
                        returnValue = SCALE_BAD_CHECKSUM;
                        trace(TRACE_PREFIX,"Receive BAD CHECKSUM");
                } else {
                        returnValue = SCALE_RESPONSE_ERROR;
                        trace(TRACE_PREFIX,"Receive RESPONSE ERROR");
                }
        } else {
                trace(TRACE_PREFIX,"Receive RESPONSE ERROR");
                returnValue = SCALE_RESPONSE_ERROR;
        }

        return returnValue;
    }

    
    /*
     * Called by application to close serial port
     */
    @Override
    public int close ()  {
		
		String TRACE_PREFIX="[MettlerScaleD06Imp->close]";
		
		/* first disable device */
        setDeviceEnabled(false);
        trace(TRACE_PREFIX,"Disabled device");
        
        setWaitForData(false);
        trace(TRACE_PREFIX,"Set waitForData to FALSE");
        
       /* Close port */
        trace (TRACE_PREFIX,"Close port");
        return communicationInstance.closeConnection();
    }

    @Override
    public synchronized void fireBaseSerialEvent(BaseSerialEvent event) {
    	String TRACE_PREFIX="[MettlerScaleD06Imp->fireBaseSerialEvent]";
    	long lValue;
        // event type 1: new data available
        if (event.getEventType() == 1) {
            lValue = System.currentTimeMillis();
             trace(TRACE_PREFIX,"New data is available at timestamp = "+lValue + "- "+DateFormat.getTimeInstance().format(lValue));
             setWaitForData(false);
             setIsDataAvailable(true);
        }
    }

    /*
     * Replaces code page 437 umlauts with two-letter forms and pads/cuts the text to fieldLen
     */
    private String formatASCII(String source,int fieldLen) {
            String TRACE_PREFIX="[MettlerScaleD06Imp->formatASCII]";
            
            String target = new String();
            trace(TRACE_PREFIX,"Source string is "+ source);
            int len = source.length();
            
            if(source.length() > fieldLen)
                    len = fieldLen;
            
            for(int i = 0; i < len; ++i)
            {
                    switch(source.charAt(i))
                    {
                    case 0x00:
                            target = target + ' ';
                            break;
                    case 0x84:
                    case 0x8E:
                            target = target + 'A';
                            target = target + 'E';
                            break;
                    case 0x94:
                    case 0x99:
                            target = target + 'O';
                            target = target + 'E';
                            break;
                    case 0x81:
                    case 0x9A:
                            target = target + 'U';
                            target = target + 'E';
                            break;
                    case 0xE1:
                            target = target + 'S';
                            target = target + 'S';
                            break;

                    default:
                            target = target + source.charAt(i);
                            break;
                    }
            }
            if(target.length() < fieldLen)
            {
                    for(int j = target.length(); j < fieldLen; ++j)
                            target = target + ' ';
            }
            
            if (target.length() > fieldLen)
                    target = target.substring(0,fieldLen);
            
            trace(TRACE_PREFIX,"Target string is "+ target);
            return target;
    }
    
    private String formatCheckSum(short checkSum, short shift, int direction) {
            
            String target = new String();
            short cryptedCheck;
            if(direction ==  0)
                    cryptedCheck = MyROTL(checkSum, shift);
            else
                    cryptedCheck = MyROTR(checkSum, shift);
            target = target + (Integer.toHexString(cryptedCheck & 0xffff).toUpperCase());
            
            return target;
    }
    
    private String formatValue(long value,int fieldLen) {
            
            String TRACE_PREFIX="[MettlerScaleD06Imp->formatValue]";
            
            String target = new String();
            String valueString = Long.toString(value);
            if (valueString.length() <= fieldLen) {
                    for (int i=0; i < (fieldLen - valueString.length()); i++)
                            target += "0";
                    target = target + valueString;
            }
            debug(TRACE_PREFIX," Value is "+ target);
            
            return target;
    }
        
     // 16-bit rotate left
     private short MyROTL(short value, short bits)
        {
                short temp1 = (short)(value << bits);
                short temp2 = (short)((value & 0xffff)>>(16 - bits));
                return (short)(temp1 | temp2);
        }

        // 16-bit rotate right
        private short MyROTR(short value, short bits)
        {
                short temp1 = (short)((value & 0xffff)>> bits);
                short temp2 = (short)(value << (16 - bits));
                return (short)(temp1 | temp2);
        }
        
  /*******************************************************************************
 * Public methods
 ******************************************************************************/

  
    /*
     * Called by application to open serial port. Must be called before the driver
     * can be used.
     */
    @Override
    public int open(String name, int timeout, MettlerScaleParams configParams)  {
    	
    	String TRACE_PREFIX="[MettlerScaleD06Imp->open]";
    	
        int returnValue = 0;
        
		if(communicationInstance == null)
		{
			trace( TRACE_PREFIX, "null communicationInstance - shouldn't get here !!!");
			communicationInstance=communicationFactory.createInstance();
			
		}
        
        // with timeout -1 the open is retried until it succeeds or the thread is interrupted
        do {
			trace(TRACE_PREFIX,"Try to set connection parameters");
	        returnValue = communicationInstance.setConnectionParameters(configParams);
	        if (returnValue != 0)
					communicationInstance.closeConnection();
	        
	        if (returnValue != 0) {
	        	try {
	        		Thread.currentThread().sleep(100);
	        	}
	        	catch (InterruptedException e) {
	        		// an interrupted thread stops retrying
	        		Thread.currentThread().interrupt();
	        		return returnValue;
	        	}
	        	
	        }
	        else {
	            trace(TRACE_PREFIX,"Connection Parameters set with success");
	            trace (TRACE_PREFIX, "Try to open connection "+configParams.strCOMPort);
	            returnValue = communicationInstance.openConnection(Thread.currentThread().getName(),
	            													timeout,eventCallback);
	            if (returnValue != 0)
	            	trace (TRACE_PREFIX, "Return code "+returnValue);
	            if (returnValue != 0) {
	            	try {
	            		Thread.currentThread().sleep(100);
	            	}
	            	catch (InterruptedException e) {
	            		Thread.currentThread().interrupt();
	            		return returnValue;
	            	}
	            	
	            }
	            else {
					trace(TRACE_PREFIX,"Communication channel opened with success");
					try {
						communicationInstance.readContent();
					} catch (Exception ex)
						{
							trace(TRACE_PREFIX,"Exception occured: ReadContent Error:"+ex.getMessage());
						}
	            }
	        }
	        
	        if (returnValue == 0)
	        	break;

        } while(timeout == -1);
        
        return returnValue;
        
    }

    @Override
    public int processWeigthRecord(MettlerScaleDataAnswer dataOut) {
        return 0;
    }

    /*
     * Reads from serial port until one of the delimiter characters is received
     * or the timeout occurs
     * 
     * @param timeout in milliseconds
     * @param delimiter delimiter characters (the method returns as soon as one of them is present in the response string)
     * @return response bytes, or null on timeout or disabled device
     */
    private byte[] readResponse(int timeout,String delimiter) {
               
       String TRACE_PREFIX="[MettlerScaleD06Imp->readResponse]";
 
       String buffer = new String();
       int endOfResponse;
       boolean receiveComplete = false;
       long startTime;
       boolean timeoutCccurred = false;
       long lValue;
       byte[] tempBuff;
        
       while (!receiveComplete) {
        
            if (!deviceEnabled) {
                trace(TRACE_PREFIX,"Device is disabled, therefore return null at timestamp = "+System.currentTimeMillis());                    
               return null;
            }
                           
            trace(TRACE_PREFIX,"Device is enabled");
                           
            startTime = System.currentTimeMillis();
            trace(TRACE_PREFIX,"Start waiting for data at timestamp = "+startTime);
                            
            while ((timeoutCccurred == false) && (this.getWaitForData() == true)) {                        
                if ((System.currentTimeMillis() - startTime) > timeout) {
                    trace(TRACE_PREFIX,"Time out occurred at timestamp = "+System.currentTimeMillis());
                    timeoutCccurred = true;
                }
            }
            lValue = System.currentTimeMillis(); 
            if (timeoutCccurred == true) {
                trace(TRACE_PREFIX,"Time out signaled, therefore return null at timestamp = "+lValue+"- "+DateFormat.getTimeInstance().format(lValue));
                trace(TRACE_PREFIX,"Received but ignored due timeout: "+Arrays.toString(buffer.getBytes()));

                return null;
            }
                        
            if (!deviceEnabled) {
                trace(TRACE_PREFIX,"Device is disabled, therefore return null at timestamp = "+lValue+"- "+DateFormat.getTimeInstance().format(lValue));                    
               return null;
            }
            
            //Read from serial input stream 
            try {
                setIsDataAvailable(false);
                tempBuff=communicationInstance.readContent();
                if (tempBuff != null) {
                    buffer = buffer + new String(tempBuff);
                    trace (TRACE_PREFIX,"Read from serial port and current buffer content lenght = "+buffer.length());
                    debug(TRACE_PREFIX,"Data : "+Arrays.toString(tempBuff));
                }
            } catch (IOException e) {
                trace(TRACE_PREFIX,"IOException occured: "+e.getMessage());
            } catch (Exception gen) {
                trace(TRACE_PREFIX,"Generic Exception occured: "+gen.getMessage());
            }
                            
            synchronized (this) {
                if (this.getIsDataAvailable() == false)
                        this.setWaitForData(true);
            }
                            
            endOfResponse = 0;
            for (int i = 0; i < delimiter.length(); i++) {
               debug(TRACE_PREFIX,"Search for expected delimiter: "+Integer.toHexString(delimiter.charAt(i) & 0xFF));
               endOfResponse = buffer.indexOf(delimiter.charAt(i));
               if (endOfResponse != -1) {
                    buffer = buffer.subSequence(0,endOfResponse+1).toString();
                    trace(TRACE_PREFIX,"Response is "+buffer);
                    receiveComplete=true;
                    break;
                }
            }
            
        }
        String buf = "[";
        for (int i =0; i < buffer.length(); i++)
            buf = buf + Integer.toHexString(buffer.charAt(i) & 0xFF)+", ";
        
        trace(TRACE_PREFIX, "Response hex: "+buf.substring(0,buf.length()-2)+"]");
        trace(TRACE_PREFIX, "Response dec: "+Arrays.toString(buffer.getBytes()));
        trace(TRACE_PREFIX, "Response : "+ScaleMessageFormatter.format(buffer.getBytes()));
        return buffer.getBytes();
    }
    
    /*
     * Public method. Requests the actual weight from scale
     */    
    @Override
    public int readWeight(long timeout, MettlerScaleDataRequest dataIn, MettlerScaleDataAnswer dataOut) {

        String TRACE_PREFIX="[MettlerScaleD06Imp->readWeight]";
        
        /*
         * Check device 
         */
        if (!deviceEnabled)
            return SCALE_DISABLE;
        
        String sendScaleBuffer = new String();
        String itemDescription = "";
        byte[]  receiveScaleBuffer = null;
        long	startTime = 0;
        int     commandNow = CMD_WEIGHT;
        int     returnValue = 0;
        short	randomLeft = 0;
        short	randomRight = 0;
        boolean tryOnceMore = true;
        boolean sendAgain = false;
        boolean stayIn = false;
        boolean timeoutOccured = false;
        boolean justEnquireCommand = false;
        boolean lastGetStatus = false;
        long	sleeptime = 0;
        long	consumedTime = 0;
        long	lValue;
        
        /*
         * Check timeout parameter
         */
        if (timeout < -1)
            return SCALE_ILLEGAL_PARAM;

        /*
         * Check input and output data parameters
         */
        if (dataIn == null || dataOut == null) {
        	return SCALE_ERROR;        	
        }        	
        else if (dataIn.getUnitPrice() < 0) {
            return SCALE_INVALID_UNITPRICE;
        }
        
        /*
         * Compute read timeout
         */
        if (timeout == -1) {
        	timeout = 10000;
        	sleeptime = 500;
        }
        else if(timeout == 0 || timeout < 1500) {
        	timeout = 1500;
        	sleeptime = 350;
        }
        

        trace(TRACE_PREFIX,"Start getWeight sequence");
        
        timeoutOccured = false;
        consumedTime = 0;
        // commands: 1 = weight, 2 = checksum, 3 = get status
        do {
        	if (!deviceEnabled)
        		return SCALE_DISABLE;
            trace(TRACE_PREFIX,"Command is "+commandNow);

            sendAgain = false;
            returnValue = 0;
            
            consumeUnwantedData();

            switch (commandNow) {
                case CMD_WEIGHT:
                	trace(TRACE_PREFIX,"("+System.currentTimeMillis()+") Command CMD_WEIGHT - "+justEnquireCommand);
                	
                	/* send command only if justEnquireCommand is not true */
                	if (!justEnquireCommand) {
                    	/*
                    	 * Send CMD_WEIGHT
                    	 * Data must be formatted according with received tare and unit price
                        */
                        startTime = System.currentTimeMillis();
                        sendScaleBuffer = new String();
                        sendScaleBuffer = sendScaleBuffer + EOT;
                        sendScaleBuffer = sendScaleBuffer + EOT;
                        sendScaleBuffer = sendScaleBuffer + STX;
                        sendScaleBuffer = sendScaleBuffer + '0';
                        itemDescription = dataIn.getItemText();
                        if (dataIn.getTare() > 0) {
                            if (itemDescription == null || itemDescription.trim().equals(""))
                                    sendScaleBuffer = sendScaleBuffer + '3';
                            else sendScaleBuffer = sendScaleBuffer + '5';
                        } else {
                            if (itemDescription == null || itemDescription.trim().equals(""))
                                    sendScaleBuffer = sendScaleBuffer + '1';
                            else sendScaleBuffer = sendScaleBuffer + '4';
                        }
                        sendScaleBuffer = sendScaleBuffer + ESC;
                        sendScaleBuffer = sendScaleBuffer + formatValue(dataIn.getUnitPrice(),6);
                        sendScaleBuffer = sendScaleBuffer + ESC;
                        if (dataIn.getTare() > 0)
                            sendScaleBuffer = sendScaleBuffer + formatValue(dataIn.getTare(),4);
                        if (itemDescription != null && !itemDescription.trim().equals("")) {
                            if (dataIn.getTare() > 0)   
                                sendScaleBuffer = sendScaleBuffer + ESC;
                            sendScaleBuffer = sendScaleBuffer + formatASCII(itemDescription,13);
                        }
                        sendScaleBuffer = sendScaleBuffer + ETX;
                        
                        if ((tracer != null) && sendScaleBuffer.length() > 0) {
                                String buf = "[";
                                String tmp="";
                                for (int i = 0; i<sendScaleBuffer.length();i++) {
                                    tmp = Integer.toHexString(sendScaleBuffer.charAt(i) & 0xFF);
                                    debug(TRACE_PREFIX," Buffer [ "+i+" ] = "+tmp); 
                                    buf = buf + tmp+", ";
                                }
                                trace(TRACE_PREFIX, "Buffer hex: "+buf.substring(0,buf.length()-2)+"]");
                                trace(TRACE_PREFIX, "Buffer dec: "+Arrays.toString(sendScaleBuffer.getBytes()));
                                trace(TRACE_PREFIX, "Buffer : "+ScaleMessageFormatter.format(sendScaleBuffer.getBytes()));
                        }
                        
                        consumeUnwantedData();
                        if (writeCommnad(sendScaleBuffer) != 0)
                            return SCALE_XMIT;
                
	                lValue = System.currentTimeMillis();
	                trace(TRACE_PREFIX,"("+lValue+"- "+DateFormat.getTimeInstance().format(lValue)+") Wait for response related to command 01/03/04/05");
	                receiveScaleBuffer =  readResponse(1500,delimiters);
	                
	                if(receiveScaleBuffer != null)
					{							
							for(int i = 0; i < receiveScaleBuffer.length; i++)
									trace(TRACE_PREFIX,"Response["+i+"] = "+ Integer.toHexString(receiveScaleBuffer[i]));
							trace(TRACE_PREFIX,"Response : "+ ScaleMessageFormatter.format(receiveScaleBuffer));
					}
					else if (deviceEnabled && tryOnceMore)
					{
						consumeUnwantedData();
						trace(TRACE_PREFIX,"Resend command");
						int ret = communicationInstance.refreshConnection();
						if(ret != 0)
						{
							trace(TRACE_PREFIX,"refreshConnection failed" + returnValue);
							return SCALE_XMIT;
						}
						
						sendAgain = true;
						tryOnceMore = false;
					}
					do {
						if (!deviceEnabled)
							return SCALE_DISABLE;
						lValue = System.currentTimeMillis();
						trace(TRACE_PREFIX,"("+lValue+"- "+DateFormat.getTimeInstance().format(lValue)+") device is enabled !");
						if (receiveScaleBuffer != null) {
                        if (receiveScaleBuffer[0] == NAK) {
								trace(TRACE_PREFIX,"Receive NAK. Get Status");
								commandNow = CMD_GETSTATUS;
								sendAgain = true;
								returnValue = SCALE_NO_ACK;
							}
							else if (receiveScaleBuffer[0] == ACK) {
								trace(TRACE_PREFIX,"Receive ACK");
								returnValue = 0;
							}
							else if ((receiveScaleBuffer[0] == STX) && (receiveScaleBuffer[1] == '1') && (receiveScaleBuffer[2] == '1') &&
								(receiveScaleBuffer[3] == ESC) && (receiveScaleBuffer[4] == '2')) {
                            trace(TRACE_PREFIX,"Receive CheckSum request");
                            String tmp = new String();
                            tmp = tmp + (char)receiveScaleBuffer[5];
                            randomLeft = (short)(Integer.parseInt(tmp,16));
                            tmp = new String();
                            tmp = tmp + (char)receiveScaleBuffer[6];
                            randomRight = (short)(Integer.parseInt(tmp,16));
                            trace(TRACE_PREFIX,"randomLeft = "+randomLeft+", randomRight = "+randomRight);
                            //Call checkSum method 
                           sendAgain = true;
                            commandNow = CMD_CHECKSUM;
                            returnValue = SCALE_NODATA;
							}
							else {
                            trace(TRACE_PREFIX,"Unexpected response");
                            returnValue = SCALE_RESPONSE_ERROR;
							}
						break;
						}
						trace(TRACE_PREFIX," receiveScaleBuffer is null");
						returnValue = SCALE_NODATA;
						receiveScaleBuffer =  readResponse(1500,delimiters);
						
					} while (((System.currentTimeMillis()-startTime)+consumedTime < timeout) || (timeout == -1));

                	consumedTime = consumedTime + (System.currentTimeMillis() - startTime);
                    
                	if (returnValue == SCALE_NO_ACK) {
                            commandNow = CMD_GETSTATUS;
                            sendAgain = true;
                	}
                	if (consumedTime >= timeout) {
                        if (commandNow == CMD_GETSTATUS) {
                                lastGetStatus = true;
                            sendAgain = true;
                        }
                        else {
                            timeoutOccured = true;
                            sendAgain = false;
                        }
                	}
                	if (sendAgain)
                        break;
                    
                	if (returnValue != 0)
						return returnValue;

                    if (timeoutOccured)
						return SCALE_NODATA;
                    }

					/* --- Enquire command --- */
                    
                    justEnquireCommand = false;
					startTime = System.currentTimeMillis();
                    /*
                     * Wait, then send an ENQ command to poll the weighing result
                     */
					try {
						Thread.currentThread().sleep(sleeptime);
					}
					catch (Exception e) {
										
					}
					consumedTime = consumedTime + (System.currentTimeMillis()-startTime);

					sendScaleBuffer = new String();
					sendScaleBuffer = sendScaleBuffer + EOT;
					sendScaleBuffer = sendScaleBuffer + EOT;
					sendScaleBuffer = sendScaleBuffer + ENQ;

					if ((tracer != null) && sendScaleBuffer.length() > 0) {

						String buf = "[";
						String tmp="";
						for (int i = 0; i<sendScaleBuffer.length();i++) {
							tmp = Integer.toHexString(sendScaleBuffer.charAt(i) & 0xFF);
							debug(TRACE_PREFIX," Command [ "+i+" ] = "+tmp); 
							buf = buf + tmp+", ";
						}
						trace(TRACE_PREFIX, "Command hex: "+buf.substring(0,buf.length()-2)+"]");
						trace(TRACE_PREFIX, "Command dec: "+Arrays.toString(sendScaleBuffer.getBytes()));
						trace(TRACE_PREFIX, "Command : "+ScaleMessageFormatter.format(sendScaleBuffer.getBytes()));
					}

					consumeUnwantedData();
                    
                    startTime = System.currentTimeMillis();
					if (writeCommnad(sendScaleBuffer) != 0)
						return SCALE_XMIT;

					lValue = System.currentTimeMillis();    
					trace(TRACE_PREFIX,"("+lValue+"- "+DateFormat.getTimeInstance().format(lValue)+") Wait for response");
                       
					do {
						if ((receiveScaleBuffer =  readResponse(1500,delimiters)) == null) {
							returnValue = SCALE_NODATA;
						}
						else {
							if((receiveScaleBuffer.length == 1) &&(receiveScaleBuffer[0] == NAK))  {
								trace(TRACE_PREFIX,"Receive NAK");
								returnValue = SCALE_NO_ACK;
								commandNow = CMD_GETSTATUS;    
								sendAgain = true;

								try {
									Thread.currentThread().sleep(sleeptime);
								}
								catch (Exception e) {

								}
							}
							else {
								String reciveString = new String(receiveScaleBuffer); 
								if (
										((receiveScaleBuffer.length >= 20) && (receiveScaleBuffer[0] == STX) && (receiveScaleBuffer[1] == '0') &&
												(receiveScaleBuffer[2] == '2') && (receiveScaleBuffer[3] == ESC) && (receiveScaleBuffer[5] == ESC) && 
												(receiveScaleBuffer[11] == ESC) && (receiveScaleBuffer[18] == ESC) && (receiveScaleBuffer[receiveScaleBuffer.length-1] == ETX))
										)
								{
									trace (TRACE_PREFIX, "reciveString = "+reciveString+"len = "+reciveString.length());
									String temp = new String();
									
									//get the sales price
									temp = reciveString.substring(19, receiveScaleBuffer.length-1);
									trace (TRACE_PREFIX, "Sales price = "+temp);										
									dataOut.salesPrice = Long.parseLong(temp);
									
									//get the unit price
									temp = reciveString.substring(12, 18);
									trace (TRACE_PREFIX, "Unit price = "+temp);
									dataOut.unitPrice = Long.parseLong(temp);
									
									//get the weight
									temp = reciveString.substring(6, 11);
									trace (TRACE_PREFIX, "Weight = "+temp);										
									dataOut.weightValue = Long.parseLong(temp);
									//get the measure unit
									switch (receiveScaleBuffer[4]) {
		                               case '0':
		                            	   dataOut.measureUnit = 0;
		                            	   break;
		                               case '1':
		                            	   dataOut.measureUnit = 1;
		                            	   break;
		                               case '2':
		                            	   dataOut.measureUnit = 2;
		                            	   break;
		                               case '3':
		                            	   dataOut.measureUnit = 3;
		                            	   break;
		                               default:
		                            	   break;
									}
									returnValue = 0;
								}
								else if ((receiveScaleBuffer[0] == STX) && (receiveScaleBuffer[1] == '1') && (receiveScaleBuffer[2] == '1') &&
										(receiveScaleBuffer[3] == ESC) && (receiveScaleBuffer[5] == ETX)) {
									if (receiveScaleBuffer[4] == '1') {

										returnValue = 0;
										trace (TRACE_PREFIX,"Receive CHECKSUM OK");
										commandNow = CMD_WEIGHT;
										sendAgain = true;
									} else if (receiveScaleBuffer[4] == '0') {
										returnValue = SCALE_BAD_CHECKSUM;
										trace (TRACE_PREFIX,"Receive BAD CHECKSUM");
										commandNow = CMD_WEIGHT;
										sendAgain = true;
									} else {
										returnValue = SCALE_RESPONSE_ERROR;
										trace (TRACE_PREFIX,"Receive RESPONSE ERROR");
									}	
								}else {
									trace (TRACE_PREFIX,"Receive unknown response");
									for (int i =0; i<receiveScaleBuffer.length; i++)
										trace (TRACE_PREFIX , "response [ "+i+" ] = "+ Integer.toHexString(receiveScaleBuffer[i]));
									returnValue = SCALE_RESPONSE_ERROR;
									return returnValue;
								}
							}
							break;
						}

					} while (((System.currentTimeMillis()-startTime)+consumedTime < timeout) || (timeout == -1));

					consumedTime = consumedTime + (System.currentTimeMillis()-startTime);

					if (returnValue == SCALE_NO_ACK)
						commandNow = CMD_GETSTATUS;
					if (consumedTime >= timeout) {
						if (commandNow == CMD_GETSTATUS) {
							lastGetStatus = true; 
							sendAgain = true;
							break;
						}
						else {
							timeoutOccured = true;
							sendAgain = false;
						}
					}
					/* enquire command --- */
					break;

                case CMD_CHECKSUM:
                        trace(TRACE_PREFIX,"Command is CMD_CHECKSUM");
                        returnValue = checkSum(randomLeft,randomRight,timeout);
                        /* on a wrong response stop execution */
						if (returnValue == SCALE_RESPONSE_ERROR)
                            return returnValue;

                        commandNow = CMD_WEIGHT;
                        sendAgain = true;
                        break;
					
				case CMD_GETSTATUS:
					trace (TRACE_PREFIX,"Get scale status");
					String sendBuffer = new String();
					byte[] receiveBuffer = null;
					
					startTime = System.currentTimeMillis();
					sendBuffer = sendBuffer + EOT;
					sendBuffer = sendBuffer + EOT;
					sendBuffer = sendBuffer + STX;
					sendBuffer = sendBuffer + "08";
					sendBuffer = sendBuffer + ETX;
					
					consumeUnwantedData();
					
					if (writeCommnad(sendBuffer) != 0)
						return SCALE_XMIT;
					
					receiveBuffer = readResponse(1500,delimiters);
					
					 if((receiveBuffer != null))
						{							
							if ((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '0') && (receiveBuffer[2] == '9') && (receiveBuffer[3] == ESC) &&
									(receiveBuffer[4] == '2') && (receiveBuffer[5] == '1') && (receiveBuffer[6] == ETX)) {
								trace (TRACE_PREFIX,"Receive SCALE_REMOVE_WEIGHT");
								returnValue = SCALE_REMOVE_WEIGHT;
								break;
							}else if ((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '0') && (receiveBuffer[2] == '9') && (receiveBuffer[3] == ESC) &&
									(receiveBuffer[4] == '1') && (receiveBuffer[5] == '1') && (receiveBuffer[6] == ETX)) {
								
								trace (TRACE_PREFIX,"Receive SCALE_INVALID_UNITPRICE");
								returnValue = SCALE_INVALID_UNITPRICE;
								break;
							}else if ((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '0') && (receiveBuffer[2] == '9') && (receiveBuffer[3] == ESC) &&
									(receiveBuffer[4] == '1') && (receiveBuffer[5] == '2') && (receiveBuffer[6] == ETX)) {
								
								trace (TRACE_PREFIX,"Receive SCALE_INVALID_TARE");
								returnValue = SCALE_INVALID_TARE;
								break;
							}
							else if ((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '0') && (receiveBuffer[2] == '9') && (receiveBuffer[3] == ESC) &&
									(receiveBuffer[4] == '1') && (receiveBuffer[5] == '3') && (receiveBuffer[6] == ETX)) {

								trace (TRACE_PREFIX,"Receive SCALE_INVALID_TEXT");
								returnValue = SCALE_INVALID_TEXT;
								break;
							}
							else if ((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '0') && (receiveBuffer[2] == '9') && (receiveBuffer[3] == ESC) &&
									(receiveBuffer[4] == '3') && (receiveBuffer[5] == '0') && (receiveBuffer[6] == ETX)) {

								trace (TRACE_PREFIX,"Receive SCALE_WEIGHT_LOW");
								returnValue = SCALE_WEIGHT_LOW;   
								justEnquireCommand = false;
								sendAgain = true;

								if (lastGetStatus == true) {
									sendAgain = false;
									break;
								}
							}else if ((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '0') && (receiveBuffer[2] == '9') && (receiveBuffer[3] == ESC) &&
									 (receiveBuffer[4] == '3') && (receiveBuffer[5] == '1') && (receiveBuffer[6] == ETX)) {
								 trace(TRACE_PREFIX, "Receive SCALE_LESS_ZERO");
								 returnValue = SCALE_LESS_ZERO;   
								 break;
							}else if ((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '0') && (receiveBuffer[2] == '9') && (receiveBuffer[3] == ESC) &&
									(receiveBuffer[4] == '2') && (receiveBuffer[5] == '0') && (receiveBuffer[6] == ETX)) {

								trace (TRACE_PREFIX,"Receive SCALE_IN_MOTION");
								returnValue = SCALE_IN_MOTION;
								justEnquireCommand = true;
								sendAgain = true;
								
								if (lastGetStatus == true) {
									sendAgain = false;
									break;
								}
							} else if ((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '0') && (receiveBuffer[2] == '9') && (receiveBuffer[3] == ESC) &&
									(receiveBuffer[4] == '2') && (receiveBuffer[5] == '2') && (receiveBuffer[6] == ETX)) {

								trace (TRACE_PREFIX,"Receive SCALE_MEASUREMENT_NOT_FINISHED");
								returnValue = SCALE_MEASUREMENT_NOT_FINISHED;
								justEnquireCommand = true;
								sendAgain = true;

								if (lastGetStatus == true) {
									sendAgain = false;
									break;
								}

							}else if ((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '0') && (receiveBuffer[2] == '9') && (receiveBuffer[3] == ESC) &&
									(receiveBuffer[4] == '3') && (receiveBuffer[5] == '2') && (receiveBuffer[6] == ETX)) {

								trace (TRACE_PREFIX,"Receive SCALE_OVER_WEIGHT");
								returnValue = SCALE_OVER_WEIGHT;
								break;
							}   else if ((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '0') && (receiveBuffer[2] == '9') && (receiveBuffer[3] == ESC) &&
									(receiveBuffer[4] == '0') && (receiveBuffer[5] == '3') && (receiveBuffer[6] == ETX)) {

								trace (TRACE_PREFIX,"Receive SCALE_ERROR_LOAD_CELL status");
								returnValue = SCALE_ERROR_LOAD_CELL;
								break;
								
							}else if ((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '0') && (receiveBuffer[2] == '9') && (receiveBuffer[3] == ESC) &&
									(receiveBuffer[4] == '3') && (receiveBuffer[5] == '3') && (receiveBuffer[6] == ETX)) {
								trace (TRACE_PREFIX,"Receive SCALE_INVALID_WEIGHT status");
								returnValue = SCALE_INVALID_WEIGHT;
								   break;
							}  else if ((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '0') && (receiveBuffer[2] == '9') && (receiveBuffer[3] == ESC) &&
									(receiveBuffer[4] == '3') && (receiveBuffer[5] == '4') && (receiveBuffer[6] == ETX)) {
								 trace (TRACE_PREFIX,"Receive SCALE_PRICE_HIGH status");
								   returnValue = SCALE_PRICE_HIGH;
								   break;

							 } else if ((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '0') && (receiveBuffer[2] == '9') && (receiveBuffer[3] == ESC) &&
									(receiveBuffer[4] == '0') && (receiveBuffer[5] == '0') && (receiveBuffer[6] == ETX)) {
								 trace (TRACE_PREFIX,"Receive NO_ERROR status");
								 returnValue = SCALE_NODATA;
								 sendAgain = true;
							 } else if ((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '0') && (receiveBuffer[2] == '9') && (receiveBuffer[3] == ESC) &&
									(receiveBuffer[6] == ETX)) {
								 trace (TRACE_PREFIX,"Receive scale status code: "+receiveBuffer[4]+receiveBuffer[5]);
								 returnValue = SCALE_ERROR;
								   break;
							 }
							else {
								returnValue = SCALE_PROTOCOL_ERROR;
								break;
							}
							
							try {
								Thread.currentThread().sleep(sleeptime);
							}
							catch (Exception e) {
								
							}
							commandNow = CMD_WEIGHT;
							consumedTime = consumedTime + (System.currentTimeMillis()-startTime);
							if (consumedTime >= timeout) {
								timeoutOccured = true;
								sendAgain = false;
							}
						}
					
					break;
	            }
         
        } while (sendAgain);
        
        return returnValue;
    }

    @Override
    public void setDeviceEnabled(boolean state) {
        
        String TRACE_PREFIX="[MettlerScaleD06Imp->setDeviceEnabled]";
        
        if (state) {
            trace(TRACE_PREFIX,"Set device enable");
            this.deviceEnabled = true;
        }
        else {
            trace(TRACE_PREFIX,"Set device disable");
            deviceEnabled = false;
        }
    }

    /*
     * Public method. Sends a zero command to Scale
     * @return  10005 if response is NAK
     *          10003 if no response
     *          10011 if the response is unexpected
     *          0 if a ACK is received
     */
    @Override
    public int zeroScale() {
             
            String TRACE_PREFIX="[MettlerScaleDialog06ProtocolImp->zeroScale]";
                    
            /*
             * Check if device is enabled
             */
            if (!deviceEnabled)
                    return SCALE_DISABLE;
            
            long startTime = 0;
            String sendBuffer = new String();
            byte[] receiveBuffer = null;
            int returnValue = 0;
            long localReadTimeout = 0;
            
            localReadTimeout = 1500;
            
            /*
             * First step
             */
            sendBuffer = sendBuffer + EOT;
            sendBuffer = sendBuffer + STX;
            sendBuffer = sendBuffer + '4';
            sendBuffer = sendBuffer + '0';
            sendBuffer = sendBuffer + ETX;
            returnValue = 0;
            consumeUnwantedData();
            startTime = System.currentTimeMillis();
            trace(TRACE_PREFIX,"Start zeroScale sequence at timestamp: "+startTime);
            if (writeCommnad(sendBuffer) != 0)
                    return SCALE_XMIT;
            
            if ((receiveBuffer = readResponse((int) localReadTimeout,delimiters)) != null) {
                    trace(TRACE_PREFIX,"Received response after number of milliseconds: "+(System.currentTimeMillis() - startTime));
                    for(int i = 0; i < receiveBuffer.length; i++)
                            trace(TRACE_PREFIX,"Response["+i+"] = "+ Integer.toHexString(receiveBuffer[i]));
                    if ((receiveBuffer.length == 10) && (receiveBuffer[0] == STX))
                            returnValue = 0;
                    else if ((receiveBuffer.length == 1) && (receiveBuffer[0] == NAK))
                            returnValue = SCALE_NO_ACK;
                    else {
                            trace(TRACE_PREFIX,"Received unexpected response");
                            returnValue = SCALE_PROTOCOL_ERROR;
                    }
            }
            else
                    returnValue = SCALE_NODATA;
            if (returnValue != 0)
                    return returnValue;
            
            /*
             * Second step
             */
            sendBuffer = new String();
            receiveBuffer = null;
            sendBuffer = sendBuffer + EOT;
            sendBuffer = sendBuffer + STX;
            sendBuffer = sendBuffer + '4';
            sendBuffer = sendBuffer + '3';
            sendBuffer = sendBuffer + ESC;
            sendBuffer = sendBuffer + 2;
            sendBuffer = sendBuffer + ETX;
            returnValue = 0;
            consumeUnwantedData();
            startTime = System.currentTimeMillis();
            trace(TRACE_PREFIX,"Start zeroScale sequence at timestamp: "+startTime);
            if (writeCommnad(sendBuffer) != 0)
                    return SCALE_XMIT;
            
            if ((receiveBuffer = readResponse((int) localReadTimeout,delimiters)) != null) {
                    trace(TRACE_PREFIX,"Received response after number of milliseconds: "+(System.currentTimeMillis() - startTime));
                    for(int i = 0; i < receiveBuffer.length; i++)
                            trace(TRACE_PREFIX,"Response["+i+"] = "+ Integer.toHexString(receiveBuffer[i]));
                    if (((receiveBuffer.length == 1) || (receiveBuffer.length == 7)) && (receiveBuffer[0] == ACK))
                            returnValue = 0;
                    else if ((receiveBuffer.length == 1) && (receiveBuffer[0] == NAK))
                            returnValue = SCALE_NO_ACK;
                    else {
                            trace(TRACE_PREFIX,"Received unexpected response");
                            returnValue = SCALE_PROTOCOL_ERROR;
                    }
            }
            else {
                    trace(TRACE_PREFIX,"Received NULL response after number of milliseconds: "+(System.currentTimeMillis() - startTime));
                    returnValue = SCALE_NODATA;
            }
            return returnValue;
    }

    @Override
    public void setTracerInstance(Tracer tracer) {
            
            this.tracer = tracer;
            this.communicationInstance.setTracer(tracer);
    }

    @Override
    public int showVersion(boolean state) {
        
            String TRACE_PREFIX = "[MettlerScaleD06Imp->showVersion]";
            
            String sendScaleBuffer = new String();
            byte[] receiveScaleBuffer = null;
            long startTime;
            int returnValue = 0;

            sendScaleBuffer = sendScaleBuffer + EOT;
            sendScaleBuffer = sendScaleBuffer + EOT;
            sendScaleBuffer = sendScaleBuffer + STX;
            sendScaleBuffer = sendScaleBuffer + "20";
            sendScaleBuffer = sendScaleBuffer + ESC;

            if(state)
                    sendScaleBuffer = sendScaleBuffer + '1';
            else
                    sendScaleBuffer = sendScaleBuffer + '0';
            sendScaleBuffer = sendScaleBuffer + ETX;
            
            consumeUnwantedData();
            
            if (writeCommnad(sendScaleBuffer) != 0)
                            return SCALE_XMIT;

            startTime = System.currentTimeMillis();
            while ((System.currentTimeMillis() - startTime) < 2000) 
            {
                            if ((receiveScaleBuffer =  readResponse(1500,delimiters)) == null)
                                            returnValue = SCALE_NODATA;
                            else if (receiveScaleBuffer[0] == NAK) {
                                            trace(TRACE_PREFIX,"Receive NAK. Send again");
                                            consumeUnwantedData();
                                            if (writeCommnad(sendScaleBuffer) != 0)
                                                            return SCALE_XMIT;
                                            returnValue = SCALE_NO_ACK;
                            }
                            else if (receiveScaleBuffer[0] == ACK) {
                                            trace(TRACE_PREFIX,"Receive ACK");
                                            returnValue = 0;
                                            break;
                            }
                            else {
                                            trace(TRACE_PREFIX,"No response");
                                            returnValue = SCALE_RESPONSE_ERROR;
                            }
            }
            return returnValue;
    }

    /************************************************************************************************
     * Private Methods.
     * *********************************************************************************************
     */

    private void trace( String prefix, String text)
    {
    	if(tracer == null)
    		return;
    	
    	tracer.write(prefix, text);
    }
    
    /*
     * Writes a command to serial port
     */
    private int writeCommnad(String command) {
		 
		 String TRACE_PREFIX="[MettlerScaleD06Imp->writeCommnad]";
			
			 String buf = "[";
			 String tmp="";
				for (int i = 0; i<command.length();i++) {
					tmp = Integer.toHexString(command.charAt(i) & 0xFF);
					debug(TRACE_PREFIX," Command [ "+i+" ] = "+tmp); 
					buf = buf + tmp+", ";
				}
				trace(TRACE_PREFIX, "Command hex: "+buf.substring(0,buf.length()-2)+"]");
				trace(TRACE_PREFIX, "Command dec: "+Arrays.toString(command.getBytes()));
				trace(TRACE_PREFIX, "Command : "+ScaleMessageFormatter.format(command.getBytes()));
		 
		 try {
			setWaitForData(true);
	        if(communicationInstance.writeContent(command.getBytes()) != 0)
	        {
	            trace(TRACE_PREFIX,"Send with error");
	            return SCALE_XMIT;
	        }

		} catch (IOException e) {
			trace (TRACE_PREFIX,"Send with error (" + e +")");
			return SCALE_XMIT;
		}
		
		 trace(TRACE_PREFIX, "Send with success");
		 return 0;
	 }

	/*
	 * If "text" is null then empty text will be shown
	 */
	@Override
	public int writeToScaleDisplay(String text) {
		
		if (!deviceEnabled)
			return SCALE_DISABLE;
			
		/*
		 * Variables
		 */
		String sendScaleBuffer = new String();
		byte[] receiveScaleBuffer = null;
		long startTime=0;
		int returnValue=0;
		
		/*
		 * Build command
		 */				
		 sendScaleBuffer = sendScaleBuffer + EOT;
		sendScaleBuffer = sendScaleBuffer + STX;
		sendScaleBuffer = sendScaleBuffer + '8';
		if(text == null)
			sendScaleBuffer = sendScaleBuffer + '1';
		else
		{
			sendScaleBuffer = sendScaleBuffer + '0';
			sendScaleBuffer = sendScaleBuffer + ESC; 
			// formatASCII fills the field with blanks to its 21 characters
			sendScaleBuffer = sendScaleBuffer + formatASCII(text,21);
			sendScaleBuffer = sendScaleBuffer + ESC; 
			sendScaleBuffer = sendScaleBuffer + new String("      ");
			sendScaleBuffer = sendScaleBuffer + ESC; 
			sendScaleBuffer = sendScaleBuffer + new String("        ");
		}
		
		sendScaleBuffer = sendScaleBuffer + ETX;

		consumeUnwantedData();
		
		if (writeCommnad(sendScaleBuffer) != 0)
			return SCALE_XMIT;
		
		startTime = System.currentTimeMillis();
		while ((System.currentTimeMillis() - startTime) < 2000) 
		{
			if ((receiveScaleBuffer =  readResponse(1500,delimiters)) == null)
				returnValue = SCALE_NODATA;
			else {
				returnValue = 0;
				break;
			}
		}
		return returnValue;		
	}
	
	private void consumeUnwantedData() {
		String TRACE_PREFIX ="[MettlerScaleD06Imp->consumeUnwantedData]";
		
		if ((getIsDataAvailable()) && (communicationInstance != null)) {

			/*
			 * Read all waste data
			 */
			try {
				byte[] tmpArray = communicationInstance.readContent();
			    debug (TRACE_PREFIX, "Data : "+Arrays.toString(tmpArray));
			} catch (IOException ioEx) {
				trace (TRACE_PREFIX, "IOException occured: " + ioEx.getMessage());
			}
			trace (TRACE_PREFIX, "Consumed unwanted data from port"); 
			this.setIsDataAvailable(false);
		}

	}
	
	private synchronized boolean getWaitForData() {
		return this.waitForData;
	}

	private synchronized void setWaitForData(boolean flag) {
		this.waitForData = flag;
	}
	
	private synchronized void setIsDataAvailable(boolean flag) {
		this.isDataAvailable = flag;
	}
	
	private synchronized boolean getIsDataAvailable() {
		return this.isDataAvailable;
	}
	
	private void debug(String prefix, String text)
    {
    	if(tracer == null)
    		return;
    	
    	tracer.debug(prefix, text);
    }

	@Override
	public synchronized void fireBasePipeEvent(BasePipeEvent event) {
		String TRACE_PREFIX="[MettlerScaleD06Imp->fireBasePipeEvent]";
    	long lValue=System.currentTimeMillis();
        // event type 1: new data available
        if (event.getEventType() == 1) {
        	 trace(TRACE_PREFIX, "New data is available at timestamp = "+lValue+"-"+DateFormat.getTimeInstance().format(lValue));
             setWaitForData(false);
             setIsDataAvailable(true);
        }
		
	}
    
}
