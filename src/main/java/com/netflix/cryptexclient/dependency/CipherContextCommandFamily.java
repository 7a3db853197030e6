package com.netflix.cryptexclient.dependency;

import com.netflix.cryptexclient.CipherContextOption;
import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientFactory;
import com.netflix.cryptexclient.CryptexServiceCommunicationException;
import com.netflix.cryptexclient.ICipherContext;
import com.netflix.cryptexclient.KeySet;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;

/**
 * This is a command family for symmetric ciphering Cryptex operations.
 *
 * The provided commands can be invoked for executing the encrypt or decrypt operations in context of a
 * {@link CipherContextCommandFamily}.
 *
 * Class provides the following commands:
 * 1. {@link Encrypter}
 * 2. {@link Decrypter}
 * 3. {@link RawEncrypter}
 * 4. {@link RawDecrypter}
 */
public class CipherContextCommandFamily
{
    /**
     * Every command built by this family shares this context. RawEncrypter and RawDecrypter call
     * setOption on it before each run.
     */
    private final ICipherContext context;

    /**
     * This constructor will create a command family entity using an existing {@link ICipherContext}.
     *
     * @param context ICipherContext associated with context
     */
    public CipherContextCommandFamily(final ICipherContext context)
    {
        // The context is not null-checked. A null context surfaces at run time as a wrapped
        // NullPointerException under "Cryptex Logic Error".
        this.context = context;
    }

    /**
     * Deprecated. Please do not use.
     *
     * This constructor can be used to create and use the cipher context object explicitly.
     * @param cipherSpec to be used for encryption/decryption.
     * @param keySet containing all the possible keys to be used for encryption/decryption.
     */
    @Deprecated
    public CipherContextCommandFamily(final CipherSpec cipherSpec, final KeySet keySet)
    {
        // The context comes from the factory at construction. The deprecated constructors differ
        // only in the factory overload they call.
        context = CryptexClientFactory.getCipherContext(cipherSpec, keySet);
    }

    /**
     * Deprecated. Please do not use.
     *
     * This constructor can be used to create and use the cipher context object explicitly with specified default key
     * version.
     * @param cipherSpec to be used for encryption/decryption.
     * @param keySet containing all the possible keys to be used for encryption/decryption.
     * @param version default key version.
     */
    @Deprecated
    public CipherContextCommandFamily(final CipherSpec cipherSpec, final KeySet keySet, final Integer version)
    {
        // The default key version is handed to the factory unchanged. It is not validated here.
        context = CryptexClientFactory.getCipherContext(cipherSpec, keySet, version);
    }

    /**
     * Further to explicit constructors, Dependency Command classes defined in Cryptex client must be new instantiated
     * from within CommandFamily class.
     *
     * @param ciphertext when execute() of returned Decrypter class is invoked, it would decrypt this ciphertext and
     *                  return plaintext.
     *
     * @return new Decrypter command.
     */
    public Decrypter newDecrypter(final byte[] ciphertext)
    {
        return new Decrypter(ciphertext);
    }

    /**
     * Further to explicit constructor, Dependency Command classes defined in Cryptex client must be new instantiated
     * from within CommandFamily class.
     *
     * @param ciphertext when execute() of returned RawDecrypter class is invoked, it would decrypt this raw cipher
     *                   text and return plain text.
     * @param iv initialization vector associated with the ciphertext provided; may be null, in which case none is
     *           set on the context.
     *
     * @return new RawDecrypter command.
     */
    public RawDecrypter newRawDecrypter(final byte[] ciphertext, final byte[] iv)
    {
        // The ciphertext and iv arrays are stored by reference, not copied.
        return new RawDecrypter(ciphertext, iv);
    }

    /**
     * Further to explicit constructor, Dependency Command classes defined in Cryptex client must be new instantiated
     * from within CommandFamily class.
     *
     * @param plaintext when execute() of returned RawEncrypter class is invoked, it would encrypt raw plain text.
     * @param iv initialization vector to be used for encrypting the plaintext provided; may be null, in which case
     *           none is set on the context.
     *
     * @return new RawEncrypter command.
     */
    public RawEncrypter newRawEncrypter(final byte[] plaintext, final byte[] iv)
    {
        // The plaintext and iv arrays are stored by reference. Changes made before execute()
        // affect the result.
        return new RawEncrypter(plaintext, iv);
    }

    /**
     * Further to explicit constructors, Dependency Command classes defined in Cryptex client must be new instantiated
     * from within CommandFamily class.
     *
     * @param plaintext when execute() of returned Encrypter class is invoked, it would encrypt this plain text and
     *                  return ciphertext.
     *
     * @return new Encrypter command.
     */
    public Encrypter newEncrypter(final byte[] plaintext)
    {
        return new Encrypter(plaintext);
    }


    @NFDependencyCommandInfo(
            commandDetails = "Cryptex Decrypt.",
            fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
            fallbackDetails = "There is no fallback.",
            customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
    )
    public class Decrypter extends NFDependencyCommand<byte[]>
    {
        private final byte[] ciphertext;

        private Decrypter(final byte[] ciphertext)
        {
            // The symmetric commands use the CryptexDecrypt and CryptexEncrypt keys, not the
            // asymmetric ones.
            super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexDecrypt.getNFDependencyKey());
            this.ciphertext = ciphertext;
        }

