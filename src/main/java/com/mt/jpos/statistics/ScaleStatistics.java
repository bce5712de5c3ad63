/*
 * Keeps one shared instance that collects scale equipment details and per-logical-device success
 * counters, and renders them as a UnifiedPOS statistics XML string. setStatistics overwrites the
 * default equipment fields from a JPOS configuration entry. updateGoodCountStatistics increments
 * counters keyed by logical name and property, and retrieveStatistics reads them while building
 * the UPOSStat document. The counter map can be written to and read back from a Java-serialized
 * file under the application install path, so counts carry over when deSerializeMap runs before
 * counting and serializeMap runs after. Most failures surface as JposException with
 * JPOS_E_ILLEGAL; persistence errors only go to the optional tracer.
 */
package com.mt.jpos.statistics;

import com.mt.jpos.utils.Platform;
import com.mt.jpos.utils.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementing JposConst lets the error codes such as JPOS_E_ILLEGAL be used unqualified.
 */
public class ScaleStatistics implements JposConst {
  /**
   * Created lazily by getInstance and shared by every caller afterwards.
   */
  private static ScaleStatistics scaleStatistics = null;
  private String uposVersion = "";
  private String deviceCategory = "";
  private String vendorName = "";
  private String modelName = "";

  private String serialNumber = "";
  private String firmwareRevision = "";
  private String interfaceName = "";
  private TransformerFactory tf;
  private Transformer transformer;
  /**
   * Outer key is the logical service name, inner key the property name, value the running count;
   * deSerializeMap replaces the whole map reference.
   */
  private Map<String, Map<String, BigInteger>> goodCountMap =
      new ConcurrentHashMap<String, Map<String, BigInteger>>();
  private Tracer tracer = null;

  private static final String DATADIR = "data";
  /**
   * Evaluated once at class load, giving the file location install path, then data, then map.ser.
   */
  private static final String SERIALIZABLE_PATH =
      Platform.getApplicationInstallPath() + File.separator + DATADIR;
  private static final String SERIALIZABLE_FILENAME = "map.ser";

  /**
   * The first call creates the instance with default equipment values; later calls return that
   * same object.
   */
  public static ScaleStatistics getInstance() {
    if (Objects.isNull(scaleStatistics))
      scaleStatistics = new ScaleStatistics();
    return scaleStatistics;
  }

  /**
   * Defaults stay in effect until setStatistics overrides them; serial number and firmware
   * revision start empty and stay empty unless the entry supplies them.
   */
  private ScaleStatistics() {
    uposVersion = "1.14";
    deviceCategory = "Scale";
    vendorName = "Acme Instruments";
    modelName = "Ariva";
    interfaceName = "USB";
    firmwareRevision = "";
    serialNumber = "";
  }

