/*
 * Gives XStream's Jettison JSON driver a single XmlFriendlyNameCoder, created once per driver
 * instance, to use for converting names.
 */
package com.netflix.xstream;

import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.io.naming.NameCoder;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

/**
 * {@link JettisonMappedXmlDriver} that uses {@link XmlFriendlyNameCoder}.
 */
public class XmlFriendlyJettisonMappedXmlDriver extends JettisonMappedXmlDriver {
    private final NameCoder coder = new XmlFriendlyNameCoder();

    @Override
    protected NameCoder getNameCoder() {
        return coder;
    }
}
