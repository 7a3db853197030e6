/*
 * Wraps the XML handler so that marshalled XML is encrypted into a string and incoming text is
 * decrypted before unmarshalling. Two cipher contexts are built together on the first marshal or
 * unmarshal call. They come from the injected factory when one is set, and from the static Cryptex
 * factory otherwise. The encrypt context uses AES-256-CBC with PKCS5 padding and the given key
 * set. The decrypt context is requested without a spec or key set.
 */
package com.netflix.membership.handler;

import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientFactory;
import com.netflix.cryptexclient.CryptexClientInjectableFactory;
import com.netflix.cryptexclient.ICipherContext;
import com.netflix.cryptexclient.KeySet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;

public class EncryptedXmlHandler<T> extends XmlHandler<T> {
  private final KeySet keySet;
  /**
   * Read only inside init, so setting it after the first marshal or unmarshal call has no effect.
   */
  private CryptexClientInjectableFactory cryptexClientInjectableFactory = null;
  private ICipherContext decryptCipherContext;
  private ICipherContext encryptCipherContext;

  public EncryptedXmlHandler(KeySet key, Class<T> clazz) {
    super(clazz);
    this.keySet = key;
  }

  public EncryptedXmlHandler(KeySet key, CryptexClientInjectableFactory cryptexClientInjectableFactory, Class<T> clazz) {
    super(clazz);
    this.keySet = key;
    this.cryptexClientInjectableFactory = cryptexClientInjectableFactory;
  }

  public void setCryptexClientInjectableFactory(CryptexClientInjectableFactory cryptexClientInjectableFactory) {
    this.cryptexClientInjectableFactory = cryptexClientInjectableFactory;
  }

  /**
   * Synchronized so that concurrent first calls do not race while building the contexts; once both
   * are set, later calls do nothing.
   */
  private synchronized void init() {
    if(decryptCipherContext == null && encryptCipherContext == null) {
      if(null == cryptexClientInjectableFactory) {
        decryptCipherContext = CryptexClientFactory.getCipherContext();
        encryptCipherContext = CryptexClientFactory.getCipherContext(
            CipherSpec.AES_256_CBC_PKCS5,
            keySet);

        cryptexClientInjectableFactory = null;
      } else {
        encryptCipherContext = cryptexClientInjectableFactory.getCipherContext(
            CipherSpec.AES_256_CBC_PKCS5,
            keySet);

        decryptCipherContext = cryptexClientInjectableFactory.getCipherContext();
      }
    }
  }

  @Override
  public T unmarshalXML(InputStream in) throws JAXBException, IOException {
    init();
    return entity.cast(getXMLHandler().unmarshal(entity,
        new ByteArrayInputStream(
            decryptCipherContext.decrypt(getInputStreamAsString(in)).getBytes(CHAR_SET))));
  }

  @Override
  public String getMarshalledString(T obj) throws JAXBException {
    init();
    return encryptCipherContext.encrypt(super.getMarshalledString(obj));
  }

  private String getInputStreamAsString(InputStream is) throws IOException {
    return IOUtils.toString(is, CHAR_SET);
  }

  private static final String CHAR_SET = "UTF-8";
}