        @Override
        protected byte[] run() throws NFDependencyException
        {
            try {
                synchronized (context) {
                    context.setOption(CipherContextOption.newBuilder().setIsUsingEnvelope(true).build());
                    return context.decrypt(ciphertext);
                }
            }
            catch (CryptexServiceCommunicationException cce) {
                throw new NFDependencyException(
                        CryptexDependencyOwner.CRYPTEX,
                        Decrypter.class,
                        "Communication Error: " + cce.getMessage(),
                        cce
                );
            }
            catch (Exception ex) {
                throw new NFDependencyException(
                        CryptexDependencyOwner.CRYPTEX,
                        Decrypter.class,
                        "Cryptex Logic Error: " + ex.getMessage(),
                        ex
                );
            }
        }
    }

    @NFDependencyCommandInfo(
            commandDetails = "Cryptex Decrypt (Raw Ciphertext with no Enveloping).",
            fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
            fallbackDetails = "There is no fallback.",
            customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
    )
    public class RawDecrypter extends NFDependencyCommand<byte[]>
    {
        private final byte[] ciphertext;
        private final byte[] iv;

        private RawDecrypter(final byte[] ciphertext, final byte[] iv)
        {
            // Raw decryption shares the CryptexDecrypt key with Decrypter, so both are grouped
            // under one dependency key.
            super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexDecrypt.getNFDependencyKey());
            this.ciphertext = ciphertext;
            this.iv = iv;
        }

        @Override
        protected byte[] run() throws NFDependencyException
        {
            try {
                // A fresh option is built on every run, with enveloping turned off, so the
                // ciphertext is treated as raw bytes. The iv is added only when non-null.
                CipherContextOption cipherContextOption;
                if (iv != null) {
                    cipherContextOption =
                            CipherContextOption.newBuilder().setIsUsingEnvelope(false).setIv(iv).build();
                } else {
                    cipherContextOption = CipherContextOption.newBuilder().setIsUsingEnvelope(false).build();
                }
                // The option is applied to the shared context right before decrypt and inside the
                // try. A failure here is reported the same way as a decrypt failure.
                synchronized (context) {
                    context.setOption(cipherContextOption);
                    return context.decrypt(ciphertext);
                }
            }
            catch (CryptexServiceCommunicationException cce) {
                throw new NFDependencyException(
                        CryptexDependencyOwner.CRYPTEX,
                        RawDecrypter.class,
                        "Communication Error: " + cce.getMessage(),
                        cce
                );
            }
            catch (Exception ex) {
                throw new NFDependencyException(
                        CryptexDependencyOwner.CRYPTEX,
                        RawDecrypter.class,
                        "Cryptex Logic Error: " + ex.getMessage(),
                        ex
                );
            }
        }
    }

    @NFDependencyCommandInfo(
            commandDetails = "Cryptex Encrypt (Raw Ciphertext with no Enveloping).",
            fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
            fallbackDetails = "There is no fallback.",
            customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
    )
    public class RawEncrypter extends NFDependencyCommand<byte[]>
    {
        private final byte[] plaintext;
        private final byte[] iv;

        private RawEncrypter(final byte[] plaintext, final byte[] iv)
        {
            // Raw encryption shares the CryptexEncrypt key with Encrypter.
            super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexEncrypt.getNFDependencyKey());
            this.plaintext = plaintext;
            this.iv = iv;
        }

        @Override
        protected byte[] run() throws NFDependencyException
        {
            try {
                // Enveloping is turned off so the output is raw ciphertext. When iv is null, no iv
                // is set on the option.
                CipherContextOption cipherContextOption;
                if (iv != null) {
                    cipherContextOption =
                            CipherContextOption.newBuilder().setIsUsingEnvelope(false).setIv(iv).build();
                } else {
                    cipherContextOption = CipherContextOption.newBuilder().setIsUsingEnvelope(false).build();
                }
                // The option is set on the shared context on every run, immediately before
                // encrypt.
                synchronized (context) {
                    context.setOption(cipherContextOption);
                    return context.encrypt(plaintext);
                }
            }
            catch (CryptexServiceCommunicationException cce) {
                throw new NFDependencyException(
                        CryptexDependencyOwner.CRYPTEX,
                        RawEncrypter.class,
                        "Communication Error: " + cce.getMessage(),
                        cce
                );
            }
            catch (Exception ex) {
                throw new NFDependencyException(
                        CryptexDependencyOwner.CRYPTEX,
                        RawEncrypter.class,
                        "Cryptex Logic Error: " + ex.getMessage(),
                        ex
                );
            }
        }
    }

    @NFDependencyCommandInfo(
            commandDetails = "Cryptex Encrypt.",
            fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
            fallbackDetails = "There is no fallback.",
            customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
    )
    public class Encrypter extends NFDependencyCommand<byte[]>
    {
        private final byte[] plaintext;

        private Encrypter(final byte[] plaintext)
        {
            super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexEncrypt.getNFDependencyKey());
            this.plaintext = plaintext;
        }

        @Override
        protected byte[] run() throws NFDependencyException
        {
            try {
                // An enveloping option is set here, so this call does not run with options left
                // on the context by a raw command.
                synchronized (context) {
                    context.setOption(CipherContextOption.newBuilder().setIsUsingEnvelope(true).build());
                    return context.encrypt(plaintext);
                }
            }
            catch (CryptexServiceCommunicationException cce) {
                throw new  NFDependencyException(
                        CryptexDependencyOwner.CRYPTEX,
                        Encrypter.class,
                        "Communication Error: " + cce.getMessage(),
                        cce
                );
            }
            catch (Exception ex) {
                throw new NFDependencyException(
                        CryptexDependencyOwner.CRYPTEX,
                        Encrypter.class,
                        "Cryptex Logic Error: " + ex.getMessage(),
                        ex
                );
            }
        }
    }
}
