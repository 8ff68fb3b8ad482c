/*
 * SAX handler that pulls a plugin's name, key and version out of a plugin descriptor XML. The
 * caller must set the descriptor kind with setPluginXmlType before parsing; with no kind set no
 * element is matched and all three getters return null. startElement reads name and key from the
 * attributes of that kind's root element and marks entry into the info section and a version
 * element. characters gathers text, and endElement records the version text only when it closes
 * inside that info section. Once a version is recorded the handler ignores all further elements,
 * so a later version element cannot overwrite it.
 */
package com.torneno.designdeploymentsapi.actions.deployments;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PluginsFileSaxHandler extends DefaultHandler {

    /**
     * Selects which root element and info section are recognized. The two plugin kinds share the
     * plugin-info section and differ only in their root element, while the extension kind uses
     * extension-info.
     */
    public enum PluginXmlType {
        NON_COMPONENT_PLUGIN,
        COMPONENT_PLUGIN,
        COMPONENT_EXT_PLUGIN;
    }

    private static final String APPIAN_PLUGIN = "appian-plugin";
    private static final String APPIAN_COMPONENT_PLUGIN = "appian-component-plugin";
    private static final String APPIAN_COMPONENT_EXT_PLUGIN = "appian-extension";
    private static final String PLUGIN_NAME = "name";
    private static final String PLUGIN_KEY = "key";
    private static final String PLUGIN_INFO = "plugin-info";
    private static final String EXTENSION_INFO = "extension-info";
    private static final String PLUGIN_VERSION = "version";

    /**
     * Holds only the text seen since the last start or end tag, because both callbacks reset it.
     * For a leaf element such as <version>1.0</version>, it therefore holds exactly 1.0 when the
     * end tag arrives.
     */
    private StringBuilder accumulator = new StringBuilder();

    private String pluginName;
    private String pluginKey;
    private String pluginVersion;
    /**
     * Set at the first end tag after which pluginVersion is non-null. From then on startElement
     * and endElement return at once, though the parser still reads the rest of the document.
     */
    private boolean done;
    private boolean insidePluginInfo;
    private boolean insideExtensionInfo;
    private boolean insideVersion;
    private PluginXmlType pluginXmlType;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (done) {
            return;
        }
        // Elements are matched by qName, so a namespace-prefixed name matches none of the
        // constants.
        if (pluginXmlType == PluginXmlType.NON_COMPONENT_PLUGIN) {
            startElementForNonComponent(qName, attributes);
        } else if (pluginXmlType == PluginXmlType.COMPONENT_PLUGIN) {
            startElementForComponent(qName, attributes);
        } else if (pluginXmlType == PluginXmlType.COMPONENT_EXT_PLUGIN) {
            startElementForComponentExtension(qName, attributes);
        }
        resetAccumulator();
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        if (accumulator != null) {
            accumulator.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (done) {
            return;
        }
        String elementValue = accumulator.toString();
        if (pluginXmlType == PluginXmlType.NON_COMPONENT_PLUGIN || pluginXmlType == PluginXmlType.COMPONENT_PLUGIN) {
            // logic for both non-component plugin and component plugin
            endElementForNonComponentAndComponent(qName, elementValue);
        } else if (pluginXmlType == PluginXmlType.COMPONENT_EXT_PLUGIN) {
            endElementForComponentExtension(qName, elementValue);
        }
        if (pluginVersion != null) {
            done = true;
        }
        resetAccumulator();
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginXmlType(PluginXmlType pluginXmlType) {
        this.pluginXmlType = pluginXmlType;
    }

    private void startElementForNonComponent(String qName, Attributes attributes) {
        switch (qName) {
            case APPIAN_PLUGIN:
                pluginName = attributes.getValue(PLUGIN_NAME);
                pluginKey = attributes.getValue(PLUGIN_KEY);
                break;
            case PLUGIN_INFO:
                insidePluginInfo = true;
                break;
            case PLUGIN_VERSION:
                insideVersion = true;
                break;
        }
    }

    private void startElementForComponent (String qName, Attributes attributes) {
        switch (qName) {
            case APPIAN_COMPONENT_PLUGIN:
                pluginName = attributes.getValue(PLUGIN_NAME);
                pluginKey = attributes.getValue(PLUGIN_KEY);
                break;
            case PLUGIN_INFO:
                insidePluginInfo = true;
                break;
            case PLUGIN_VERSION:
                insideVersion = true;
                break;
        }
    }

    private void startElementForComponentExtension(String qName, Attributes attributes) {
        switch (qName) {
            case APPIAN_COMPONENT_EXT_PLUGIN:
                pluginName = attributes.getValue(PLUGIN_NAME);
                pluginKey = attributes.getValue(PLUGIN_KEY);
                break;
            case EXTENSION_INFO:
                insideExtensionInfo = true;
                break;
            case PLUGIN_VERSION:
                insideVersion = true;
                break;
        }
    }

    private void endElementForNonComponentAndComponent(String qName, String elementValue) {
        switch (qName) {
            case PLUGIN_INFO:
                insidePluginInfo = false;
                break;
            case PLUGIN_VERSION:
                // A version element outside plugin-info sets insideVersion but is not recorded,
                // since insidePluginInfo is false when it closes.
                if (insidePluginInfo && insideVersion) {
                    pluginVersion = elementValue;
                    insideVersion = false;
                }
                break;
        }
    }

    private void endElementForComponentExtension(String qName, String elementValue) {
        switch (qName) {
            case EXTENSION_INFO:
                insideExtensionInfo = false;
                break;
            case PLUGIN_VERSION:
                if (insideExtensionInfo && insideVersion) {
                    pluginVersion = elementValue;
                    insideVersion = false;
                }
                break;
        }
    }

    private void resetAccumulator() {
        accumulator = new StringBuilder();
    }

}