  /**
   * The array is both input and output: its elements are read as comma-separated parameter names,
   * then element 0 is replaced by the XML. Every exception, including the null-array check just
   * below, is caught and rethrown as a new JposException whose message wraps the original.
   */
  public void retrieveStatistics(String[] statisticsBuffer, String currentLogicalName)
      throws JposException {
    try {
      if (Objects.isNull(statisticsBuffer))
        throw new JposException(JPOS_E_ILLEGAL, "Invalid input parameters");

      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      Document doc = docBuilder.newDocument();
      // start creating xml content
      Element uposStat = doc.createElement("UPOSStat");
      doc.appendChild(uposStat);
      // event starts.
      Element event = doc.createElement("Event");
      uposStat.appendChild(event);

      // good parameter starts.
      Element parameter = doc.createElement("Parameter");
      event.appendChild(parameter);

      Element name = doc.createElement("Name");
      name.appendChild(doc.createTextNode(JPOSStatisticsConstant.GOOD_WEIGHT_READ_COUNT));
      parameter.appendChild(name);

      Element value = doc.createElement("Value");
      // Shows zero when no count has been recorded for this logical name and property.
      value.appendChild(doc
          .createTextNode(String.valueOf(getGoodCountStatistics(currentLogicalName, JPOSStatisticsConstant.GOOD_WEIGHT_READ_COUNT))));
      parameter.appendChild(value);
      // good parameter ends.

      // Dynamic parameters starts.
      setDynamicParameters(statisticsBuffer, event, doc);
      // Dynamic parameters end.

      // Event ends.

      // Equipment starts.
      Element equipment = doc.createElement("Equipment");
      uposStat.appendChild(equipment);

      Element unifiedPOSVersion = doc.createElement("UnifiedPOSVersion");
      unifiedPOSVersion.appendChild(doc.createTextNode(uposVersion));
      equipment.appendChild(unifiedPOSVersion);

      Element deviceCategoryElement = doc.createElement("DeviceCategory");
      // The category goes into a UPOS attribute rather than element text.
      deviceCategoryElement.setAttribute("UPOS", deviceCategory);
      equipment.appendChild(deviceCategoryElement);

      Element manufacturerNameElement = doc.createElement("ManufacturerName");
      manufacturerNameElement.appendChild(doc.createTextNode(vendorName));
      equipment.appendChild(manufacturerNameElement);

      Element modelNameElement = doc.createElement("ModelName");
      modelNameElement.appendChild(doc.createTextNode(modelName));
      equipment.appendChild(modelNameElement);

      Element serialNumberElement = doc.createElement("SerialNumber");
      serialNumberElement.appendChild(doc.createTextNode(serialNumber));
      equipment.appendChild(serialNumberElement);

      Element firmwareRevisionElement = doc.createElement("FirmwareRevision");
      firmwareRevisionElement.appendChild(doc.createTextNode(firmwareRevision));
      equipment.appendChild(firmwareRevisionElement);

      Element interfaceElement = doc.createElement("Interface");
      interfaceElement.appendChild(doc.createTextNode(interfaceName));
      equipment.appendChild(interfaceElement);
      // Equipment ends.

      String xmlData = documentToString(doc);
      // An empty array fails here with an index exception, which the catch below turns into a
      // JposException.
      statisticsBuffer[0] = xmlData;
    } catch (Exception e) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "Problem while creating statistics. Mesage: " + e.toString());
    }
  }

  /**
   * Each name becomes a Parameter with a blank Value, after the good-count Parameter. Example: an
   * element "U_, Weight,  \"\" " splits into "U_", " Weight" and "  \"\" "; after trimming, only
   * Weight yields a Parameter.
   */
  private void setDynamicParameters(String[] statisticsBuffer, Element event, Document doc) {

    for (String buffer : statisticsBuffer) {
      String[] statisticBuffer = buffer.split(",");


      for (String statBuffer : statisticBuffer) {
        statBuffer = statBuffer.trim();
        // Tokens that are exactly U_, M_, a pair of double quotes, or blank after trimming produce
        // no Parameter.
        if (statBuffer.equals("U_") || statBuffer.equals("M_") || statBuffer.equals("\"\"")
            || statBuffer.isEmpty())
          continue;

        Element parameter = doc.createElement("Parameter");
        event.appendChild(parameter);

        Element name = doc.createElement("Name");
        name.appendChild(doc.createTextNode(statBuffer));
        parameter.appendChild(name);

        Element value = doc.createElement("Value");
        // The Value element is present but empty; no value is looked up for these names.
        value.appendChild(doc.createTextNode(""));
        parameter.appendChild(value);
      }
    }
  }

  /**
   * Only properties present in the entry replace the current fields; absent ones keep their
   * previous or default values. The interface name cannot be changed here. A property value that
   * is not a String throws ClassCastException, which is rethrown as JposException.
   */
  public void setStatistics(JposEntry jposEntry) throws JposException {
    try {
      if (jposEntry.hasPropertyWithName("jposVersion"))
        uposVersion = (String) jposEntry.getPropertyValue("jposVersion");
      if (jposEntry.hasPropertyWithName("serialNumber"))
        serialNumber = (String) jposEntry.getPropertyValue("serialNumber");
      if (jposEntry.hasPropertyWithName("modelName"))
        modelName = (String) jposEntry.getPropertyValue("modelName");
      if (jposEntry.hasPropertyWithName("vendorName"))
        vendorName = (String) jposEntry.getPropertyValue("vendorName");
      if (jposEntry.hasPropertyWithName("firmwareRevision"))
        firmwareRevision = (String) jposEntry.getPropertyValue("firmwareRevision");
      if (jposEntry.hasPropertyWithName("deviceCategory"))
        deviceCategory = (String) jposEntry.getPropertyValue("deviceCategory");
    } catch (Exception e) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "Problem while creating statistics. Message: " + e.toString());
    }
  }

  /**
   * The factory and transformer are created on the first call and reused; the output settings
   * below are applied only at creation.
   */
  public String documentToString(Document doc) throws JposException {
    try {
      if (Objects.isNull(tf))
        tf = TransformerFactory.newInstance();
      if (Objects.isNull(transformer)) {
        transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // Transformer-specific property that sets the indentation to four spaces.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
      }

      StringWriter sw = new StringWriter();
      transformer.transform(new DOMSource(doc), new StreamResult(sw));
      return sw.getBuffer().toString();

    } catch (TransformerException tex) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL,
          "Problem while creating statistics xml. Message: " + tex.toString());
    }
  }

  /**
   * Each call adds one to the counter: the inner map is created on first use, merge stores ONE for
   * a new property and adds ONE to an existing value. Example: two calls for the same logical name
   * and property give 2. Synchronized because the inner maps are plain HashMaps.
   */
  public synchronized void updateGoodCountStatistics(String logicalService, String property,
      long value) {
    goodCountMap.computeIfAbsent(logicalService, k -> new HashMap<String, BigInteger>()).merge(
        property, BigInteger.ONE, BigInteger::add);
  }

  /**
   * Returns ZERO when either the logical name or the property is absent.
   */
  public synchronized BigInteger getGoodCountStatistics(String logicalService, String property) {
    if (goodCountMap.containsKey(logicalService)) {
      Map<String, BigInteger> logicalServiceMap = goodCountMap.get(logicalService);
      if (logicalServiceMap.containsKey(property)) {
        return logicalServiceMap.get(property);
      }
    }
    return BigInteger.ZERO;
  }

  /**
   * Writes the whole counter map to the file, replacing any earlier contents. An IOException is
   * only passed to the tracer and not rethrown.
   */
  public synchronized void serializeMap() {
    final String prefix = "[ScaleStatistics->serializeMap]";
    try (
        ObjectOutputStream oos =
            new ObjectOutputStream(
            new FileOutputStream(SERIALIZABLE_PATH + File.separator + SERIALIZABLE_FILENAME));) {
      oos.writeObject(goodCountMap);
    } catch (IOException e) {
      writeDebug(prefix, "Error while serializing map into file. Message: " + e.toString());
    }
  }

  /**
   * When the file is missing or reading fails, the current map is kept and a debug message is
   * written. The cast of the read object is unchecked, hence the annotation.
   */
  @SuppressWarnings("unchecked")
  public void deSerializeMap() {
    final String prefix = "[ScaleStatistics->deSerializeMap]";
    File serializableFile = new File(SERIALIZABLE_PATH + File.separator + SERIALIZABLE_FILENAME);
    if (!serializableFile.exists()) {
      writeDebug(prefix, "Serializable file " + SERIALIZABLE_PATH + File.separator
          + SERIALIZABLE_FILENAME + " not found.");
      return;
    }

    try (
        ObjectInputStream ois =
            new ObjectInputStream(
            new FileInputStream(serializableFile));
        ) {
      goodCountMap = (Map<String, Map<String, BigInteger>>) ois.readObject();
    } catch (IOException | ClassNotFoundException e) {
      writeDebug(prefix, "Error while deserializng map into file. Message: " + e.toString());
    }
  }

  /**
   * Until a tracer is set, writeDebug discards its messages.
   */
  public void setTracer(Tracer tracer) {
    this.tracer = tracer;
  }

  public void writeDebug(String prefix, String text) {
    if (Objects.isNull(tracer))
      return;
    tracer.debug(prefix, text);
  }
}
