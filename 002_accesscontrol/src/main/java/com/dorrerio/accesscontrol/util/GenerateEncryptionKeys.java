package com.dorrerio.accesscontrol.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;

import net.iharder.Base64;

/**
 * Wraps KeyPairGenerator: construct it with an algorithm name and key size, call createKeys, then
 * read the keys.
 */
public class GenerateEncryptionKeys {
    private KeyPairGenerator keyGen;
    private KeyPair pair;
    private PrivateKey privateKey; 
    private PublicKey publicKey;

    //Creating a GenerateEncryptionKeys object
    //Initializing the key-size to the given key length
    public GenerateEncryptionKeys(String algo,int keylength)throws NoSuchAlgorithmException, NoSuchProviderException {
        this.keyGen = KeyPairGenerator.getInstance(algo);
        // A key size the algorithm rejects throws InvalidParameterException, which is unchecked.
        this.keyGen.initialize(keylength);
    }
    
    //Creates the key pairs and stores it in the corresponding objects
    public  void createKeys(){
        // Until this runs, the key getters return null and the Base64 getters throw. Each call
        // replaces both keys.
        this.pair = this.keyGen.generateKeyPair();
        this.privateKey = pair.getPrivate();
        this.publicKey = pair.getPublic();
    }
    
    //Gets the private key
    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }
    

    //Gets the public key
    public PublicKey getPublicKey() {
        return this.publicKey;
    }
    
    //Returns the encoded private key in Base64
    public byte[] getPrivateKeyInBase64() throws Exception {
        return Base64.encodeBytesToBytes(privateKey.getEncoded());
    }
    
    
    //Returns the encoded public key in Base64
    public byte[] getPublicKeyInBase64() throws Exception {       
        return Base64.encodeBytesToBytes(publicKey.getEncoded());
    }

    //Writes a key to a file
    public void writeToFile(File path, byte[] key) throws IOException {
    	// Missing parent directories are created, and an existing file at the path is overwritten.
    	path.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(path)) {
            fos.write(key);
            fos.flush();
        }
    }
}
