package com.mt.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/** class: MettlerScaleServiceFactory.java
 *
 * Named as factoryClass in jpos.xml: the JavaPOS loader calls it to create the service named by
 * the entry's serviceClass.
 */
public class MettlerScaleServiceFactory implements JposServiceInstanceFactory {

	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
		Object serviceClass = entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
		try {
			return (JposServiceInstance) Class.forName((String) serviceClass).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create service " + serviceClass + " for " + logicalName, e);
		}
	}
}
