package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

/** interface: MettlerScale8217Protocol.java
 *
 */
public interface MettlerScale8217Protocol {
    /** method: open, it creates a connection with the specified parameters
	*
	* @param name , name of the caller
	* @param timeout , communication timeout
	* @param props , scale configuration parameters for communication
	*/
    public int open (String name, int timeout, MettlerScaleParams props);

    /** method: close, it will close the connection with the scale
	*/
    public int close ();

    /** method: setDeviceEnabled, it will set the device state
	 */
    public void setDeviceEnabled(boolean devicestate);

    /** method: readWeight, it will send a read command to the scale
     *
     * @param iTimeout, communication timeout
     * @param mettlerScaleDataAnswer , internal object in which the answer will be stored
     */
    public int readWeight (long iTimeout, MettlerScaleDataAnswer mettlerScaleDataAnswer);

    /** method: processWeigthRecord
     */
    public int processWeigthRecord (MettlerScaleDataAnswer mettlerScaleDataAnswer );

    /** method: zeroScale
     */
    public int zeroScale();

    /** method: setAutomaticTare
     */
    public int setAutomaticTare();

    /** method: setPresetTare
     */
    public int setPresetTare(int iPresetTareValue);

    /** method: clearTare
     */
    public int clearTare();

    /** method: startConfidenceTest
     */
    public int startConfidenceTest();

    /** method: getConfidenceTestResult
     */
    public int getConfidenceTestResult();


    /** method: setTracerInstance
     */
    public void setTracerInstance (Tracer tracerInstance);

    /** Method to set whether the connection should be reconnected.
     */
    public void setReconnect (boolean isReconnect);
    
    /** method: sendEcho
     */
    public int sendEcho();

    /** Method to get Tare weight which is set on the scale
     */
    public int getCacheTare();

    /** Method to set Tare weight
     */
    public  void setCacheTare(int weight);
}
