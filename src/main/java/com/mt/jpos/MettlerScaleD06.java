package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

/** interface: MettlerScaleD06.java
 *
 * The Dialog 06 protocol
 */
public interface MettlerScaleD06 {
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

    /** method: readWeight, it will send a weight command to the scale and poll the result
     *
     * @param timeout, communication timeout
     * @param mettlerScaleDataRequest , tare, item text and unit price sent with the command
     * @param mettlerScaleDataAnswer , internal object in which the answer will be stored
     */
    public int readWeight (long timeout, MettlerScaleDataRequest mettlerScaleDataRequest, MettlerScaleDataAnswer mettlerScaleDataAnswer);

    /** method: processWeigthRecord
     */
    public int processWeigthRecord (MettlerScaleDataAnswer mettlerScaleDataAnswer);

    /** method: zeroScale
     */
    public int zeroScale();

    /** method: setTracerInstance
     */
    public void setTracerInstance (Tracer tracerInstance);

    /** method: showVersion, the scale shows its protocol version (true) or stops showing it (false)
     */
    public int showVersion(boolean state);

    /** method: writeToScaleDisplay, null clears the text
     */
    public int writeToScaleDisplay(String text);
}
