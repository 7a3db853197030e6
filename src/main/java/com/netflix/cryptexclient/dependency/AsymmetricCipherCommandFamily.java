package com.netflix.cryptexclient.dependency;

import com.netflix.cryptexclient.CryptexClientFactory;
import com.netflix.cryptexclient.CryptexServiceCommunicationException;
import com.netflix.cryptexclient.asymmetric.AsymmetricKeySet;
import com.netflix.cryptexclient.asymmetric.encryption.AsymmetricEncryptionAlg;
import com.netflix.cryptexclient.asymmetric.encryption.engine.IAsymmetricCipherContext;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;

/**
 * This is a command family for asymmetric ciphering Cryptex operations.
 *
 * The commands in this family cannot be instantiated directly; the Client should use the factory methods of a
 * family instance to instantiate commands.
 *
 * The provided commands can be invoked for executing the encrypt, decrypt or public key get operations in context
 * of a {@link AsymmetricCipherCommandFamily}.
 *
 * Class provides the following commands:
 * 1. {@link Encrypter}
 * 2. {@link Decrypter}
 * 3. {@link RawDecrypter}
 * 4. {@link PublicKeyGetter}
 */
public class AsymmetricCipherCommandFamily
{
    /**
     * Every command built by this family runs against this one context. The inner command classes
     * read it through the enclosing instance.
     */
    private final  IAsymmetricCipherContext context;

    /**
     * This constructor will create a command family entity using an existing {@link IAsymmetricCipherContext}.
     *
     * @param context IAsymmetricCipherContext to be used to execute the commands.
     */
    public AsymmetricCipherCommandFamily(final IAsymmetricCipherContext context)
    {
        // The context is not null-checked. A null context shows up only when a command runs, as a
        // NullPointerException wrapped in a "Cryptex Logic Error".
        this.context = context;
    }

    /**
     * This has been deprecated. Please do not use.
     *
     * This constructor can be used to create and use the asymmetric cipher context object explicitly.
     * @param alg to be used for encryption/decryption.
     * @param keySet containing all the possible keys to be used for encryption/decryption.
     */
    @Deprecated
    public AsymmetricCipherCommandFamily(final AsymmetricEncryptionAlg alg, final AsymmetricKeySet keySet)
    {
        // The context is built from the factory once, when the family is constructed, not on each
        // command run.
        this.context = CryptexClientFactory.getAsymmetricCipherContext(alg, keySet);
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
        // The array is kept by reference, not copied. Changes the caller makes before execute()
        // change what is encrypted.
        return new Encrypter(plaintext);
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
     * @param rawCiphertext when execute() of returned RawDecrypter class is invoked, it would decrypt this raw cipher
     *                      text and return plain text.
     *
     * @return new RawDecrypter command.
     */
    public RawDecrypter newRawDecrypter(final byte[] rawCiphertext) {
        return new RawDecrypter(rawCiphertext);
    }

    /**
     * Further to explicit constructors, Dependency Command classes defined in Cryptex client must be new instantiated
     * from within CommandFamily class.
     *
     * @return new PublicKeyGetter command.
     */
    public PublicKeyGetter newPublicKeyGetter()
    {
        return new PublicKeyGetter();
    }

    /**
     * Without a fallback, every failure in run() reaches the caller as an NFDependencyException.
     */
    @NFDependencyCommandInfo(
            commandDetails = "Cryptex Asymmetric Encrypter.",
            fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
            fallbackDetails = "There is no fallback.",
            customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
    )
    public class Encrypter extends NFDependencyCommand<byte[]>
    {
        private final byte[] plaintext;

        /**
         * The constructor is private, so a command can only come from a family's factory method.
         * Being an inner class, it is bound to that family's context.
         */
        private Encrypter(final byte[] plaintext)
        {
            // Encryption is grouped under the asymmetric encrypt key, separate from the symmetric
            // CryptexEncrypt key.
            super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexAsyEncrypt.getNFDependencyKey());
            this.plaintext = plaintext;
        }

        @Override
        protected byte[] run() throws NFDependencyException
        {
            try {
                return context.encrypt(plaintext);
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

    @NFDependencyCommandInfo(
            commandDetails = "Cryptex Asymmetric Decrypter.",
            fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
            fallbackDetails = "There is no fallback.",
            customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
    )
    public class Decrypter extends NFDependencyCommand<byte[]>
    {
        private final byte[] ciphertext;

        private Decrypter(final byte[] ciphertext)
        {
            super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexAsyDecrypt.getNFDependencyKey());
            this.ciphertext = ciphertext;
        }

        @Override
        protected byte[] run() throws NFDependencyException
        {
            try {
                return context.decrypt(ciphertext);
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

    /**
     * This uses the same contract as Decrypter but calls decryptRaw instead of decrypt.
     */
    @NFDependencyCommandInfo(
            commandDetails = "Cryptex Asymmetric Raw Decrypter.",
            fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
            fallbackDetails = "There is no fallback.",
            customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
    )
    public class RawDecrypter extends NFDependencyCommand<byte[]> {
        private final byte[] rawCiphertext;

        private RawDecrypter(final byte[] rawCiphertext) {
            // Raw decryption shares the CryptexAsyDecrypt key with Decrypter, so both are grouped
            // under one dependency key.
            super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexAsyDecrypt.getNFDependencyKey());
            this.rawCiphertext = rawCiphertext;
        }

        @Override
        protected byte[] run() throws NFDependencyException {
            try {
                return context.decryptRaw(rawCiphertext);
            } catch (CryptexServiceCommunicationException cce) {
                throw new NFDependencyException(
                        CryptexDependencyOwner.CRYPTEX,
                        RawDecrypter.class,
                        "Communication Error: " + cce.getMessage(),
                        cce
                );
            } catch (Exception ex) {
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
            commandDetails = "Cryptex Public Key Getter (Asy)",
            fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
            fallbackDetails = "There is no fallback.",
            customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
    )
    public class PublicKeyGetter extends NFDependencyCommand<byte[]>
    {
        /**
         * This command takes no input and only reads the public key from the family's context.
         */
        private PublicKeyGetter()
        {
            // This command uses the general CryptexGet key, not an asymmetric-specific one.
            super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexGet.getNFDependencyKey());
        }

        @Override
        protected byte[] run() throws NFDependencyException
        {
            try {
                // The key is returned in whatever encoded byte form the context produces.
                return context.getEncodedPublicKey();
            }
            catch (CryptexServiceCommunicationException cce) {
                throw new NFDependencyException(
                        CryptexDependencyOwner.CRYPTEX,
                        PublicKeyGetter.class,
                        "Communication Error: " + cce.getMessage(),
                        cce
                );
            }
            catch (Exception ex) {
                throw new NFDependencyException(
                        CryptexDependencyOwner.CRYPTEX,
                        PublicKeyGetter.class,
                        "Cryptex Logic Error: " + ex.getMessage(),
                        ex
                );
            }
        }
    }
}
